/*
 * Callback passing one float value per call, with the error callback from Fail.
 */
package com.evnelor.libskfandble.interfaces;

public interface JustFloat_CB extends Fail{
    void onValue_UI(float value);
}
