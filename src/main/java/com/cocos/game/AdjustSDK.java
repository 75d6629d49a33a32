/*
 * Keeps the player id in one static string that any caller can replace through setUid at any time.
 */
package com.cocos.game;

/**
 * The player's id, which the game's scripts set when the player logs in. AgoraSDK joins rooms
 * under it (0 lets Agora assign one) and GooglePlaySDK sends it as the obfuscated account id.
 */
public class AdjustSDK {

    public static String uid = "0";

    public static void setUid(String uid) {
        AdjustSDK.uid = uid;
    }
}
