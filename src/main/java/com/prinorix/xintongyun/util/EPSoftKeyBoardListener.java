/*
 * Watches the window's visible display frame on every global layout pass and turns large height
 * changes into keyboard show and hide callbacks. Each setListener call creates its own instance,
 * which keeps the last accepted height between passes.
 */
package com.prinorix.xintongyun.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

/**
 * Tells when the soft keyboard shows or hides, from the change of the window's visible height.
 */
public class EPSoftKeyBoardListener {

    public interface OnSoftKeyBoardChangeListener {
        void keyBoardShow(int height);

        void keyBoardHide(int height);
    }

    /**
     * Last accepted visible height; 0 means no layout pass has been seen yet.
     */
    private int visibleHeight;

    public static void setListener(Activity activity, OnSoftKeyBoardChangeListener listener) {
        EPSoftKeyBoardListener keyBoardListener = new EPSoftKeyBoardListener();
        View rootView = activity.getWindow().getDecorView();
        // The lambda captures this instance, so visibleHeight survives across layout passes; the
        // observer is never removed.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> keyBoardListener.onLayout(rootView, listener));
    }

    /** A shrink of more than 200 px is the keyboard showing; a grow as much, it hiding. */
    void onLayout(View rootView, OnSoftKeyBoardChangeListener listener) {
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        int height = r.height();
        // The first pass only records the baseline; a change of 200 px or less also leaves it as
        // it was.
        if (visibleHeight == 0 || visibleHeight == height) {
            visibleHeight = height;
        } else if (visibleHeight - height > 200) {
            // e.g. 1800 px shrinking to 1000 px reports keyBoardShow(800) and makes 1000 the new
            // baseline.
            listener.keyBoardShow(visibleHeight - height);
            visibleHeight = height;
        } else if (height - visibleHeight > 200) {
            listener.keyBoardHide(height - visibleHeight);
            visibleHeight = height;
        }
    }
}
