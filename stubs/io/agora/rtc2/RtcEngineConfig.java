/*
 * Stand-in for the Agora voice engine's configuration (io.agora.rtc2).
 */
package io.agora.rtc2;

import android.content.Context;

/**
 * Holds only six of Agora's fields.
 */
public class RtcEngineConfig {
    public Context mContext;
    public String mAppId;
    public int mChannelProfile;
    public IRtcEngineEventHandler mEventHandler;
    public int mAreaCode;
    public int mAudioScenario;
}
