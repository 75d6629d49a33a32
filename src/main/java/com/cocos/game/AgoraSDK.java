/*
 * Bridges a Cocos game's script layer to the Agora RTC engine for voice rooms, background-music
 * mixing and picking local audio files. initSDK must run first, because it stores the activity and
 * application context that permission checks, dialogs, toasts, the content resolver and the
 * UI-thread helper all read, and it also builds the first engine. Calls from script arrive as
 * static methods that forward to the one shared engine and do nothing while it is null. Engine
 * callbacks and picker results go back to script as JSON strings passed to window.NativeAPIMgr
 * functions on the game thread: mixing and file events go to onAudioEvent and everything else goes
 * to onAgoraSDKEvent. The join, leave and recording-service methods share state through bJoin, uid
 * and mp3State.
 */
package com.cocos.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * Every member is static, so there is one engine and one room state per process, shared by the
 * script-facing methods and the event handler.
 */
public class AgoraSDK  {

    /**
     * App identifier copied into RtcEngineConfig.mAppId each time createRtcEngine builds an
     * engine.
     */
    private static String APPID = "YOUR_AGORA_APP_ID";
    private static String TAG = "AgoraSDK";
    /**
     * Application context stored by initSDK. runOnUIThread and the toast and alert helpers drop
     * their work while it is null, so no UI work happens before initSDK.
     */
    private static Context mContext;
    /**
     * Activity stored by initSDK, used where an application context will not do: building the
     * AlertDialog, launching the picker for a result and reading the picked file through its
     * content resolver.
     */
    private static Activity mActivity;
    /**
     * The single engine that every forwarding method checks. createRtcEngine replaces it, and
     * destroyRtcEngine sets it back to null on the UI thread.
     */
    private static RtcEngine engine;
    /**
     * Main-looper handler, created the first time runOnUIThread is called.
     */
    private static Handler handler;
    /**
     * Channel and token saved by enterRoom so that initRoom can rejoin the same room. Both stay
     * null until enterRoom has run.
     */
    static String mChannelId;
    static String mToken;

    /**
     * Passed to startActivityForResult by openAudioSelector and checked again in onActivityResult,
     * so only the picker's result is handled.
     */
    public static int PICK_AUDIO_REQUEST_CODE = 7000;
    /**
     * Set only by joinSuccess and cleared only by leave. leave does nothing while it is false, and
     * startRecordingService reads it.
     */
    static boolean bJoin = false;
    /**
     * Local uid from the last successful join. Volume reports put it in place of uid 0.
     */
    static int uid = 0;
    /**
     * Last state from onAudioMixingStateChanged, reset to -1 by exitRoom. startRecordingService
     * also starts the service when it equals 710.
     */
    static int mp3State = -1;

    /**
     * Must run before the rest of the class is used, because checkPermissions, the picker and
     * fetchAudioMetadata read mContext or mActivity directly. It also builds the first engine and
     * ignores whether that worked.
     */
    public static void initSDK(Activity mainActivity) {
        mActivity = mainActivity;
        mContext = mainActivity.getApplicationContext();
        createRtcEngine();
    }

    /**
     * Stores channel and token first so initRoom can reuse them, then leaves any joined channel
     * and builds a new engine. It joins only if building succeeded; on failure createRtcEngine has
     * already shown an alert.
     */
    public static void enterRoom(String channelId,String token){
        mChannelId = channelId;
        mToken = token;

        leave();
        boolean res = createRtcEngine();
        if(res){
            joinChannel(mChannelId,mToken);
        }
    }

    /**
     * Resets mp3State to -1 before leaving, so a later startRecordingService call no longer fires
     * because of an old mixing state.
     */
    public static void exitRoom(){
        mp3State = -1;
        leave();
    }

    /**
     * Same leave, rebuild and join sequence as enterRoom, but using the channel and token saved by
     * the last enterRoom call.
     */
    public static void initRoom(){
        leave();
        boolean res = createRtcEngine();
        if(res){
            joinChannel(mChannelId,mToken);
        }
    }

    /**
     * The script can call this after the onRequestToken or onTokenPrivilegeWillExpire events sent
     * by the handler below. The call is ignored when there is no engine.
     */
    public static void renewToken(String token){

        Log.e(TAG, "renewToken");

        if(engine != null){
            engine.renewToken(token);
        }
    }

    /**
     * Like the other setters that follow, this forwards straight to the engine, is skipped when no
     * engine exists, and discards the engine's return code.
     */
    public static void enableLocalAudio(boolean enabled){
        Log.e(TAG, "enableLocalAudio " + enabled);
        if(engine != null){
            engine.enableLocalAudio(enabled);
        }
    }

    public static void setClientRole(int role){
        Log.e(TAG, "setClientRole " + role);
        if(engine != null){
            engine.setClientRole(role);
        }
    }

    public static void muteAllRemoteAudioStreams(boolean bclose){
        Log.e(TAG, "muteAllRemoteAudioStreams bclose:" + bclose);
        if(engine != null){
            engine.muteAllRemoteAudioStreams(bclose);
        }
    }

