/*
 * Callback delivering x, y and z floats in one call, plus the error callback from Fail.
 */
package com.evnelor.libskfandble.interfaces;

public interface Value_CB extends Fail{
    void onValue_UI(float x,float y,float z);
}
