/*
 * Adds a coefficient float and an integer state callback to the single float value of Tmp_CB.
 */
package com.evnelor.libskfandble.interfaces;

public interface ValueEx_CB extends Tmp_CB{
    void onCoef(float value);
    void onState_UI(int state);
}
