/*
 * Single callback reporting whether the keyboard is shown (true) or hidden.
 */
package com.prinorix.xintongyun.listener;

public interface KeyBoardInfoListener {
    void setKeyboardInfo(boolean isShow);
}
