/*
 * Callback passing one float through onBattery_UI, plus the error callback from Fail.
 */
package com.evnelor.libskfandble.interfaces;

public interface Battery_CB extends Fail{
    void onBattery_UI(float ad);
}
