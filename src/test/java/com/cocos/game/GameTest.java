/*
 * Base class for the Robolectric tests. It starts AppActivity from the package's launch intent, so
 * the manifest's launcher entry is exercised too. It reads the scripts sent to the game from the
 * log under the bridge's tag. After each test it leaves the voice room, destroys the engine and
 * puts the uid back to "0". That reset matters because these statics outlive each test's activity.
 */
package com.cocos.game;

import android.content.Intent;


import com.cocos.lib.CocosJavascriptJavaBridge;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

/** Starts AppActivity as Android does; what reached the game is read from the bridge's log. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {

    static AppActivity start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.cocos.game");
        return Robolectric.buildActivity(AppActivity.class, launch).setup().get();
    }

    static List<String> js() {
        return ShadowLog.getLogsForTag(CocosJavascriptJavaBridge.TAG).stream()
                .map(item -> item.msg).collect(Collectors.toList());
    }

    static String lastJs() {
        List<String> scripts = js();
        // Returns null rather than throwing when nothing has reached the game yet.
        return scripts.isEmpty() ? null : scripts.get(scripts.size() - 1);
    }

    /** The JSON argument of a script such as window.NativeAPIMgr.onAgoraSDKEvent("{...}"). */
    static JSONObject arg(String script) throws JSONException {
        // Takes the text between the first (" and the last ") and then removes one level of
        // backslash escaping. For example, {\"event\":1} becomes {"event":1}, and \\ becomes \.
        return new JSONObject(script.substring(script.indexOf("(\"") + 2, script.lastIndexOf("\")"))
                .replaceAll("\\\\(.)", "$1"));
    }

    /**
     * Works on private fields, and on statics when target is null, so tests can read AgoraSDK and
     * RtcEngine state that has no getter.
     */
    static Object field(Class<?> type, Object target, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    @After
    public void leaveRoom() {
        AgoraSDK.exitRoom();
        AgoraSDK.destroyRtcEngine();
        AdjustSDK.setUid("0");
    }
}
