// Stands in for the RTC engine SDK (io.agora.rtc): a plain stand-in with no media and no network.
// Joining reports onJoinChannelSuccess on the channel asked for, synchronously on the calling
// thread; the other calls only answer success (0).
package io.agora.rtc;

import android.content.Context;

public class RtcEngine {
    private static RtcEngine sInstance;

    private final IRtcEngineEventHandler mHandler;

    private RtcEngine(IRtcEngineEventHandler handler) {
        mHandler = handler;
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        sInstance = new RtcEngine(handler);
        return sInstance;
    }

    public static synchronized void destroy() {
        sInstance = null;
    }

    public int setEncryptionSecret(String secret) {
        return 0;
    }

    public int setEncryptionMode(String mode) {
        return 0;
    }

    public int joinChannel(String token, String channel, String optionalInfo, int uid) {
        mHandler.onJoinChannelSuccess(channel, uid, 0);
        return 0;
    }

    public int leaveChannel() {
        return 0;
    }
}
