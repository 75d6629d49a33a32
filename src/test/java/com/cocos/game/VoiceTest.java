/*
 * Drives voice rooms through AgoraSDK's static calls and checks the JSON events sent to the game.
 * The tests read AgoraSDK's private engine and its event handler by reflection. Calling the
 * handler's methods directly acts as the servers do. The engine's fields show which controls
 * arrived. The music tests give a three-second file its duration through
 * ShadowMediaMetadataRetriever, and PickerProvider acts as the system's file picker for
 * openAudioSelector.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.IRtcEngineEventHandler.AudioVolumeInfo;
import io.agora.rtc2.RtcEngine;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;

/** Voice rooms through AgoraSDK, the stand-in engine and its handler. */
public class VoiceTest extends GameTest {

    private static JSONObject lastEvent() throws Exception {
        return arg(lastJs());
    }

    private static RtcEngine engine() throws Exception {
        return (RtcEngine) field(AgoraSDK.class, null, "engine");
    }

    /** Plays Agora's servers: the handler AgoraSDK gives the engine. */
    private static IRtcEngineEventHandler servers() throws Exception {
        return (IRtcEngineEventHandler) field(AgoraSDK.class, null, "iRtcEngineEventHandler");
    }

    @Test
    public void enterRoomJoinsAndExitRoomLeaves() throws Exception {
        start();
        // The numeric string becomes the uid 4242 in the join event.
        AdjustSDK.setUid("4242");

        AgoraSDK.enterRoom("table-7", "token-1");
        JSONObject joined = lastEvent();
        assertEquals("onJoinChannelSuccess", joined.getString("event"));
        assertEquals(4242, joined.getJSONObject("args").getInt("uid"));
        assertEquals("table-7", joined.getJSONObject("args").getString("channel"));

        // Joining with a role stores it on the engine, here 2.
        AgoraSDK.join("table-7", "token-1", 2);
        assertEquals("onJoinChannelSuccess", lastEvent().getString("event"));
        assertEquals(2, field(RtcEngine.class, engine(), "role"));

        AgoraSDK.exitRoom();
        assertEquals("onLeaveChannel", lastEvent().getString("event"));
        AdjustSDK.setUid("0");

        AgoraSDK.initRoom();
        // With the uid back at "0", the join event still carries a non-zero uid, because the
        // engine picks one.
        assertNotEquals(0, lastEvent().getJSONObject("args").getInt("uid"));
    }

    @Test
    public void emptyChannelFailsToJoin() throws Exception {
        start();

        AgoraSDK.enterRoom("", "token-1");
        JSONObject failed = lastEvent();
        assertEquals("onJoinChannelFailed", failed.getString("event"));
        // -2 is the same code the music setters log when they refuse a value.
        assertEquals(-2, failed.getJSONObject("args").getInt("error"));
        assertFalse(failed.getJSONObject("args").getString("msg").isEmpty());

        // The role-taking join rejects an empty channel the same way.
        AgoraSDK.join("", "token-1", 1);
        assertEquals("onJoinChannelFailed", lastEvent().getString("event"));
    }

    @Test
    public void serverEventsReachTheGame() throws Exception {
        start();
        AgoraSDK.enterRoom("table-7", "token-1");
        IRtcEngineEventHandler servers = servers();

        servers.onUserJoined(55, 10);
        assertEquals(55, lastEvent().getJSONObject("args").getInt("uid"));
        servers.onUserMuteAudio(55, true);
        assertTrue(lastEvent().getJSONObject("args").getBoolean("muted"));
        servers.onRemoteAudioStateChanged(55, 2, 6, 100);
        assertEquals("onRemoteAudioStateChanged", lastEvent().getString("event"));
        servers.onConnectionStateChanged(3, 1);
        assertEquals(3, lastEvent().getJSONObject("args").getInt("state"));
        servers.onPermissionError(0);
        assertEquals("onPermissionError", lastEvent().getString("event"));
        servers.onRequestToken();
        assertEquals("onRequestToken", lastEvent().getString("event"));
        servers.onTokenPrivilegeWillExpire("token-1");
        // For this event, args is the bare token string rather than an object.
        assertEquals("token-1", lastEvent().getString("args"));

        // Error 110 produces two scripts, the onError event and then onLeaveChannel, so the error
        // is read from the second-to-last script.
        servers.onError(110);
        List<String> scripts = js();
        assertEquals("onError", arg(scripts.get(scripts.size() - 2)).getString("event"));
        assertEquals("onLeaveChannel", lastEvent().getString("event"));
    }

