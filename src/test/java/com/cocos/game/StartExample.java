/*
 * Runs the launch plus a few script calls, including a join with an empty token and a purchase
 * left unpaid so it ends cancelled, then prints every script the game received.
 */
package com.cocos.game;

import org.junit.Test;

/**
 * The start: Android launches AppActivity, then the game's scripts make a few of their calls.
 * Prints what reached the game. Run by README's start command, not by the test run.
 */
public class StartExample extends GameTest {

    @Test
    public void run() {
        start();
        System.out.println("Tools.getVersion() -> " + Tools.getVersion());
        System.out.println("Tools.getChannel() -> " + Tools.getChannel());
        System.out.println("Tools.getUUID() -> " + Tools.getUUID());
        AgoraSDK.enterRoom("table-1", "");
        AgoraSDK.exitRoom();
        GooglePlaySDK.pay("gem_100", 1, "order-1");
        System.out.println("The game received:");
        for (String script : js()) {
            System.out.println("  " + script);
        }
    }
}
