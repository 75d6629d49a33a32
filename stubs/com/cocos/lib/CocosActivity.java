/*
 * Stand-in for the Cocos engine's activity (com.cocos.lib). The engine's surface, renderer and
 * script runtime are not rebuilt here: this is a plain Activity, the base of AppActivity.
 */
package com.cocos.lib;

import android.app.Activity;

public class CocosActivity extends Activity {
}
