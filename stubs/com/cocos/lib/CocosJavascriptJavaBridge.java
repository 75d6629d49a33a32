/*
 * Stand-in for the Cocos engine's JS bridge (com.cocos.lib). There is no JS engine here: each
 * script meant for the game is written to logcat under TAG, where the game's side can be read.
 */
package com.cocos.lib;

import android.util.Log;

public class CocosJavascriptJavaBridge {

    public static final String TAG = "CocosJS";

    public static void evalString(String script) {
        Log.e(TAG, script);
    }
}
