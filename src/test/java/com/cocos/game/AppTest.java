/*
 * Checks what the game sees after a normal launch, using only the static entry points the scripts
 * call. The permission tests run a full round trip: they ask, feed an answer back through
 * onRequestPermissionsResult, and read the reply from the bridge log. The device tests cover
 * version info, the stored device id, the clipboard, outside intents, and voice recording and
 * playback. Every test starts a new activity, and GameTest resets the shared Agora and uid state
 * afterwards.
 */
package com.cocos.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.UUID;

/** The start, permissions and the device tools. */
public class AppTest extends GameTest {

    @Test
    public void launcherStartsTheGameAndItsParts() {
        AppActivity activity = start();

        assertSame(activity, AppActivity.instance);
        // AgoraSDK.initSDK in onCreate has already created the engine.
        assertTrue(AgoraSDK.isEngine());
        assertEquals("1.0.0", Tools.getVersion());
        // Robolectric grants no runtime permission unless a test does so.
        assertFalse(PermissionManager.hasPermissions(Manifest.permission.RECORD_AUDIO));
        GooglePlaySDK.pay("gem", 1, "order-1");
        // Without BillingClient.setNextFlowPaid the purchase flow ends cancelled, which reaches
        // the game as 1;cancel.
        assertEquals("window.NativeAPIMgr.onPayResult(\"1;cancel\")", lastJs());
    }

    @Test
    public void missingPermissionsAreAskedAndTheAnswerReachesTheGame() {
        AppActivity activity = start();

        AgoraSDK.requestPermissions();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // AgoraSDK asks for these three in this order, all in one request.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.BLUETOOTH_CONNECT}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        // One denial among three answers gives '1'. The next answer, all zeros
        // (PERMISSION_GRANTED), gives '0'. The empty answer after that gives '1' again, so '0'
        // means every permission was granted.
        assertEquals("window.NativeAPIMgr.onRequestPermissionsResult('1')", lastJs());

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0, 0});
        assertEquals("window.NativeAPIMgr.onRequestPermissionsResult('0')", lastJs());

        activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        assertEquals("window.NativeAPIMgr.onRequestPermissionsResult('1')", lastJs());
    }

    @Test
    public void nothingMissingAnswersAtOnce() {
        AppActivity activity = start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT);

        assertTrue(AgoraSDK.checkPermissions());
        // The permissions are passed as one semicolon-separated string. Since nothing is missing,
        // the answer '0' comes at once and no dialog is requested.
        PermissionManager.requestPermissions(Manifest.permission.RECORD_AUDIO + ";" + Manifest.permission.READ_PHONE_STATE);
        assertEquals("window.NativeAPIMgr.onRequestPermissionsResult('0')", lastJs());
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void appAndDeviceInfoComeFromTheManifestAndBuild() {
        start();

        assertEquals("1.0.0", Tools.getVersion());
        // Tools.getVersionCode gives the number 1, while getVersionCode1 gives the version name
        // "1.0.0".
        assertEquals(1, Tools.getVersionCode());
        assertEquals("1.0.0", Tools.getVersionCode1());
        assertEquals("google", Tools.getChannel());
        assertEquals(Build.VERSION.RELEASE, Tools.getSystemInfo());
        assertEquals(Build.MODEL, Tools.getModel());
        assertEquals(Build.BRAND, Tools.getBrand());
        assertEquals(35, Tools.androidSdkInit());
    }

    @Test
    public void deviceIdIsKeptInItsFile() throws Exception {
        AppActivity activity = start();

        String uuid = Tools.getUUID();
        // Parsing and printing the value again must give it back unchanged, which proves it is a
        // UUID in canonical form.
        assertEquals(uuid, UUID.fromString(uuid).toString());
        // The second call returns the same id, which it reads back from baloot/baloot.txt under
        // filesDir.
        assertEquals(uuid, Tools.getUUID());
        File kept = new File(activity.getFilesDir(), "baloot/baloot.txt");
        assertTrue(kept.isFile());

        // An emptied file counts as no id, so the next call makes a new valid one.
        new FileOutputStream(kept).close();
        String fresh = Tools.getUUID();
        assertEquals(fresh, UUID.fromString(fresh).toString());
    }

    @Test
    public void clipboardGivesTheTextBack() {
        AppActivity activity = start();

        // An empty clipboard gives an empty string rather than null.
        assertEquals("", Tools.getClipboard());
        Tools.setClipboard("room 42");
        assertEquals("room 42", Tools.getClipboard());

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // A clip holding only a URI has no text, so the result is again an empty string.
        clipboard.setPrimaryClip(ClipData.newRawUri("photo", Uri.parse("content://media/1")));
        assertEquals("", Tools.getClipboard());
    }

    @Test
    public void playServicesAreMissingHere() {
        start();

        // This Robolectric run has no Play services, so the check reports false.
        assertFalse(Tools.isGooglePlayServicesAvailable());
    }

    @Test
    public void urlsAndSettingsOpenElsewhere() {
        AppActivity activity = start();

        Tools.openURL("https://example.com/rules");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/rules"), view.getData());

        Tools.openSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen opens for this app's own package.
        assertEquals(Uri.parse("package:com.cocos.game"), settings.getData());
    }

    @Test
    public void voiceMessageIsRecordedFromTheMicAndPlayedToItsEnd() throws Exception {
        AppActivity activity = start();

        Tools.startRecording();
        MediaRecorder first = Tools.mediaRecorder;
        Tools.startRecording();
        // A second startRecording releases the running recorder before it builds a new one.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).getState());
        MediaRecorder recorder = Tools.mediaRecorder;
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(recorder).getAudioSource());
        assertEquals(new File(activity.getFilesDir(), "recording.aac").getAbsolutePath(), shadowOf(recorder).getOutputPath());
        Tools.stopRecording();
        assertEquals(null, Tools.mediaRecorder);

        // playRecording plays recAudio.aac in filesDir, so the test creates that file for the data
        // source to resolve.
        String played = new File(activity.getFilesDir(), "recAudio.aac").getAbsolutePath();
        new FileOutputStream(played).close();
        // The media info gives 1000 ms of duration and no preparation delay. Idling the looper for
        // 2 s below runs playback past its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(played), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Tools.playRecording();
        assertNotEquals(null, Tools.mediaPlayer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The completion callback tells the game and clears Tools.mediaPlayer.
        assertEquals("window.NativeAPIMgr.onPlayRecordEnd()", lastJs());
        assertEquals(null, Tools.mediaPlayer);
    }
}
