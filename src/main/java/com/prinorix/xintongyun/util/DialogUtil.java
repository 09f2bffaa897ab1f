/*
 * Thin static wrappers that build and show the shell's dialogs. downloadingDialog hands the shown
 * dialog back so the caller can keep updating it.
 */
package com.prinorix.xintongyun.util;

import android.app.Activity;

/**
 * Shows the shell's dialogs.
 */
public class DialogUtil {

    public static void showPositionDialog(Activity activity, PositionDialog.AccessBackgroundLocationListener listener) {
        new PositionDialog(activity, listener).show();
    }

    public static DownloadingDialog downloadingDialog(Activity activity) {
        DownloadingDialog dialog = new DownloadingDialog(activity);
        dialog.show();
        return dialog;
    }
}
