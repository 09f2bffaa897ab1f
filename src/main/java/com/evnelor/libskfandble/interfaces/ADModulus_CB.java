/*
 * Callback delivering one x, y, z float triple, plus the error callback from Fail.
 */
package com.evnelor.libskfandble.interfaces;

public interface ADModulus_CB extends Fail{
    void onXYZ(float x,float y,float z);
}
