/*
 * Stand-in for the Agora voice engine's constants (io.agora.rtc2), those the project uses.
 */
package io.agora.rtc2;

/**
 * Holds only two of Agora's many constants.
 */
public class Constants {
    public static final int CHANNEL_PROFILE_LIVE_BROADCASTING = 1;
    public static final int CLIENT_ROLE_BROADCASTER = 1;
}
