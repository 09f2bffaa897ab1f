/*
 * Callback reporting two integer second counts, sleep and shutdown, plus failure reporting.
 */
package com.evnelor.libskfandble.interfaces;

public interface Sleep_CB extends Fail{
    void onSleepTime_UI(int seconds);
    void onShutDownTime_UI(int seconds);
}
