/*
 * Stand-in for the Agora voice engine's channel options (io.agora.rtc2).
 */
package io.agora.rtc2;

public class ChannelMediaOptions {
    public Boolean autoSubscribeAudio;
    public Boolean autoSubscribeVideo;
}
