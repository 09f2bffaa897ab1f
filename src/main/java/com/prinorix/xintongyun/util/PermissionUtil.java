/*
 * Sends the user to the system settings page for this app's details.
 */
package com.prinorix.xintongyun.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens the app's settings page, where a permission denied for good can be granted by hand.
 */
public class PermissionUtil {

    public static void gotoPermission(Activity activity, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        // requestCode lets the caller's onActivityResult recognise the return from settings.
        activity.startActivityForResult(intent, requestCode);
    }
}
