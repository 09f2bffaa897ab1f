package com.prinorix.xintongyun.networklibs;

/**
 * 常量工具类
 */
public class Constants {

    /**
     * Log日志tag
     */
    public static final String LOG_TAG = "network>>>";
    
    /**
     * 网络变化广播
     */
    public static final String ANDROID_NET_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
}
