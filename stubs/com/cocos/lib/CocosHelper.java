/*
 * Stand-in for the Cocos engine's helper (com.cocos.lib). There is no game thread here, so a
 * runnable meant for it runs on the calling thread.
 */
package com.cocos.lib;

public class CocosHelper {

    public static void runOnGameThread(Runnable runnable) {
        runnable.run();
    }
}