    /**
     * The uid parameter shadows the static uid field, so this mutes the given remote user, not the
     * stored local uid.
     */
    public static void muteRemoteAudioStream(int uid, boolean bclose){
        Log.e(TAG, "muteRemoteAudioStream " + uid + ", bclose=" + bclose);
        if(engine != null){
            engine.muteRemoteAudioStream(uid,bclose);
        }
    }

    public static void adjustAudioMixingPlayoutVolume(int volume){
        Log.e(TAG, "adjustAudioMixingPlayoutVolume:" + volume);
        if(engine != null){
            engine.adjustAudioMixingPlayoutVolume(volume);
        }
    }

    public static void adjustAudioMixingPublishVolume(int volume){
        Log.e(TAG, "adjustAudioMixingPublishVolume:" + volume);
        if(engine != null){
            engine.adjustAudioMixingPublishVolume(volume);
        }
    }

    public static void adjustAudioMixingVolume(int volume){
        Log.e(TAG, "adjustAudioMixingVolume:" + volume);
        if(engine != null){
            engine.adjustAudioMixingVolume(volume);
        }
    }

    /**
     * Forwards the path, loop flag, cycle count and start position. The engine's return code is
     * only logged and never returned to the caller.
     */
    public static void startAudioMixing(String filepath, boolean bloop, int cycle,int start){
        Log.e(TAG, "startAudioMixing :" + filepath + ", loopback:" + bloop + ", cycle:" + cycle);
        if(engine != null){
            int r = engine.startAudioMixing(filepath,bloop,cycle,start);
            Log.e(TAG, "startAudioMixing play r = " + r);
        }
    }

    public static void stopAudioMixing(){
        Log.e(TAG, "stopAudioMixing");
        if(engine != null){
            engine.stopAudioMixing();
        }
    }

    public static void pauseAudioMixing(){
        Log.e(TAG, "pauseAudioMixing");
        if(engine != null){
            engine.pauseAudioMixing();
        }
    }

    public static void resumeAudioMixing(){
        Log.e(TAG, "resumeAudioMixing");
        if(engine != null){
            engine.resumeAudioMixing();
        }
    }

    /**
     * Returns 0 when there is no engine, which the caller cannot tell apart from a real value of
     * 0. The next three getters follow the same rule.
     */
    public static int getAudioMixingPlayoutVolume() {
        Log.e(TAG, "getAudioMixingPlayoutVolume");
        if (engine != null) {
            int playoutVolume = engine.getAudioMixingPlayoutVolume();
            Log.e(TAG, "Playout Volume: " + playoutVolume);
            return playoutVolume;
        }
        return 0;
    }

    public static int getAudioMixingPublishVolume() {
        Log.e(TAG, "getAudioMixingPublishVolume");
        if (engine != null) {
            int publishVolume = engine.getAudioMixingPublishVolume();
            Log.e(TAG, "Publish Volume: " + publishVolume);
            return publishVolume;
        }
        return 0;
    }

    public static int getAudioMixingCurrentPosition() {
        Log.e(TAG, "getAudioMixingCurrentPosition");
        if (engine != null) {
            int currentPosition = engine.getAudioMixingCurrentPosition();
            Log.e(TAG, "Current Position: " + currentPosition);
            return currentPosition;
        }
        return 0;
    }

    /**
     * Same fallback of 0 without an engine, but unlike its neighbours it logs nothing.
     */
    public static int getAudioMixingDuration() {
        if (engine != null) {
            return engine.getAudioMixingDuration();
        }
        return 0;
    }

    /**
     * A nonzero result from the engine is only logged, and the caller gets nothing back.
     * setAudioMixingPosition, setAudioMixingPitch and setAudioMixingPlaybackSpeed work the same
     * way.
     */
    public static void selectAudioTrack(int index) {
        Log.e(TAG, "selectAudioTrack: " + index);
        if (engine != null) {
            int result = engine.selectAudioTrack(index);
            if (result != 0) {
                Log.e(TAG, "Failed to select audio track, error code: " + result);
            }
        }
    }

    public static int getAudioTrackCount() {
        Log.e(TAG, "getAudioTrackCount");
        if (engine != null) {
            int count = engine.getAudioTrackCount();
            Log.e(TAG, "Track Count: " + count);
            return count;
        }
        return 0;
    }

    public static void setAudioMixingPosition(int newPosition) {
        Log.e(TAG, "setAudioMixingPosition: " + newPosition);
        // 设置新的播放位置
        if (engine != null) {
            int result = engine.setAudioMixingPosition(newPosition);
            if (result != 0) {
                Log.e(TAG, "Failed to set audio position, error code: " + result);
            }
        }
    }

    public static void setAudioMixingPitch(int pitch) {
        Log.e(TAG, "setAudioMixingPitch: " + pitch);
        if (engine != null) {
            int result = engine.setAudioMixingPitch(pitch);
            if (result != 0) {
                Log.e(TAG, "Failed to set audio pitch, error code: " + result);
            }
        }
    }

