/*
 * Sends the badge-count broadcast that badge-aware launchers listen for, naming this package and
 * its launcher activity.
 */
package com.prinorix.xintongyun.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * The launcher icon's badge.
 */
public class AppShortCutUtil {
    public static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    /**
     * Shows count on the app icon (0 clears it) through the badge broadcast that launchers
     * supporting badges listen for.
     */
    public static void setCount(int count, Context context) {
        // A package with no launcher activity has a null launch intent, and then the class name
        // extra is left out.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName launcher = launch == null ? null : launch.getComponent();
        Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        // Negative counts are clamped, so -3 sends 0 and clears the badge.
        intent.putExtra("badge_count", Math.max(count, 0));
        intent.putExtra("badge_count_package_name", context.getPackageName());
        if (launcher != null) {
            intent.putExtra("badge_count_class_name", launcher.getClassName());
        }
        context.sendBroadcast(intent);
    }
}
