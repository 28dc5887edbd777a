// Stand-in for the push service's Android client, written for this project: the broadcast
// action and extra names MyReceiver reads, and setAlias, which only keeps the alias on the device
// (SharedPreferences file "JPush", key "alias"). Nothing is sent anywhere.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    /** Keeps the alias this device is known by; sequence is not used. */
    public static void setAlias(Context context, int sequence, String alias) {
        context.getSharedPreferences("JPush", Context.MODE_PRIVATE).edit()
                .putString("alias", alias).apply();
    }
}
