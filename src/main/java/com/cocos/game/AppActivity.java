/*
 * Connects the game's native helpers to the Cocos activity and passes Android callbacks back to
 * them. onCreate stores the activity in a static field, then builds Tools, PermissionManager,
 * GooglePlaySDK and the Agora engine. onActivityResult first gives every result to AgoraSDK and
 * GooglePlaySDK, then runs the album flow itself. A picked image goes to the crop screen, and the
 * crop's file path is sent to the scripts on the game thread.
 */
package com.cocos.game;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.cocos.lib.CocosActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import java.io.File;

import z0.i_2;

/**
 * The game's activity. It sets up the native parts the scripts call and hands them the
 * activity's results and permission answers.
 */
public class AppActivity extends CocosActivity {

    public static AppActivity instance;
    // The album's pick below API 33 (Tools.openAlbum).
    public static final int PICK_IMAGE_REQUEST = 2000;
    // The crop screen's request code (z0.i_2.d).
    private static final int CROP_REQUEST = 69;

    private PermissionManager permissionManager;
    private GooglePlaySDK googlePlaySDK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the helpers are built, so any of them that reads AppActivity.instance while
        // starting sees this activity.
        instance = this;
        Tools.initTools(this);
        permissionManager = new PermissionManager(this);
        googlePlaySDK = new GooglePlaySDK(this);
        AgoraSDK.initSDK(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // These two receive every result, including cancelled ones and results with no intent,
        // because the check below runs after them.
        AgoraSDK.onActivityResult(requestCode, resultCode, data);
        googlePlaySDK.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a failed crop stops here, so the game gets no onAlbumResult at all.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == PICK_IMAGE_REQUEST) {
            // Cropped as PhotoPickerActivity crops its pick.
            i_2 uCrop = i_2.c(data.getData(), Uri.fromFile(new File(getCacheDir(),"cropped")));
            // The float cast stops the division from being integer division. For a 400 by 300
            // request the values are 1 and 0.75, while 300/400 as ints would be 0.
            uCrop.f(Tools.CROP_WIDTH/(float)Tools.CROP_WIDTH, Tools.CROP_HEIGHT/(float)Tools.CROP_WIDTH)
                    .g(Tools.CROP_WIDTH,Tools.CROP_HEIGHT)
                    .d(this);
        } else if (requestCode == CROP_REQUEST) {
            callJSonAlbumResult(data.getData().getPath());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    static void callJSonAlbumResult(final String path) {
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                // Backslashes are escaped before quotes. In the other order, the backslash added
                // before a quote would be doubled and would end the script's string early. A path
                // a"b reaches the script as a\"b.
                String retStr = path.replace("\\", "\\\\").replace("\"", "\\\"");
                CocosJavascriptJavaBridge.evalString("window.NativeAPIMgr.onAlbumResult(\"" + retStr + "\")");
            }
        });
    }
}
