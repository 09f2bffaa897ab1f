/*
 * Stand-in for the JPush client's JPushInterface (the push SDK talks to the JPush cloud, which
 * can't be had here). init() registers this install: it keeps a registration id and hands it to the
 * app's push receiver, as the SDK does after registering. openNotification() plays a user's tap on
 * a pushed notification: the receiver gets it as onNotifyMessageOpened. The app's receiver is the
 * one the manifest declares for cn.jpush.android.intent.RECEIVE_MESSAGE.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class JPushInterface {
    public static final String ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    /** Extra naming what the receiver is told: "register" or "opened". */
    public static final String EXTRA_WHAT = "jpush.what";

    public static void init(Context context) {
        String id = getRegistrationID(context);
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
            prefs(context).edit().putString("registrationId", id).apply();
        }
        send(context, new Intent().putExtra(EXTRA_WHAT, "register").putExtra("registrationId", id));
    }

    public static String getRegistrationID(Context context) {
        return prefs(context).getString("registrationId", "");
    }

    public static void reportNotificationOpened(Context context, String msgId, byte whichPushSDK, String extra) {
        // Only writes a log line here, where the JPush SDK reports the opened notification to the
        // JPush service for its statistics.
        Log.d("JPushInterface", "opened " + msgId + " via " + whichPushSDK);
    }

    /** A tap on a pushed notification, handed to the app's receiver as the SDK hands it. */
    public static void openNotification(Context context, NotificationMessage message) {
        send(context, new Intent().putExtra(EXTRA_WHAT, "opened").putExtra("msgId", message.msgId)
                .putExtra("title", message.notificationTitle).putExtra("content", message.notificationContent)
                .putExtra("extras", message.notificationExtras));
    }

    private static void send(Context context, Intent intent) {
        context.sendBroadcast(intent.setAction(ACTION_RECEIVE_MESSAGE).setPackage(context.getPackageName()));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("jpush_standin", Context.MODE_PRIVATE);
    }
}
