// Stands in for the RTC engine SDK's event handler (io.agora.rtc): only the event the live-class
// screens listen to.
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {

    /**
     * Reported once the channel is joined; may arrive on any thread.
     */
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }
}