    public static void setAudioMixingPlaybackSpeed(int speed) {
        Log.e(TAG, "setAudioMixingPlaybackSpeed: " + speed);
        // 设置播放速度
        if (engine != null) {
            int result = engine.setAudioMixingPlaybackSpeed(speed);
            if (result != 0) {
                Log.e(TAG, "Failed to set playback speed, error code: " + result);
            }
        }
    }

    /**
     * Sends an onAudioSelect event with r set to the failure code and msg as text.
     * fetchAudioMetadata passes 1 when the query returns no row and 2 when a step throws. For
     * example, (1, "open audio file failed") sends
     * {"event":"onAudioSelect","args":{"r":1,"msg":"open audio file failed"}}.
     */
    static void callAudioSelectFail(int ret,String msg){
        try {
            JSONObject value = new JSONObject();
            value.put("r",ret);
            value.put("msg",msg);
            JSONObject json = new JSONObject();
            json.put("event","onAudioSelect");
            json.put("args",value);
            callJSonAudioEvent(json.toString());
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns null both when the provider did not return the column (getColumnIndex gives -1) and
     * when reading it throws, so callers must treat null as missing.
     */
    private static String getColumnValue(Cursor cursor, String columnName) {
        try {
            int columnIndex = cursor.getColumnIndex(columnName);
            if (columnIndex != -1) {
                return cursor.getString(columnIndex);
            } else {
                Log.w(TAG, "列不存在: " + columnName);
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "获取列值失败: " + columnName + " - " + e.toString());
            return null;
        }
    }

    /**
     * Runs after the picker returns. It reads the display name, title and artist of the first row,
     * copies the content into files/audio under the display name, and reports the copy's absolute
     * path to script. Every outcome ends in one onAudioSelect event: r 0 with path, title and
     * artist; r 1 when no row is found; r 2 when any step throws.
     */
    private static void fetchAudioMetadata(Uri audioUri) {
        Cursor cursor = null;
        String[] proj = {
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.TITLE, // 歌名
                MediaStore.Audio.Media.ARTIST // 作者
        };

        try {
            // The projection limits the query to the three columns read below. The query goes
            // through mActivity's content resolver, so initSDK must have run.
            cursor = mActivity.getContentResolver().query(audioUri, proj, null, null, null);
            // moveToFirst returns false for an empty result, which leads to the r 1 branch.
            if (cursor != null && cursor.moveToFirst()) {
                String fileName = getColumnValue(cursor, MediaStore.Audio.Media.DISPLAY_NAME);
                String title = getColumnValue(cursor, MediaStore.Audio.Media.TITLE);
                String artist = getColumnValue(cursor, MediaStore.Audio.Media.ARTIST);

                Log.d(TAG, "文件名：" + fileName);
                Log.d(TAG, "歌名: " + title);
                Log.d(TAG, "作者: " + artist);

                // 创建目标目录
                File destDir = new File(mActivity.getFilesDir(), "audio");
                // A failed mkdirs is only logged. The FileOutputStream below then throws, and the
                // outer catch reports r 2.
                if (!destDir.exists() && !destDir.mkdirs()) {
                    Log.e(TAG, "目标目录创建失败: " + destDir.getAbsolutePath());
                }

                // 复制文件到目标目录
                // Only the name's last part is used, so the copy stays in the audio folder.
                File destFile = new File(destDir, new File(fileName).getName());
                // Copies in 1024-byte chunks until read returns -1, and try-with-resources closes
                // both streams even when a read or write throws. A file with the same name already
                // in the folder is overwritten. A null display name makes new File(fileName) throw
                // before this point, which also ends in r 2.
                try (InputStream inputStream = mActivity.getContentResolver().openInputStream(audioUri);
                     OutputStream outputStream = new FileOutputStream(destFile)) {
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, length);
                    }
                }

                Log.d(TAG, "文件复制成功: " + destFile.getAbsolutePath());

                // 调用回调，传递文件路径
                JSONObject value = new JSONObject();
                value.put("r", 0);
                value.put("path", destFile.getAbsolutePath()); // 返回文件路径
                // The title falls back to the display name and then to an empty string, so script
                // always gets a string. For example, an item with no title and the name song.mp3
                // reports the title song.mp3.
                value.put("title", title != null?title:(fileName!=null?fileName:"")); // 返回歌名
                value.put("artist", artist != null?artist:""); // 返回作者
                JSONObject json = new JSONObject();
                json.put("event", "onAudioSelect");
                json.put("args", value);
                callJSonAudioEvent(json.toString());
            } else {
                Log.e(TAG, "无法获取音频元数据");
                // 调用回调，通知失败
                callAudioSelectFail(1,"open audio file failed");
            }
        }catch (Exception e){
            callAudioSelectFail(2,e.toString());
            Log.e(TAG, "onAudioSelect Error: " + e.toString());
        }
        finally {
            // Closing the cursor in finally releases it on every path, including the r 2 exception
            // path.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Wraps the JSON in a double-quoted JavaScript string literal and evaluates a call to
     * window.NativeAPIMgr.onAgoraSDKEvent. The call is scheduled with runOnGameThread, so script
     * state is only touched from the game thread even when the callback came from elsewhere.
     */
    static void callJSonAgoraSDKEvent(final String jsonargs) {

        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                // Backslashes are doubled before quotes are escaped; in the other order, the
                // backslash added before each quote would itself be doubled. For example,
                // {"event":"onLeaveChannel"} becomes {\"event\":\"onLeaveChannel\"} inside the
                // literal, and the script receives the original text back.
                String retStr = jsonargs.replace("\\", "\\\\").replace("\"", "\\\"") ;
                StringBuilder strBufCallJs = new StringBuilder();
                strBufCallJs.append("window.NativeAPIMgr.onAgoraSDKEvent(\"");
                strBufCallJs.append(retStr);
                strBufCallJs.append("\")");
                CocosJavascriptJavaBridge.evalString(strBufCallJs.toString());
            }
        });
    }


    /**
     * Same wrapping and escaping as callJSonAgoraSDKEvent, but it calls onAudioEvent. It carries
     * file selection results and audio-mixing state and position events.
     */
    static void callJSonAudioEvent(final String jsonargs){
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                String retStr = jsonargs.replace("\\", "\\\\").replace("\"", "\\\"") ;
                StringBuilder strBufCallJs = new StringBuilder();
                strBufCallJs.append("window.NativeAPIMgr.onAudioEvent(\"");
                strBufCallJs.append(retStr);
                strBufCallJs.append("\")");
                CocosJavascriptJavaBridge.evalString(strBufCallJs.toString());
            }
        });

    }

    public static void jsCallError(final int code,final String msg) {
    }

    /**
     * Sends one speaker's numbers as a semicolon-joined string. For example, uid 1234, volume 80
     * and total 150 become onSpeakerVolume("1234;80;150"). Only quotes are escaped, since the text
     * holds just integers and semicolons.
     */
    static void callJSonSpeakerVolume(int peer, int volume, int totalVolume) {

        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                String retStr = (peer + ";" + volume + ";" + totalVolume).replace("\"", "\\\"") ;
                StringBuilder strBufCallJs = new StringBuilder();
                strBufCallJs.append("window.NativeAPIMgr.onSpeakerVolume");
                strBufCallJs.append("(\"").append(retStr).append("\")");
                CocosJavascriptJavaBridge.evalString(strBufCallJs.toString());
            }
        });

    }

    /**
     * On API 31 (VERSION_CODES.S) and later, the list adds READ_PHONE_STATE and BLUETOOTH_CONNECT.
     * Older versions ask only for RECORD_AUDIO.
     */
    private static String[] getRequiredPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S  ) {
            return new String[]{"android.permission.RECORD_AUDIO","android.permission.READ_PHONE_STATE","android.permission.BLUETOOTH_CONNECT"};
        }  else {
            return new String[]{"android.permission.RECORD_AUDIO"};
        }
    }

    /**
     * Fixed area code that createRtcEngine copies into RtcEngineConfig.mAreaCode.
     */
    private static int getAreaCode() {
        return -1;
    }

    /**
     * join uses this to decide whether it must build an engine first.
     */
    public static boolean isEngine() {
        return engine != null;
    }

    public static void resetAlert() {
    }

    /**
     * Returns false at the first permission not granted, so true means every entry from
     * getRequiredPermissions is granted. It reads mContext, so initSDK must have run.
     */
    public static boolean checkPermissions() {
        for (String permission : getRequiredPermissions()) {
            int state = ContextCompat.checkSelfPermission(mContext, permission);
            if (state != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Joins the permission names with semicolons into one string and passes it to
     * PermissionManager.requestPermissions. On API 31 and later this gives
     * android.permission.RECORD_AUDIO;android.permission.READ_PHONE_STATE;android.permission.BLUETOOTH_CONNECT.
     */
    public static void requestPermissions() {
        String[] permissionArray = getRequiredPermissions();
        String permissions = "";
        for(String permission:permissionArray) {
            if (permissions.length() > 0) {
                permissions += ";";
            }
            permissions += permission;
        }
        PermissionManager.requestPermissions(permissions);
    }

    /**
     * Runs on the UI thread, and runOnUIThread drops the task while mContext is null. The channel
     * is left before the static RtcEngine.destroy, and the field is cleared afterwards, so the
     * forwarding methods become no-ops.
     */
    public static void destroyRtcEngine() {
        runOnUIThread(() -> {
            if (engine != null) {
                engine.leaveChannel();
                RtcEngine.destroy();
                engine = null;
            }
        });
    }

    /**
     * Builds a live-broadcasting engine wired to iRtcEngineEventHandler, so every callback below
     * is delivered for it. It reads mContext, so initSDK must store that first, and each call
     * replaces the engine field. Any exception shows an alert with its message and returns false,
     * which stops enterRoom and initRoom from joining.
     */
    public static boolean createRtcEngine() {
        try {
            Log.e(TAG, "create agoraEngine start");
            // Creates an RtcEngineConfig instance and configures it
            RtcEngineConfig config = new RtcEngineConfig();
            config.mContext = mContext;
            config.mAppId = APPID;
            config.mChannelProfile = Constants.CHANNEL_PROFILE_LIVE_BROADCASTING; // Interactive Live Streaming
            config.mEventHandler = iRtcEngineEventHandler;
            // Sets the area for connection
            config.mAreaCode = getAreaCode();
            // Sets the audio scenario
            config.mAudioScenario = 3;

            // Creates and configures an RtcEngine instance
            engine = RtcEngine.create(config);
            // Hands the engine a JSON parameter string that embeds RtcEngine.getSdkVersion, so the
            // reported version always matches the loaded library.
            engine.setParameters("{\"rtc.report_app_scenario\":{\"appScenario\":100,\"serviceType\":11,\"appVersion\":\"" + RtcEngine.getSdkVersion() + "\"}}");


            Log.e(TAG, "create agoraEngine ok");
            return true;
        }catch (Exception e){
            Log.e(TAG, "create agoraEngine error");
            AgoraSDK.showAlert(e.getMessage());
        }
        return false;
    }

    /**
     * Join path that takes the role from the caller and builds an engine on demand, unlike
     * joinChannel, which always joins as broadcaster. The local uid comes from AdjustSDK.uid
     * through Integer.parseInt, which throws NumberFormatException when that text is not a decimal
     * integer.
     */
    public static void join(String channelId,String token,int clientRole) {
        Log.e(TAG, "join agoraEngine ch:" + channelId + ", roleType:" + clientRole);
        if (!AgoraSDK.isEngine()){
            if (!createRtcEngine()) {
                return;
            }
        }

        engine.setClientRole(clientRole);
        engine.setDefaultAudioRoutetoSpeakerphone(true);
        ChannelMediaOptions channelMediaOptions = new ChannelMediaOptions();
        // Both branches set the same options, so either role subscribes to audio and never to
        // video.
        if (clientRole == 2) {
            channelMediaOptions.autoSubscribeAudio = true;
            channelMediaOptions.autoSubscribeVideo = false;
        }else {
            channelMediaOptions.autoSubscribeAudio = true;
            channelMediaOptions.autoSubscribeVideo = false;
        }
        int  r = engine.joinChannel(token,channelId,Integer.parseInt(AdjustSDK.uid),channelMediaOptions);
        Log.e(TAG, "join agoraEngine channel res=" + r + ",channelId:"+channelId+",uid:"+AdjustSDK.uid);
        // The -17 result is sent to script as onJoinChannelSuccess with elapsed 0 and the uid
        // parsed from AdjustSDK.uid. Volume reporting is then turned on as for a normal join.
        if (r == -17) {
            // Treated as already joined
            AgoraSDK.joinSuccess( channelId,Integer.parseInt(AdjustSDK.uid),0);
            engine.enableAudioVolumeIndication(500,6, true);
        }
        else if(r!=0)
        {
            // Any other nonzero code leaves the channel and reports onJoinChannelFailed. The event
            // carries the raw negative code and the description looked up from its absolute value;
            // for example, r = -2 sends error -2 with the text for 2.
            engine.leaveChannel();
            Log.e(TAG, RtcEngine.getErrorDescription(Math.abs(r)));
            try {
                JSONObject value = new JSONObject();
                value.put("error", r);
                value.put("msg", RtcEngine.getErrorDescription(Math.abs(r)));
                JSONObject json = new JSONObject();
                json.put("event", "onJoinChannelFailed");
                json.put("args",value);
                callJSonAgoraSDKEvent(json.toString());
            }catch (JSONException e){
                Log.e(TAG, "onJoinChannelFailed " );
                e.printStackTrace();
            }
           
        }
        else{
            // Volume reporting with a 500 ms interval is enabled only on a 0 result. The success
            // itself reaches script later, through onJoinChannelSuccess.
            engine.enableAudioVolumeIndication(500,6, true);
        }
    }

    /**
     * One handler is given to every engine that createRtcEngine builds. It turns engine callbacks
     * into JSON events for script and updates the shared join and mixing state. Each event goes
     * through the game-thread helpers because callbacks may arrive on other threads.
     */
    private static final IRtcEngineEventHandler iRtcEngineEventHandler = new IRtcEngineEventHandler() {

        // Listen for the onJoinChannelSuccess callback.
        // This callback occurs when the local user successfully joins the channel.
        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            // joinSuccess stores the uid and sets bJoin before it notifies the script.
            joinSuccess( channel, uid, elapsed);
        }

        @Override
        public void onLocalAudioStats(LocalAudioStats stats) {
            super.onLocalAudioStats(stats);
        }

        @Override
        public void onRemoteAudioStats(RemoteAudioStats stats) {
            super.onRemoteAudioStats(stats);
        }

        // Reports the error code and its description to script, then calls leave. leave only
        // leaves the channel if a join had succeeded.
        @Override
        public void onError(int err) {
            super.onError(err);
            Log.e(TAG, "onError ["+err+"]"+RtcEngine.getErrorDescription(err));
            try {
                JSONObject value = new JSONObject();
                value.put("error", err);
                value.put("msg", RtcEngine.getErrorDescription(err));
                JSONObject json = new JSONObject();
                json.put("event", "onError");
                json.put("args",value);
                callJSonAgoraSDKEvent(json.toString());
            }catch (JSONException e){
                Log.e(TAG, "onError " + e.toString());
            }
            leave();
        }

        // Sends an onLeaveChannel event with no args. bJoin is not changed here.
        @Override
        public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
            super.onLeaveChannel(stats);
            Log.e(TAG, "local self leaveChannel!");
            try {
                JSONObject json = new JSONObject();
                json.put("event", "onLeaveChannel");
                callJSonAgoraSDKEvent(json.toString());
            }catch (JSONException e){
                Log.e(TAG, "onLeaveChannel " + e.toString());
            }
        }

        // Listen for the onUserOffline callback.
        // This callback occurs when the remote user leaves the channel or drops offline.
        @Override
        public void onUserOffline(int uid, int reason) {
            // Only logged; no event reaches script when a remote user goes offline.
            Log.e(TAG, String.format("user %d offline! reason:%d", uid, reason));
        }

        // mp3State is updated before the JSON is built, so startRecordingService sees the new
        // state even if building the event fails.
        @Override
        public void onAudioMixingStateChanged(int state, int reason) {
            Log.e(TAG, "onAudioMixingStateChanged->state:" + state + ", reason:" + reason);

            try {
                mp3State = state;
                JSONObject value = new JSONObject();
                value.put("state", state);
                value.put("reason", reason);
                JSONObject json = new JSONObject();
                json.put("event", "onAudioMixingStateChanged");
                json.put("args",value);
                callJSonAudioEvent(json.toString());
            }catch (JSONException e){
                Log.e(TAG, "onAudioMixingStateChanged " + e.toString());
            }

        }

        // Both loops skip speakers with volume 0 and replace uid 0 with the stored local uid. Each
        // remaining speaker is sent as its own onSpeakerVolume call, and then all of them go
        // together in one onAudioVolumeIndication event. For example, speakers (0,40) and (77,0)
        // with local uid 1234 and total 50 produce onSpeakerVolume("1234;40;50") and a speakers
        // array holding only {uid:1234, volume:40}.
        @Override
        public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
            for (AudioVolumeInfo speaker : speakers) {
                int uid = speaker.uid;
                int volume = speaker.volume;
                if (volume > 0) {
                    if(uid == 0 ) uid = AgoraSDK.uid;
                    AgoraSDK.callJSonSpeakerVolume(uid, volume, totalVolume);
                }
            }
            try {
                JSONObject value = new JSONObject();
                value.put("totalVolume", totalVolume);
                JSONArray speakersJSON = new JSONArray();
                for (AudioVolumeInfo speaker : speakers) {
                    int uid = speaker.uid;
                    int volume = speaker.volume;
                    if (volume > 0) {
                        if(uid == 0 ) uid = AgoraSDK.uid;
                        JSONObject sji = new JSONObject();
                        sji.put("uid", uid);
                        sji.put("volume", volume);
                        speakersJSON.put(sji);
                    }
                }
                // The array is attached even when it is empty, so script always finds a speakers
                // key next to totalVolume.
                value.put("speakers", speakersJSON);

                JSONObject json = new JSONObject();
                json.put("event", "onAudioVolumeIndication");
                json.put("args",value);
                callJSonAgoraSDKEvent(json.toString());
            }catch (JSONException e){
                Log.e(TAG, "onAudioVolumeIndication " + e.toString());
            }
        }

        // Calls leaveChannel on the engine directly rather than through leave, so bJoin is not
        // cleared here.
        @Override
        public void onConnectionLost() {
            super.onConnectionLost();
            if(engine != null) {
                engine.leaveChannel();
            }
        }

        @Override
        public void onConnectionStateChanged(int state, int reason) {
            Log.e(TAG, "onConnectionStateChanged->state:" + state + ", reason:" + reason);

            try {
                JSONObject value = new JSONObject();
                value.put("state", state);
                value.put("reason", reason);
                JSONObject json = new JSONObject();
                json.put("event", "onConnectionStateChanged");
                json.put("args",value);
                callJSonAgoraSDKEvent(json.toString());
            }catch (JSONException e){
                Log.e(TAG, "onConnectionStateChanged " + e.toString());
            }
        }

        // The error code is sent under the key permission.
        @Override
        public void onPermissionError(int err) {
            super.onPermissionError(err);
            Log.e(TAG, "onPermissionError " + err);

            try {
                JSONObject value = new JSONObject();
                value.put("permission", err);
                JSONObject json = new JSONObject();
                json.put("event", "onPermissionError");
                json.put("args",value);
                callJSonAgoraSDKEvent(json.toString());
            }catch (JSONException e){
                Log.e(TAG, "onPermissionError " + e.toString());
            }
        }

        @Override
        public void onRemoteAudioStateChanged(int remoteUid, int state, int reason, int elapsed) {
            super.onRemoteAudioStateChanged(remoteUid, state, reason, elapsed);
            Log.e(TAG, "onRemoteAudioStateChanged->" + remoteUid + ", state->" + state + ", reason->" + reason);

            try {
                JSONObject value = new JSONObject();
                value.put("uid", remoteUid);
                value.put("state", state);
                value.put("reason", reason);
                value.put("elapsed", elapsed);
                JSONObject json = new JSONObject();
                json.put("event", "onRemoteAudioStateChanged");
                json.put("args",value);
                callJSonAgoraSDKEvent(json.toString());
            }catch (JSONException e){
                Log.e(TAG, "onRemoteAudioStateChanged " + e.toString());
            }
        }

        // Sent without args; script can answer with renewToken.
        @Override
        public void onRequestToken() {
            Log.e(TAG, "onRequestToken->");

            try {
                JSONObject json = new JSONObject();
                json.put("event", "onRequestToken");
                callJSonAgoraSDKEvent(json.toString());
            }catch (JSONException e){
                Log.e(TAG, "onRequestToken " + e.toString());
            }
        }

        // Unlike the other events, args here is the token string itself rather than an object.
        @Override
        public void onTokenPrivilegeWillExpire(String token) {
            Log.e(TAG, "onTokenPrivilegeWillExpire->");

            try {
                JSONObject json = new JSONObject();
                json.put("event", "onTokenPrivilegeWillExpire");
                json.put("args",token);
                callJSonAgoraSDKEvent(json.toString());
            }catch (JSONException e){
                Log.e(TAG, "onTokenPrivilegeWillExpire " + e.toString());
            }
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            super.onUserJoined(uid, elapsed);
            Log.e(TAG, "onUserJoined->" + uid);

            try {
                JSONObject value = new JSONObject();
                value.put("uid", uid);
                value.put("elapsed", elapsed);
                JSONObject json = new JSONObject();
                json.put("event", "onUserJoined");
                json.put("args",value);
                callJSonAgoraSDKEvent(json.toString());
            }catch (JSONException e){
                Log.e(TAG, "onUserJoined " + e.toString());
            }
        }
        // Goes to onAudioEvent rather than onAgoraSDKEvent, next to the mixing state changes.
        @Override
        public void onAudioMixingPositionChanged(long position) {
            try {

                JSONObject value = new JSONObject();
                value.put("position", position);
                JSONObject json = new JSONObject();
                json.put("event", "onAudioMixingPositionChanged");
                json.put("args",value);
                callJSonAudioEvent(json.toString());
            }catch (JSONException e){
                Log.e(TAG, "onAudioMixingPositionChanged " + e.toString());
            }
        }

        @Override
        public void onUserMuteAudio(int uid, boolean muted) {
            super.onUserMuteAudio(uid, muted);
            Log.e(TAG, "onUserMuteAudio->" + uid + ", muted ->" + muted);
            try {
                JSONObject value = new JSONObject();
                value.put("uid", uid);
                value.put("muted", muted);
                JSONObject json = new JSONObject();
                json.put("event", "onUserMuteAudio");
                json.put("args",value);
                callJSonAgoraSDKEvent(json.toString());
            }catch (JSONException e){
                Log.e(TAG, "onUserMuteAudio " + e.toString());
            }
        }
    };

    /**
     * Opens the system content picker, limited to openable audio items. The host activity has to
     * pass its onActivityResult calls on to this class for the pick to be handled.
     */
    public static void openAudioSelector(){
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*"); // 设置类型为音频
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        mActivity.startActivityForResult(intent, PICK_AUDIO_REQUEST_CODE);
    }
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, cancelled picks and results without data are ignored, so no
        // onAudioSelect event is sent for them.
        if (requestCode == PICK_AUDIO_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            Uri audioUri = data.getData();
            Log.d(TAG, "Audio URI: " + audioUri.toString());

            // 获取元数据
            fetchAudioMetadata(audioUri);
        }
    }

    /**
     * Assumes the engine exists; enterRoom and initRoom call this only after createRtcEngine
     * returns true. It always joins as broadcaster, subscribing to audio and video. Unlike join,
     * it treats every nonzero code, -17 included, as a failure.
     */
    public static void joinChannel(String channelId,String token) {

        engine.setClientRole(Constants.CLIENT_ROLE_BROADCASTER);

        // Choose speaker by default
        engine.setDefaultAudioRoutetoSpeakerphone(true);
        ChannelMediaOptions options = new ChannelMediaOptions();
        options.autoSubscribeAudio = true;
        options.autoSubscribeVideo = true;
        int code = engine.joinChannel(token,channelId,Integer.parseInt(AdjustSDK.uid), options);
        Log.e(TAG, "join agoraEngine channel res=" + code + ",channelId:"+channelId+",uid:"+AdjustSDK.uid);
        if(code!=0)
        {
            engine.leaveChannel();
            Log.e(TAG, RtcEngine.getErrorDescription(Math.abs(code)));
            try {
                JSONObject value = new JSONObject();
                value.put("error", code);
                value.put("msg", RtcEngine.getErrorDescription(Math.abs(code)));
                JSONObject json = new JSONObject();
                json.put("event", "onJoinChannelFailed");
                json.put("args",value);
                callJSonAgoraSDKEvent(json.toString());
            }catch (JSONException e){
                Log.e(TAG, "onJoinChannelFailed " + e.toString());
            }
        }
        else{
            engine.enableAudioVolumeIndication(500,6, true);
        }
    }

    /**
     * Shared by the engine's onJoinChannelSuccess callback and join's -17 path, so script gets the
     * same event in both cases.
     */
    private static void joinSuccess(String channel, int uid, int elapsed) {
        AgoraSDK.uid = uid;
        bJoin = true;
        Log.e(TAG, String.format("onJoinChannelSuccess channel %s uid %d", channel, uid));

        try {
            JSONObject value = new JSONObject();
            value.put("uid", uid);
            value.put("channel", channel);
            value.put("elapsed", elapsed);
            JSONObject json = new JSONObject();
            json.put("event", "onJoinChannelSuccess");
            json.put("args",value);
            callJSonAgoraSDKEvent(json.toString());
        }catch (JSONException e){
            Log.e(TAG, "onJoinChannelSuccess " + e.toString());
        }
    }

    /**
     * Guarded by bJoin, so repeated calls leave the channel at most once per successful join. A
     * call before any join success does nothing.
     */
    public static void leave() {
        if (bJoin == false){
            return;
        }

        bJoin = false;

        if (engine != null) {
            engine.leaveChannel();
        }
    }

    /**
     * Convenience form with no delay: it runs at once when already on the main thread.
     */
    public static final void runOnUIThread(Runnable runnable) {
        runOnUIThread(runnable, 0L);
    }

    /**
     * Runs inline only when no delay is asked and the caller is already on the main looper's
     * thread; otherwise it posts to the main handler. The task is dropped when the runnable or
     * mContext is null, and a posted task checks mContext again before running. For example, a
     * call from the game thread with delay 0 is posted, not run inline.
     */
    public static final void runOnUIThread(final Runnable runnable, long delayMillis) {

        if (handler==null) {
            handler = new Handler(Looper.getMainLooper());
        }

        if (handler==null) {
            return;
        }

        if (runnable==null) {
            return;
        }

        if (mContext==null) {
            return;
        }

        if (delayMillis>0 || handler.getLooper().getThread()!= Thread.currentThread()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mContext!=null) {
                        runnable.run();
                    }
                }
            }, delayMillis);

        }
        else {
            runnable.run();
        }
    }

    public static void showAlert(String text) {
        showAlert(text,true);
    }

    /**
     * Shows a dialog titled Tips with an OK button that only dismisses it. The builder uses
     * mActivity because an AlertDialog needs an activity window.
     */
    public static void showAlert(String alertText, boolean longAlert) {



        runOnUIThread(new Runnable() {
            @Override
            public void run() {

                if (mContext==null) {
                    return;
                }

                AlertDialog.Builder dlg = new AlertDialog.Builder(mActivity);
                AlertDialog dialog = dlg.setTitle("Tips")
                        .setMessage(alertText)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).create();
                dialog.show();

            }
        });
    }

    /**
     * Also writes the text to the error log, then shows the toast on the UI thread using the
     * application context.
     */
    public static final void showLongToast(final String text) {
        Log.e(TAG,text);

        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mContext==null) {
                    return;
                }

                Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
            }
        });
    }
    public static final void showShortToast(final String text) {

        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mContext==null) {
                    return;
                }
                Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Starts LocalRecordingService only while a channel is joined or mp3State is 710. From API 26
     * on it uses startForegroundService, since background starts of ordinary services are
     * restricted there. Exceptions from starting are printed and swallowed.
     */
    public static void startRecordingService() {
        if (bJoin || mp3State == 710){
            Context context = mContext;
            if (context!=null) {
                try {
                    Intent intent = new Intent(context, LocalRecordingService.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(intent);
                    } else {
                        context.startService(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stops the service without checking bJoin or mp3State, so it can be called in any room state.
     * Exceptions are printed and swallowed.
     */
    public static void stopRecordingService() {
        Context context = mContext;
        if (context!=null) {
            try {
                Intent intent = new Intent(context, LocalRecordingService.class);
                context.stopService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