    @Test
    public void volumeReportsNameEachSpeaking() throws Exception {
        start();
        AdjustSDK.setUid("4242");
        AgoraSDK.enterRoom("table-7", "token-1");
        int before = js().size();

        // Uid 0 is the local speaker and is reported under AdjustSDK's uid 4242. The speaker at
        // volume 0 sends nothing. Each remaining speaker gets an onSpeakerVolume line in the form
        // uid;volume;total, and one event then lists the two speakers with totalVolume 120.
        servers().onAudioVolumeIndication(new AudioVolumeInfo[]{speaker(0, 80), speaker(55, 0), speaker(66, 30)}, 120);
        List<String> scripts = js().subList(before, js().size());
        assertEquals("window.NativeAPIMgr.onSpeakerVolume(\"4242;80;120\")", scripts.get(0));
        assertEquals("window.NativeAPIMgr.onSpeakerVolume(\"66;30;120\")", scripts.get(1));
        JSONObject args = arg(scripts.get(2)).getJSONObject("args");
        assertEquals(2, args.getJSONArray("speakers").length());
        assertEquals(120, args.getInt("totalVolume"));
    }

    private static AudioVolumeInfo speaker(int uid, int volume) {
        AudioVolumeInfo info = new AudioVolumeInfo();
        info.uid = uid;
        info.volume = volume;
        return info;
    }

    @Test
    public void voiceControlsReachTheEngine() throws Exception {
        start();
        AgoraSDK.enterRoom("table-7", "token-1");
        RtcEngine engine = engine();

        AgoraSDK.renewToken("token-2");
        // Each control below is checked on the matching engine field, not through an event.
        assertEquals("token-2", field(RtcEngine.class, engine, "token"));
        AgoraSDK.enableLocalAudio(false);
        assertEquals(false, field(RtcEngine.class, engine, "localAudio"));
        AgoraSDK.setClientRole(2);
        assertEquals(2, field(RtcEngine.class, engine, "role"));
        AgoraSDK.muteAllRemoteAudioStreams(true);
        assertEquals(true, field(RtcEngine.class, engine, "allRemoteMuted"));
        AgoraSDK.muteRemoteAudioStream(55, true);
        assertEquals(55, field(RtcEngine.class, engine, "mutedUid"));
        assertEquals(true, field(RtcEngine.class, engine, "remoteMuted"));
    }

