/*
 * Callback for one float value per call; ValueEx_CB builds on it with more methods.
 */
package com.evnelor.libskfandble.interfaces;

public interface Tmp_CB extends Fail {
    void onValue_UI(float value);
}
