/*
 * Turns JPush broadcasts into screens, dialogs and profile updates. Before any action is examined,
 * a user with no stored login is sent to the login screen and the broadcast stops there. Custom
 * messages carry a JSON extra whose lowercased "type" picks the reaction: a dialog on the current
 * top activity, an avatar update in LocalData, or opening the web screen. Most types are dropped
 * once they are too old. Opened notifications reload the cached user info and start the chat or
 * web screen directly. Registration and plain notification-received broadcasts are accepted but do
 * nothing.
 */
package cn.com.en.third.jpush;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import cn.com.en.R;
import cn.com.en.base.ActivityCollector;
import cn.com.en.main.login.LoginActivity;
import cn.com.en.main.web.WebActivity;
import cn.com.en.third.agora.openvcall.ui.ChatActivity;
import cn.com.en.utils.LocalData;
import cn.jpush.android.api.JPushInterface;

import com.orhanobut.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without extras is ignored entirely, including the login check below.
        Bundle bundle = intent.getExtras();

        if (bundle != null) {

            // isLogin reads the stored UnionId, and an empty one means logged out.
            // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an activity.
            if (!LocalData.isLogin()) {
                Intent i = new Intent(context, LoginActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                return;
            }

            // A final copy, so the anonymous click listeners below can capture it.
            final Context mContext = context;
            if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {

            } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
                // If the extra is absent or not valid JSON, the JSONException is caught at the end
                // of this branch and the message is dropped.
                String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
                try {
                    JSONObject extrasJson = new JSONObject(extras);
                    // optString gives an empty string when "type" is absent. With an activity on
                    // top, that empty type reaches the default branch.
                    String type = extrasJson.optString("type").toLowerCase();
                    // getInt throws when "time" is missing, so every custom message, modifyheadimg
                    // included, needs it. It is compared with currentTimeMillis()/1000, so it is
                    // in epoch seconds.
                    final int time = extrasJson.getInt("time");
                    // The dialogs need an activity window. When no activity is on top, the message
                    // is discarded for every type but modifyheadimg, which shows none.
                    final Activity topActivity = ActivityCollector.getTopActivity();
                    if (topActivity == null && !type.equals("modifyheadimg")) {
                        return;
                    }

                    // The builder is null only when there is no top activity, and the check above
                    // lets that through only for modifyheadimg, which never uses it.
                    final AlertDialog.Builder builder = topActivity == null ? null : new AlertDialog.Builder(topActivity);
                    switch (type) {
                        case "gotealive":
                            // Both fields are read before the age check, so a missing field aborts
                            // even a message that would have been skipped as stale.
                            final int topicId1 = extrasJson.getInt("topicId");
                            final String roomName1 = extrasJson.getString("roomName");
                            // The dialog is shown only within 600 seconds of "time" and while no
                            // ChatActivity exists. For example, with time 1000, it shows at now
                            // 1599 (599 seconds) but not at now 1600.
                            if ((System.currentTimeMillis() / 1000 - time >= 600) || ActivityCollector.isActivityExist(ChatActivity.class)) {
                                break;
                            }

                            builder.setTitle(context.getString(R.string.remind));
                            builder.setMessage(context.getString(R.string.live_open_notify));
                            DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener() { // 为按钮绑定监听器
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // No button dismisses explicitly. Yes starts ChatActivity, and
                                    // AlertDialog closes itself after either button's click.
                                    switch (which) {
                                        case Dialog.BUTTON_NEGATIVE:  // 点击取消
                                            dialog.dismiss();
                                            break;

                                        case Dialog.BUTTON_POSITIVE:  // 点击确定
                                            Intent i = new Intent(mContext, ChatActivity.class);
                                            // topicId is passed as a String extra, so the
                                            // receiving screen must read it with getStringExtra.
                                            // The room name goes under "ecHANEL".
                                            i.putExtra("topicId", String.valueOf(topicId1));
                                            i.putExtra("ecHANEL", roomName1);
                                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            mContext.startActivity(i);
                                            break;
                                    }
                                }
                            };
                            builder.setPositiveButton("Yes", listener1);
                            builder.setNegativeButton("No", listener1);
                            builder.show();
                            break;
                        // Identical in flow and extras to gotealive: same window, same
                        // ChatActivity check and same dialog text.
                        case "gostulive":
                            final int topicId2 = extrasJson.getInt("topicId");
                            final String roomName2 = extrasJson.getString("roomName");
                            if ((System.currentTimeMillis() / 1000 - time >= 600) || ActivityCollector.isActivityExist(ChatActivity.class)) {
                                break;
                            }

                            builder.setTitle(context.getString(R.string.remind));
                            builder.setMessage(context.getString(R.string.live_open_notify));
                            DialogInterface.OnClickListener listener2 = new DialogInterface.OnClickListener() { // 为按钮绑定监听器
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case Dialog.BUTTON_NEGATIVE:  // 点击取消
                                            dialog.dismiss();
                                            break;

                                        case Dialog.BUTTON_POSITIVE:  // 点击确定
                                            Intent i = new Intent(mContext, ChatActivity.class);
                                            i.putExtra("topicId", String.valueOf(topicId2));
                                            i.putExtra("ecHANEL", roomName2);
                                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            mContext.startActivity(i);
                                            break;
                                    }
                                }
                            };
                            builder.setPositiveButton("Yes", listener2);
                            builder.setNegativeButton("No", listener2);
                            builder.show();
                            break;
                        case "alert":
                            // A shorter window of 120 seconds: with time 1000, it shows at now
                            // 1119 but not at now 1120. The body comes from the push's message
                            // text, not from the JSON extras.
                            if (System.currentTimeMillis() / 1000 - time >= 120) {
                                break;
                            }
                            builder.setTitle(context.getString(R.string.remind));
                            builder.setMessage(bundle.getString(JPushInterface.EXTRA_MESSAGE));
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            builder.show();
                            break;
                        case "onlinenotify":
                            if (System.currentTimeMillis() / 1000 - time >= 120) {
                                break;
                            }
                            // Same flow as alert but with a literal title instead of a string
                            // resource.
                            builder.setTitle("Online Appointment");
                            builder.setMessage(bundle.getString(JPushInterface.EXTRA_MESSAGE));
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            builder.show();
                            break;
                        case "finishclass":
                            // Shown only while a ChatActivity exists, unlike the live types, which
                            // require it absent.
                            if ((System.currentTimeMillis() / 1000 - time >= 120) || !ActivityCollector.isActivityExist(ChatActivity.class)) {
                                break;
                            }
                            // The dialog is attached to the ChatActivity instance rather than to
                            // the top activity, so it appears on the chat window even when another
                            // activity is above it.
                            AlertDialog.Builder chatBuilder = new AlertDialog.Builder(ActivityCollector.getActivity(ChatActivity.class));
                            chatBuilder.setTitle(context.getString(R.string.remind));
                            chatBuilder.setMessage(context.getString(R.string.finish_class_tips));
                            chatBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            chatBuilder.show();
                            break;
                        case "modifyheadimg":
                            {
                                // getString throws if "imgUrl" is missing. updateAvatarUrl writes
                                // both the preference and the singleton field, and no window is
                                // needed, which is why this type passes the top-activity check.
                                String headImg = extrasJson.getString("imgUrl");
                                Logger.e("=============" + headImg);
                                LocalData.getIns().updateAvatarUrl(headImg);
                                break;
                            }
                        default:
                            // Any other type, including an empty one, opens WebActivity without a
                            // "Url" extra.
                            Intent intent1 = new Intent(context, WebActivity.class);
                            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent1);
                            break;
                    }
                } catch (JSONException e) {
                    // A missing required field ends the handling of this message; nothing is
                    // shown.
                    e.printStackTrace();
                }
            } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {

            } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
                // A tapped notification. Unlike custom messages, there is no age check and no need
                // for a top activity.
                String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
                try {
                    JSONObject extrasJson = new JSONObject(extras);
                    String type = extrasJson.optString("type").toLowerCase();
                    // Loads the stored profile into LocalData's fields before any screen opens, so
                    // they hold the persisted values.
                    LocalData.getIns().initUserInfo();
                    if (type.equals("gotealive")) {
                        int topicId = extrasJson.getInt("topicId");
                        String roomName = extrasJson.getString("roomName");
                        Intent i = new Intent(context, ChatActivity.class);
                        i.putExtra("topicId", String.valueOf(topicId));
                        i.putExtra("ecHANEL", roomName);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    } else if (type.equals("gostulive")) {
                        int topicId = extrasJson.getInt("topicId");
                        String roomName = extrasJson.getString("roomName");
                        Intent i = new Intent(context, ChatActivity.class);
                        i.putExtra("topicId", String.valueOf(topicId));
                        i.putExtra("ecHANEL", roomName);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    } else if (type.equals("web")) {
                        // The target address is passed under the extra key "Url". It is read with
                        // getString, so a missing "url" lands in the catch and nothing opens.
                        String url = extrasJson.getString("url");
                        Intent i = new Intent(context, WebActivity.class);
                        i.putExtra("Url",url);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    } else {
                        // Types that are not recognised open WebActivity without a "Url" extra,
                        // just as the message default branch does.
                        Intent intent1 = new Intent(context, WebActivity.class);
                        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
