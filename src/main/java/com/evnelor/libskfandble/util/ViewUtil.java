package com.evnelor.libskfandble.util;

import android.view.View;

/**
 * Casts the result of findViewById, unchecked, to whatever type the caller assigns it to.
 */
public class ViewUtil {
    public static <V> V findView(View parent, int ResId) {
        return (V) parent.findViewById(ResId);
    }
}