    /** Starts the game and mixes a three-second song from startPos. */
    private static void startSong(int startPos) throws Exception {
        // The song file is empty. Only the 3000 ms duration registered for its path matters to the
        // calls below.
        Activity activity = start();
        File song = new File(activity.getFilesDir(), "song.mp3");
        new FileOutputStream(song).close();
        ShadowMediaMetadataRetriever.addMetadata(song.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        AgoraSDK.startAudioMixing(song.getAbsolutePath(), false, 1, startPos);
    }

    @Test
    public void musicPlaysPausesAndStops() throws Exception {
        startSong(500);
        // Starting plays at once (710, reason 720). The checks below show that pausing gives 711,
        // resuming gives 710 again and stopping gives 713.
        assertEquals("window.NativeAPIMgr.onAudioEvent(\"{\\\"event\\\":\\\"onAudioMixingStateChanged\\\",\\\"args\\\":{\\\"state\\\":710,\\\"reason\\\":720}}\")", lastJs());
        // Playback begins at startPos, here 500 ms.
        assertEquals(500, AgoraSDK.getAudioMixingCurrentPosition());
        assertEquals(3000, AgoraSDK.getAudioMixingDuration());
        AgoraSDK.pauseAudioMixing();
        assertEquals(711, lastEvent().getJSONObject("args").getInt("state"));
        AgoraSDK.resumeAudioMixing();
        assertEquals(710, lastEvent().getJSONObject("args").getInt("state"));

        AgoraSDK.adjustAudioMixingVolume(40);
        AgoraSDK.adjustAudioMixingPublishVolume(30);
        // The two volume getters log what they read, which is how the values 40 and 30 are checked
        // below.
        AgoraSDK.getAudioMixingPlayoutVolume();
        AgoraSDK.getAudioMixingPublishVolume();
        AgoraSDK.setAudioMixingPosition(1500);
        AgoraSDK.setAudioMixingPitch(3);
        AgoraSDK.setAudioMixingPlaybackSpeed(150);
        AgoraSDK.selectAudioTrack(0);
        assertTrue(logged("Playout Volume: 40"));
        assertTrue(logged("Publish Volume: 30"));
        assertEquals(1500, AgoraSDK.getAudioMixingCurrentPosition());
        assertEquals(1, AgoraSDK.getAudioTrackCount());
        assertEquals(3, field(RtcEngine.class, engine(), "pitch"));
        assertEquals(150, field(RtcEngine.class, engine(), "speed"));

        AgoraSDK.stopAudioMixing();
        assertEquals(713, lastEvent().getJSONObject("args").getInt("state"));
        // After stopping, no track is left.
        assertEquals(0, AgoraSDK.getAudioTrackCount());
    }

    @Test
    public void outOfRangeMusicSettingsAreRefusedAndLogged() throws Exception {
        startSong(0);

        // Each value is just outside what the earlier test accepted. The position 3001 is past the
        // 3000 ms duration, pitch 13 is refused where 3 passed, speed 49 where 150 passed, track 1
        // when only track 0 exists, and volume 101.
        AgoraSDK.setAudioMixingPosition(3001);
        AgoraSDK.setAudioMixingPitch(13);
        AgoraSDK.setAudioMixingPlaybackSpeed(49);
        AgoraSDK.selectAudioTrack(1);
        AgoraSDK.adjustAudioMixingVolume(101);
        assertTrue(logged("Failed to set audio position, error code: -2"));
        assertTrue(logged("Failed to set audio pitch, error code: -2"));
        assertTrue(logged("Failed to set playback speed, error code: -2"));
        assertTrue(logged("Failed to select audio track, error code: -2"));
        assertEquals(0, AgoraSDK.getAudioMixingCurrentPosition());
        // The refused volume leaves playout at its default of 100.
        assertEquals(100, field(RtcEngine.class, engine(), "playoutVolume"));
    }

    @Test
    public void missingMusicFileFails() throws Exception {
        start();

        AgoraSDK.startAudioMixing("/nowhere/song.mp3", false, 1, 0);
        // A file that cannot be opened gives state 714 and leaves the duration at 0.
        assertEquals(714, lastEvent().getJSONObject("args").getInt("state"));
        assertEquals(0, AgoraSDK.getAudioMixingDuration());
    }

    private static boolean logged(String message) {
        // Only exact messages under the AgoraSDK tag count.
        return ShadowLog.getLogsForTag("AgoraSDK").stream().anyMatch(item -> item.msg.equals(message));
    }

    /** Plays the system's file picker: one song with its metadata, named as ?name= gives; other names have none. */
    public static class PickerProvider extends ContentProvider {
        /**
         * Set by the test before the provider is registered, since openFile serves this file.
         */
        static File song;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Paths outside /song give no cursor, which the game receives as r 1. /song-gone
            // passes this check.
            if (!uri.getPath().startsWith("/song")) {
                return null;
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            String name = uri.getQueryParameter("name");
            // The row fills the three columns AgoraSDK asks for, in its order. The test shows the
            // first is the file name, the second the title, and the third, left null, the artist,
            // which reaches the game as an empty string.
            cursor.addRow(new Object[]{name != null ? name : "song.mp3", "Desert Rain", null});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Only the exact path /song opens. /song-gone fails here, which the game receives as r
            // 2 with a message.
            if (!uri.getPath().equals("/song")) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(song, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void pickedMusicIsCopiedAndDescribed() throws Exception {
        AppActivity activity = start();
        PickerProvider.song = new File(activity.getCacheDir(), "picked.mp3");
        try (FileOutputStream out = new FileOutputStream(PickerProvider.song)) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        Robolectric.setupContentProvider(PickerProvider.class, "picker");

        AgoraSDK.openAudioSelector();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("audio/*", picker.getType());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picker/song")));

        File copy = new File(activity.getFilesDir(), "audio/song.mp3");
        // The picked content is copied into filesDir/audio under its display name, and all 4 bytes
        // arrive.
        assertEquals(4, copy.length());
        JSONObject args = lastEvent().getJSONObject("args");
        assertEquals(0, args.getInt("r"));
        assertEquals(copy.getAbsolutePath(), args.getString("path"));
        assertEquals("Desert Rain", args.getString("title"));
        assertEquals("", args.getString("artist"));

        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picker/song?name=Music/rain.mp3")));
        // Only the last part of Music/rain.mp3 names the copy.
        assertEquals(new File(activity.getFilesDir(), "audio/rain.mp3").getAbsolutePath(), lastEvent().getJSONObject("args").getString("path"));

        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picker/other")));
        assertEquals(1, lastEvent().getJSONObject("args").getInt("r"));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picker/song-gone")));
        assertEquals(2, lastEvent().getJSONObject("args").getInt("r"));
        assertFalse(lastEvent().getJSONObject("args").getString("msg").isEmpty());
    }

    @Test
    public void keepAliveServiceRunsInTheForegroundInARoom() throws Exception {
        AppActivity activity = start();
        Application app = activity.getApplication();

        AgoraSDK.startRecordingService();
        // Outside a room the call starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        AgoraSDK.enterRoom("table-7", "token-1");
        AgoraSDK.startRecordingService();
        Intent started = shadowOf(app).getNextStartedService();
        // Creating the service and delivering one start command puts it in the foreground, so its
        // notification can be read.
        LocalRecordingService service = Robolectric.buildService(LocalRecordingService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Card Game", notification.extras.getString(Notification.EXTRA_TITLE));
        assertFalse(notification.extras.getString(Notification.EXTRA_TEXT).isEmpty());
        // The notification's first action leads back to AppActivity.
        Intent back = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), back.getComponent().getClassName());

        AgoraSDK.stopRecordingService();
        assertEquals(LocalRecordingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void destroyedEngineIsRemadeByEnterRoom() throws Exception {
        start();
        AgoraSDK.enterRoom("table-7", "token-1");
        RtcEngine first = engine();

        AgoraSDK.destroyRtcEngine();
        // Destroying the engine also leaves the room.
        assertEquals("onLeaveChannel", lastEvent().getString("event"));
        assertFalse(AgoraSDK.isEngine());

        // enterRoom builds a new engine when none exists and then joins with it.
        AgoraSDK.enterRoom("table-7", "token-1");
        assertTrue(AgoraSDK.isEngine());
        assertNotSame(first, engine());
        assertEquals("onJoinChannelSuccess", lastEvent().getString("event"));
    }

    @Test
    public void alertsAndToastsShowTheText() {
        start();

        AgoraSDK.showAlert("Connection lost");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Connection lost", shadowOf(dialog).getMessage().toString());

        AgoraSDK.showLongToast("Long one");
        // Long and short toasts both show the given text.
        assertEquals("Long one", ShadowToast.getTextOfLatestToast());
        AgoraSDK.showShortToast("Short one");
        assertEquals("Short one", ShadowToast.getTextOfLatestToast());
    }
}
