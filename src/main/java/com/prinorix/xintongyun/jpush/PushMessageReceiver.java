/*
 * Handles two JPush callbacks. One saves the device's registration id to SP, overwriting any
 * earlier one. The other turns a tapped notification into an intent for MainActivity.
 */
package com.prinorix.xintongyun.jpush;

import android.content.Context;
import android.content.Intent;

import com.blankj.utilcode.util.SPStaticUtils;
import com.prinorix.xintongyun.activity.MainActivity;

import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

/**
 * The push events: keeps the registration id for the page, and opens the main screen with the
 * push's extras when the user taps a notification.
 */
public class PushMessageReceiver extends JPushMessageReceiver {

    @Override
    public void onRegister(Context context, String registrationId) {
        SPStaticUtils.put("registrationId", registrationId);
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        Intent intent = new Intent(context, MainActivity.class);
        // MainActivity must read these same key strings to get the title, the text and the extras.
        intent.putExtra("cn.jpush.android.NOTIFICATION_CONTENT_TITLE", message.notificationTitle);
        intent.putExtra("cn.jpush.android.ALERT", message.notificationContent);
        intent.putExtra("cn.jpush.android.EXTRA", message.notificationExtras);
        // NEW_TASK is required to start an activity from a receiver's context; CLEAR_TOP closes
        // anything stacked above an existing MainActivity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
}
