/*
 * Static helper layer between the Cocos game script and Android: after initTools stores the host
 * activity, the other methods use it to read package and build info, keep a per-install random
 * identifier in a small file, pass user ids and errors to Firebase, launch image picking, the
 * browser, other apps and the app settings page, use the clipboard, and record and play audio.
 * Most methods read the static activity or context, so initTools must run before them or they fail
 * with a null reference. Recording and playback share static MediaRecorder and MediaPlayer fields
 * that each stop method releases and clears, and the end of playback is reported back to script
 * through the JavaScript bridge.
 */
package com.cocos.game;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class Tools {
    /**
     * Holds the same object as mContext; the Activity type is needed for permission checks,
     * getExternalFilesDir, startActivityForResult and Firebase Analytics.
     */
    private static Activity mActivity;
    private static Context mContext;
    private static String TAG = "TOOLS";
    /**
     * Subdirectory created under whichever storage root loadFile and saveFile choose; both must
     * resolve the same root for a saved file to be found again.
     */
    private static final String DIRECTORY_NAME = "baloot";
    private static final String UID_FILE = "baloot.txt";
    /**
     * Overwritten on each openAlbum call; stays 256 by 256 until then.
     */
    public static int CROP_WIDTH = 256;
    public static int CROP_HEIGHT = 256;


    /**
     * Calling again replaces both fields with the new activity, so later calls use the most recent
     * one.
     */
    public static void initTools(Activity activity) {
        Tools.mActivity = activity;
        Tools.mContext = activity;
        Log.e(TAG, "MANUFACTURER:" + Build.MANUFACTURER);
        Log.e(TAG, "BRAND:" + Build.BRAND);
    }

    /**
     * 获取App versionName
     */
    public static String getVersion() {
        try {
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            return pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "0.0.0.0";
        }
    }

    /**
     * 获取App versionCode
     */
    public static int getVersionCode() {
        // Reads the int versionCode field and returns 1 if the package lookup throws.
        try {
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            return pi.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }


    public static String getVersionCode1() {
        try {
            // Reads the BASE_VERSION entry from the manifest meta-data; returns "1" when the app
            // has no meta-data bundle, when the key is absent, or when the lookup throws
            // NameNotFoundException.
            ApplicationInfo applicationInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            if (bundle != null) {
                return bundle.getString("BASE_VERSION", "1");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "1";
    }

    /**
     * Same lookup pattern as getVersionCode1, using the CHANNEL meta-data key with "test" as the
     * fallback.
     */
    public static String getChannel() {
        try {
            ApplicationInfo applicationInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            if (bundle != null) {
                return bundle.getString("CHANNEL", "test");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "test";
    }

    public static String getSystemInfo() {
        // Returns the release string, such as 13, not the API level; androidSdkInit gives the
        // integer level.
        return Build.VERSION.RELEASE;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    /**
     * Resolves the same path rule as saveFile and reads one modified-UTF-8 string written with
     * DataOutputStream.writeUTF; returns null if the file is missing, truncated or unreadable.
     */
    public static String loadFile(String fileName) {
        File rFile = null;
        FileInputStream fis = null;
        DataInputStream dis = null;
        String uuid = null;
        // With read permission the file is under external storage: the app-specific external dir
        // on API 30 and above, the shared storage root below that; without permission it is under
        // the internal files dir. The permission state at read time must match the one at write
        // time, or the other location is searched.
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            File externalFilesDir;
            if (Build.VERSION.SDK_INT > 29) {
                externalFilesDir = mActivity.getExternalFilesDir(null);
            } else {
                externalFilesDir = Environment.getExternalStorageDirectory();

            }
            File dir = new File(externalFilesDir, DIRECTORY_NAME);
            rFile = new File(dir, fileName);
        } else {
            File upDir = mContext.getFilesDir();
            File dir = new File(upDir.getAbsolutePath(), DIRECTORY_NAME);
            rFile = new File(dir, fileName);
            Log.e(TAG, "not permission : READ_EXTERNAL_STORAGE" );
        }
        try {
            fis = new FileInputStream(rFile);
            dis = new DataInputStream(fis);
            // readUTF reads a two-byte length and then that many bytes, so only the first record
            // is returned even if saveFile appended more.
            uuid = dis.readUTF();
            dis.close();
            fis.close();
        } catch (Exception e) {
            Log.e(TAG, "loadFile:" + fileName + " error!" + e.getMessage());
            uuid = null;
        } finally {
            // Closes again so the streams are released on the failure path too; closing an already
            // closed stream has no effect.
            try {
                if (dis != null)
                    dis.close();
                if (fis != null)
                    fis.close();
            } catch (Exception e) {
            }
        }
        return uuid;
    }

    /**
     * flag selects append mode: true adds another record whose string ends in a newline, false
     * truncates the file and writes one record. Returns true only if the write and both closes
     * succeed.
     */
    public static boolean saveFile(String fileName, String uuid, boolean flag) {
        File upDir;
        File dir;
        File wFile;
        FileOutputStream fos = null;
        DataOutputStream dos = null;
        boolean bSuccess = false;
        // Checks WRITE permission while loadFile checks READ; the root choice mirrors loadFile, so
        // both resolve the same file when the two permissions agree.
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT > 29) {
                upDir = mActivity.getExternalFilesDir(null);
            } else {
                upDir = Environment.getExternalStorageDirectory();
            }
            dir = new File(upDir, DIRECTORY_NAME);
        } else {
            upDir = mContext.getFilesDir();
            dir = new File(upDir.getAbsolutePath(), DIRECTORY_NAME);
            Log.e(TAG, "not permission : WRITE_EXTERNAL_STORAGE" );
        }
        // The mkdirs result is not checked; if the directory still cannot be created, the
        // FileOutputStream constructor throws and the method returns false.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        wFile = new File(dir, fileName);
        try {
            fos = new FileOutputStream(wFile, flag);
            dos = new DataOutputStream(fos);
            // writeUTF prefixes a two-byte length and throws UTFDataFormatException for text over
            // 65535 encoded bytes, which lands in the catch as a failed save. A null uuid becomes
            // the text null through string concatenation.
            dos.writeUTF(uuid + (flag ? "\n" : ""));
            dos.flush();
            dos.close();
            fos.close();
            bSuccess = true;
        } catch (Exception e) {
            Log.e(TAG, "saveFile:" + fileName + " error!" + e.getMessage());
        } finally {
            try {
                if (dos != null)
                    dos.close();
                if (fos != null)
                    fos.close();
            } catch (Exception e) {
            }
        }
        return bSuccess;
    }

    /**
     * Returns the stored identifier when loadFile finds one; otherwise it generates a random UUID,
     * saves it without append and returns it even if saving failed, in which case the next call
     * finds no file and generates another.
     */
    public static String getUUID() {
        String uuid = loadFile(UID_FILE);
        if (uuid != null) {
            //得到UUID
            Log.e(TAG, "getUUID loadFile UUID :" + uuid);
        }
        if (uuid == null) {
            //生成UUID
            uuid = UUID.randomUUID().toString();
            Log.e(TAG, "getUUID create UUID :" + uuid);
            //写入文件
            saveFile(UID_FILE, uuid, false);
        }
        return uuid;
    }

    public static void setLogUserId(String userID) {
        // Sets the same id on both Crashlytics and Analytics; Analytics is obtained with the
        // activity as context.
        FirebaseCrashlytics.getInstance().setUserId(userID);
        FirebaseAnalytics.getInstance(mActivity).setUserId(userID);
    }

    public static void setLogKeyValue(String key, String val) {
        // The key is attached to later Crashlytics reports; calling again with the same key
        // replaces its value.
        FirebaseCrashlytics.getInstance().setCustomKey(key, val);
    }

    public static void uploadLog(String msg) {
        // Wraps the message in a new Exception so Crashlytics records it as a non-fatal event; its
        // stack trace points at this method, not at the script caller.
        FirebaseCrashlytics.getInstance().recordException(new Exception(msg));
    }

    public static void firebaseEvent(final String event) {
        // Only writes the event name to logcat; nothing is sent to Firebase here.
        Log.e(TAG, "firebaseEvent :" + event);
    }

    public static void openAlbum(int width, int height) {
        // The requested size is stored before launching. On API 33 and above PhotoPickerActivity
        // is started in a new task; below that ACTION_PICK for images is sent, and the result
        // comes back to the activity's onActivityResult under AppActivity.PICK_IMAGE_REQUEST.
        CROP_WIDTH = width;
        CROP_HEIGHT = height;
        Log.e("sunzw", "openAlbum w= " + width + ", h=" + height);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13及以上
            Intent intent = new Intent(mActivity, PhotoPickerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            mActivity.startActivity(intent);
        } else { // Android 13以下采用老方案
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            mActivity.startActivityForResult(intent, AppActivity.PICK_IMAGE_REQUEST);
        }


    }

    public static String getClipboard() {
        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        // 获取剪贴板的主剪贴内容
        ClipData primaryClip = clipboard.getPrimaryClip();
        // Returns "" when the clipboard is empty or its first item has no text. Only the first item
        // is read.
        if (primaryClip != null && primaryClip.getItemCount() > 0) {
            CharSequence text = primaryClip.getItemAt(0).getText();
            return text != null ? text.toString() : "";
        }
        return "";
    }


    public static void setClipboard(String string) {
        // Replaces any existing primary clip with a single plain-text item.
        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", string);
        clipboard.setPrimaryClip(clip);
    }


    public static int androidSdkInit() {
        // Integer API level, for example 33 on Android 13.
        return Build.VERSION.SDK_INT;


    }

    static boolean isGooglePlayServicesAvailable(){
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        // Any result other than SUCCESS, including a status that asks for an update, counts as
        // unavailable.
        if (api.isGooglePlayServicesAvailable(mActivity) != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }


    /**
     * Non-null only while a recording is active; startRecording creates it and stopRecording
     * releases and clears it.
     */
    static MediaRecorder mediaRecorder;

    // 动态创建AAC文件
    public static void createAACFileIfNotExists(String fileName) {
        // Creates an empty file in internal storage if absent; any exception, such as an I/O
        // error, is swallowed and the caller is not told.
        try {
            File directory = mContext.getFilesDir();
            File aacFile = new File(directory, fileName);

            if (!aacFile.exists()) {
                aacFile.createNewFile();
            }
        } catch (Exception e) {
        }
    }

    public static void openURL(String url) {
        // A failure to start, such as no app handling the URI, is caught and only printed.
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mActivity.startActivity(browserIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openApp(String url) {
        // Same as openURL; a custom-scheme URI opens whichever app is registered for that scheme.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mActivity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Absolute path of the latest recording output; empty until startRecording runs.
     */
    static String aacFilePath ="";
    /**
     * Stops playback and any running recording first so the player and recorders are not active at
     * once. The output path is fixed, so each recording overwrites the previous one.
     */
    public static void startRecording() {
        try {
            stopPlaying();
            stopRecording();
            createAACFileIfNotExists("recording.aac");
            // MediaRecorder needs this order: audio source, then output format, then encoder and
            // output file, then prepare before start; reordering makes these calls throw
            // IllegalStateException.
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS); // 设置输出为AAC格式
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);      // 设置音频编码为AAC
            aacFilePath = mContext.getFilesDir().getAbsolutePath() + "/recording.aac";
            mediaRecorder.setOutputFile(aacFilePath);
            mediaRecorder.setAudioChannels(1);  // 设置单声道
            // Mono AAC at 44100 Hz and 128000 bits per second, about 16000 bytes of audio per
            // second.
            mediaRecorder.setAudioSamplingRate(44100); // 设置采样率
            mediaRecorder.setAudioEncodingBitRate(128000); // 设置比特率
            mediaRecorder.prepare();
            mediaRecorder.start();

            Log.e("Recording", "Started");
        } catch (Exception e) {
            e.printStackTrace();
            // Releases the partly configured recorder so the next startRecording begins without a
            // leftover instance.
            stopRecording();
        }
    }

    /**
     * When no recording is active this only logs. stop throws if no audio was captured yet, for
     * example right after start, and the catch then releases the recorder and clears the field.
     */
    public static void stopRecording() {
        try {

            if (mediaRecorder!=null){
                mediaRecorder.stop();
                mediaRecorder.release();
                mediaRecorder = null;
            }

        }catch (Exception e){
            Log.e("Recording", "Stopped error" +e.getMessage() );
            mediaRecorder.release();
            mediaRecorder = null;
        }

        Log.e("Recording", "Stopped");
    }

    /**
     * Plays recAudio.aac from internal storage; the player is kept in mediaPlayer so stopPlaying
     * can end it early.
     */
    public static void playRecording() {
        try {
            stopPlaying();
            mediaPlayer = new MediaPlayer();
            String recAudioPath = mContext.getFilesDir().getAbsolutePath() + "/recAudio.aac";
            mediaPlayer.setDataSource(recAudioPath);

            mediaPlayer.prepare();
            mediaPlayer.start();
            Log.d("AudioPlayer", "Playback started");
            // On completion the player is released and script is notified through
            // callJSplayRecordEnd.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.e("AudioPlayer", "Playback completed");
                    stopPlaying();
                    callJSplayRecordEnd();
                }
            });
        } catch (IOException e) {
            Log.e("AudioPlayer", "Failed to play audio", e);
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    static void callJSplayRecordEnd() {
        // The script call is posted to the Cocos game thread rather than evaluated on the thread
        // that delivered the completion callback.
        CocosHelper.runOnGameThread(() -> {
            String t = "window.NativeAPIMgr.onPlayRecordEnd()";
            Log.e(TAG, t);
            CocosJavascriptJavaBridge.evalString(t);
        });
    }

    public static MediaPlayer mediaPlayer;

    /**
     * Does nothing when mediaPlayer is null; startRecording and playRecording call it first, so
     * only one player exists at a time.
     */
    public static void stopPlaying() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
                Log.e("AudioPlayer", "Playback stopped");
            }
        } catch (Exception e) {
            Log.e("Recording", "stopPlaying error" + e.getMessage());
        }
    }

    public static void openSettings() {
        // Opens the system App info page for this package, where the user can change its
        // permissions; mContext is the activity, so no NEW_TASK flag is added.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
        intent.setData(uri);
        mContext.startActivity(intent);
    }
}
