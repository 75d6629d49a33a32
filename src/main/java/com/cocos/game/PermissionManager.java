/*
 * Checks and requests Android runtime permissions given as one semicolon-separated string, and
 * reports the outcome to JS through onRequestPermissionsResult, with 0 for all granted and 1
 * otherwise. The constructor must run first to set the shared activity, and the host activity must
 * forward its permission callback here. Below API 23 every permission counts as granted.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager {

    /**
     * Static, so the last constructed instance's activity serves every static call.
     */
    static Activity activity;
    private static final int PERMISSION_REQUEST_CODE = 1001;
    private static Context mContext;

    public PermissionManager(Activity activity ){
        PermissionManager.activity = activity;

    }


    /**
     * Returns true only when every listed permission is granted, stopping at the first one
     * missing. For example, CAMERA;RECORD_AUDIO with only the camera granted returns false. Before
     * API 23 it returns true without checking.
     */
    public static boolean hasPermissions(String permissions){
        boolean hasAllPermissions = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] list = permissions.split(";");

            for (int i=0;i<list.length;i++){
                int permission = ContextCompat.checkSelfPermission(activity,list[i]);
                if (permission != PackageManager.PERMISSION_GRANTED){
                    hasAllPermissions = false;
                    break;
                }
            }
        }
        return hasAllPermissions;
    }

    /**
     * Asks only for the permissions not yet granted. When none are missing, it reports success at
     * once. Any exception, such as one from a null activity, reports failure.
     */
    public static void requestPermissions(String permissions){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try{
                List<String> failPermissions = new ArrayList<>();
                String[] list = permissions.split(";");

                for (int i=0;i<list.length;i++){
                    int permission = ContextCompat.checkSelfPermission(activity,list[i]);
                    if (permission != PackageManager.PERMISSION_GRANTED){
                        failPermissions.add(list[i]);
                    }
                }
                if (failPermissions.size()>0){
                    // The system dialog's answer arrives later, and only if the activity forwards
                    // it to onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(activity, failPermissions.toArray(new String[failPermissions.size()]), PERMISSION_REQUEST_CODE);
                }else {
                    jsCallonRequestPermissionsResult(true);
                }
            }catch (Exception e){
                jsCallonRequestPermissionsResult(false);
            }
        } else {
            jsCallonRequestPermissionsResult(true);
        }


    }

    /**
     * Ignores other request codes. Success is reported only when the results array is non-empty
     * and every entry is granted.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE ) {

            // An empty grantResults array, as after an interrupted request, counts as not granted.
            boolean allGranted = grantResults.length > 0;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            jsCallonRequestPermissionsResult(allGranted);


        }
    }



    /**
     * Sends '0' or '1' in a single-quoted literal; the message is a single digit, so no escaping
     * is needed.
     */
    private static void jsCallonRequestPermissionsResult(boolean allGranted){
        CocosHelper.runOnGameThread(new Runnable() {

            public void run() {
                try {
                    String msg = ""+(allGranted?0:1);
                    String js = "window.NativeAPIMgr.onRequestPermissionsResult('" + msg + "')";
                    CocosJavascriptJavaBridge.evalString(js);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }






}
