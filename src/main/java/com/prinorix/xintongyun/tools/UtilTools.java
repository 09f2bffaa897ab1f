/*
 * Static, stateless helpers that wrap single platform or push-SDK calls for the shell.
 */
package com.prinorix.xintongyun.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import java.util.ArrayList;

import cn.jpush.android.api.JPushInterface;

/**
 * Small helpers of the shell: the app's version name, the push registration id, cookies for the
 * page and a download's file name.
 */
public class UtilTools {

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup yields an empty string, so callers never see the checked
            // exception.
            return "";
        }
    }

    public static String getRegistrationID(Context context) {
        // Returns whatever id the JPush SDK currently holds for this device.
        return JPushInterface.getRegistrationID(context);
    }

    /** Sets each "name=value" cookie for the url (a host or a prefix of the page's address). */
    public static void syncCookie(Context context, String url, ArrayList<String> cookies) {
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies are accepted before any are set. flush afterwards writes them to storage, so
        // they survive the process ending.
        cookieManager.setAcceptCookie(true);
        for (String cookie : cookies) {
            cookieManager.setCookie(url, cookie);
        }
        cookieManager.flush();
    }

    public static String guessFileName(String url, String contentDisposition, String mimeType) {
        // URLUtil picks the name from the Content-Disposition header, the URL path and the MIME
        // type.
        return URLUtil.guessFileName(url, contentDisposition, mimeType);
    }
}
