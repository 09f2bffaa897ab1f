/*
 * Callback delivering x, y, z floats plus a fourth float value in one call.
 */
package com.evnelor.libskfandble.interfaces;

public interface Value_Tmp_CB extends Fail{
    void onValue_UI(float x,float y,float z,float value);
}
