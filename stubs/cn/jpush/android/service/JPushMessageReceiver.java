/*
 * Stand-in for the JPush client's JPushMessageReceiver: the app extends it and gets the push
 * events that JPushInterface (the stand-in) hands to it.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String what = intent.getStringExtra(JPushInterface.EXTRA_WHAT);
        // Only register and opened are dispatched here; the SDK's receiver also calls back for
        // custom messages, arrived notifications and connection changes.
        if ("register".equals(what)) {
            onRegister(context, intent.getStringExtra("registrationId"));
        } else if ("opened".equals(what)) {
            NotificationMessage message = new NotificationMessage();
            message.msgId = intent.getStringExtra("msgId");
            message.notificationTitle = intent.getStringExtra("title");
            message.notificationContent = intent.getStringExtra("content");
            message.notificationExtras = intent.getStringExtra("extras");
            onNotifyMessageOpened(context, message);
        }
    }

    public void onRegister(Context context, String registrationId) {}

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {}
}
