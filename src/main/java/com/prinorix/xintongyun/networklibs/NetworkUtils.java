/*
 * Reads the active network on each call and maps it to a NetType, checking connection first, then
 * Wi-Fi, then mobile.
 */
package com.prinorix.xintongyun.networklibs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.prinorix.xintongyun.App;

/**
 * The type of the network the device is on now.
 */
public class NetworkUtils {

    @SuppressWarnings("deprecation")
    public static NetType getNetType() {
        ConnectivityManager cm = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetType.NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetType.WIFI;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            // An extra info of cmnet, in any letter case, gives CMNET; any other value, null
            // included, gives CMWAP.
            return "cmnet".equalsIgnoreCase(info.getExtraInfo()) ? NetType.CMNET : NetType.CMWAP;
        }
        // Connected networks that are neither Wi-Fi nor mobile, such as Ethernet, come back as
        // AUTO.
        return NetType.AUTO;
    }
}
