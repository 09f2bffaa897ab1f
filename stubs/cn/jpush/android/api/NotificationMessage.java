/*
 * Stand-in for the JPush client's NotificationMessage: a pushed notification as the receiver gets
 * it (see JPushInterface).
 */
package cn.jpush.android.api;

public class NotificationMessage {
    public String msgId;
    public String notificationTitle;
    public String notificationContent;
    /** The push's custom fields as a JSON object string. */
    public String notificationExtras;
}
