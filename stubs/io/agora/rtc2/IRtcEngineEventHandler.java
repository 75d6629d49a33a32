/*
 * Stand-in for the Agora voice engine's event handler (io.agora.rtc2). Each callback does nothing
 * unless overridden; the stand-in engine calls those its own work gives, and the rest are what
 * Agora's servers report.
 */
package io.agora.rtc2;

/**
 * Every callback is empty, as in Agora's handler, but many of Agora's callbacks are not declared
 * here.
 */
public abstract class IRtcEngineEventHandler {

    /**
     * Carries only uid and volume, while Agora's class also carries vad.
     */
    public static class AudioVolumeInfo {
        public int uid;
        public int volume;
    }

    /**
     * These stats classes are empty here, while Agora's carry many fields.
     */
    public static class RtcStats {
    }

    public static class LocalAudioStats {
    }

    public static class RemoteAudioStats {
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onLeaveChannel(RtcStats stats) {
    }

    public void onLocalAudioStats(LocalAudioStats stats) {
    }

    public void onRemoteAudioStats(RemoteAudioStats stats) {
    }

    public void onError(int err) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onUserMuteAudio(int uid, boolean muted) {
    }

    public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {
    }

    public void onAudioMixingStateChanged(int state, int reason) {
    }

    public void onAudioMixingPositionChanged(long position) {
    }

    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
    }

    public void onConnectionLost() {
    }

    public void onConnectionStateChanged(int state, int reason) {
    }

    public void onPermissionError(int permission) {
    }

    public void onRequestToken() {
    }

    public void onTokenPrivilegeWillExpire(String token) {
    }
}
