/*
 * Slides a view down its parent in one 2 s linear pass and hands back the running animator.
 */
package com.prinorix.xintongyun.util;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * View animations of the shell.
 */
public class AnimationUtil {

    /**
     * Starts moving the view from the top of its parent to the bottom (the scan line's sweep) and
     * returns the running animator, so the caller can set its repeat count.
     */
    public static ValueAnimator animationFromTopToBottom(Context context, final View view, Animator.AnimatorListener listener) {
        // The view must already be attached to a View parent, or this cast fails.
        final View parent = (View) view.getParent();
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(2000);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> view.setTranslationY(
                (float) a.getAnimatedValue() * Math.max(0, parent.getHeight() - view.getHeight())));
        // The listener is optional; null adds none.
        if (listener != null) animator.addListener(listener);
        animator.start();
        return animator;
    }
}
