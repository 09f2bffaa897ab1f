/*
 * Shows short or long toasts through an application context stored by init, which must run before
 * either show method. isShow turns all toasts off at once. The private constructor throws, so even
 * reflection cannot create an instance.
 */
package com.evnelor.libskfandble.util;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    public static boolean isShow = true;
    static Context _context;

    private ToastUtils() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    public static void init(Application context) {
        _context = context;
    }

    public static void showShort(CharSequence message) {
        if (isShow)
            Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showLong(CharSequence message) {
        if (isShow)
            Toast.makeText(_context, message, Toast.LENGTH_LONG).show();
    }
}
