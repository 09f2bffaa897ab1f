/*
 * Stand-in for XPopup's PopupAnimator (see com.lxj.xpopup.XPopup): the popup's show and dismiss
 * animation. The stand-in dialog shows without one.
 */
package com.lxj.xpopup.animator;

public abstract class PopupAnimator {
    public abstract void animateShow();

    public abstract void animateDismiss();
}
