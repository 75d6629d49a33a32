/*
 * Stand-in for the Agora voice engine (io.agora.rtc2) and its servers, which can't be had here:
 * one local channel, no network. Its own work (joining, leaving, mixing a local music file) is
 * reported to the config's handler on the calling thread; other players, volume reports, token
 * expiry and errors come from Agora's servers and are never made up. Only the members the
 * project calls.
 */
package io.agora.rtc2;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.util.Random;

/**
 * Setters store their arguments without affecting any sound, and mixing never plays anything or
 * advances its position.
 */
public class RtcEngine {

    private static RtcEngine engine;

    private final IRtcEngineEventHandler handler;
    private String channel;
    private String token;
    private int role = Constants.CLIENT_ROLE_BROADCASTER;
    private boolean localAudio = true;
    private boolean speakerphone;
    private boolean allRemoteMuted;
    private int mutedUid;
    private boolean remoteMuted;
    private int volumeInterval;
    private String parameters;
    private String mixingFile;
    private int playoutVolume = 100;
    private int publishVolume = 100;
    private int position;
    private int pitch;
    private int speed = 100;
    private int track;

    private RtcEngine(RtcEngineConfig config) {
        handler = config.mEventHandler;
    }

    /**
     * Never checks the App ID and never throws, while Agora's create throws when setup fails;
     * later calls return the first engine with its first handler.
     */
    public static synchronized RtcEngine create(RtcEngineConfig config) {
        if (engine == null) {
            engine = new RtcEngine(config);
        }
        return engine;
    }

    public static synchronized void destroy() {
        engine = null;
    }

    /**
     * Fixed text, not a real SDK version.
     */
    public static String getSdkVersion() {
        return "4.0.0-local";
    }

    /**
     * Knows only three codes and gives empty text for any other, while Agora's describes many
     * more.
     */
    public static String getErrorDescription(int error) {
        switch (error) {
            case 2: return "invalid argument";
            case 3: return "not ready";
            case 17: return "already in the channel";
            default: return "";
        }
    }

    public int setParameters(String parameters) {
        this.parameters = parameters;
        return 0;
    }

    /**
     * Options and token are never checked, and the callback fires before this returns, with
     * elapsed 0 and a random uid when uid is 0.
     */
    public int joinChannel(String token, String channelId, int uid, ChannelMediaOptions options) {
        if (channelId == null || channelId.isEmpty() || channelId.length() > 64) {
            return -2;
        }
        if (channel != null) {
            return -17;
        }
        channel = channelId;
        this.token = token;
        handler.onJoinChannelSuccess(channelId, uid != 0 ? uid : 1 + new Random().nextInt(Integer.MAX_VALUE - 1), 0);
        return 0;
    }

    public int leaveChannel() {
        if (channel != null) {
            channel = null;
            handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats());
        }
        return 0;
    }

    public int renewToken(String token) {
        if (token == null || token.isEmpty()) {
            return -2;
        }
        this.token = token;
        return 0;
    }

    public int setClientRole(int role) {
        if (role != 1 && role != 2) {
            return -2;
        }
        this.role = role;
        return 0;
    }

    public int enableLocalAudio(boolean enabled) {
        localAudio = enabled;
        return 0;
    }

    public int muteAllRemoteAudioStreams(boolean muted) {
        allRemoteMuted = muted;
        return 0;
    }

    public int muteRemoteAudioStream(int uid, boolean muted) {
        mutedUid = uid;
        remoteMuted = muted;
        return 0;
    }

    public int setDefaultAudioRoutetoSpeakerphone(boolean speakerphone) {
        this.speakerphone = speakerphone;
        return 0;
    }

    public int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) {
        volumeInterval = interval;
        return 0;
    }

    public int startAudioMixing(String filePath, boolean loopback, int cycle, int startPos) {
        if (filePath == null || !new File(filePath).isFile()) {
            mixingFile = null;
            handler.onAudioMixingStateChanged(714, 701);
            return 0;
        }
        mixingFile = filePath;
        position = startPos;
        track = 0;
        handler.onAudioMixingStateChanged(710, 720);
        return 0;
    }

    public int pauseAudioMixing() {
        return mixingState(711, 725);
    }

    public int resumeAudioMixing() {
        return mixingState(710, 726);
    }

    public int stopAudioMixing() {
        int r = mixingState(713, 724);
        mixingFile = null;
        return r;
    }

    private int mixingState(int state, int reason) {
        if (mixingFile == null) {
            return -3;
        }
        handler.onAudioMixingStateChanged(state, reason);
        return 0;
    }

    public int adjustAudioMixingVolume(int volume) {
        int r = adjustAudioMixingPlayoutVolume(volume);
        return r != 0 ? r : adjustAudioMixingPublishVolume(volume);
    }

    public int adjustAudioMixingPlayoutVolume(int volume) {
        if (volume < 0 || volume > 100) {
            return -2;
        }
        playoutVolume = volume;
        return 0;
    }

    public int adjustAudioMixingPublishVolume(int volume) {
        if (volume < 0 || volume > 100) {
            return -2;
        }
        publishVolume = volume;
        return 0;
    }

    public int getAudioMixingPlayoutVolume() {
        return playoutVolume;
    }

    public int getAudioMixingPublishVolume() {
        return publishVolume;
    }

    public int getAudioMixingCurrentPosition() {
        return position;
    }

    public int getAudioMixingDuration() {
        if (mixingFile == null) {
            return 0;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(mixingFile);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration != null ? Integer.parseInt(duration) : 0;
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
    }

    public int setAudioMixingPosition(int pos) {
        if (pos < 0 || pos > getAudioMixingDuration()) {
            return -2;
        }
        position = pos;
        return 0;
    }

    public int setAudioMixingPitch(int pitch) {
        if (pitch < -12 || pitch > 12) {
            return -2;
        }
        this.pitch = pitch;
        return 0;
    }

    public int setAudioMixingPlaybackSpeed(int speed) {
        if (speed < 50 || speed > 400) {
            return -2;
        }
        this.speed = speed;
        return 0;
    }

    /**
     * Always one track while a file is set, whatever the file holds.
     */
    public int getAudioTrackCount() {
        return mixingFile != null ? 1 : 0;
    }

    public int selectAudioTrack(int index) {
        if (index < 0 || index >= getAudioTrackCount()) {
            return -2;
        }
        track = index;
        return 0;
    }
}
