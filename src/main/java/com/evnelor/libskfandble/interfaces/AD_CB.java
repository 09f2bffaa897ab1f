/*
 * Callback receiving one float array per axis through separate methods, then a completion call.
 */
package com.evnelor.libskfandble.interfaces;

public interface AD_CB extends Fail{
    void onDataX(float[] x);
    void onDataY(float[] y);
    void onDataZ(float[] z);
    void onCompleted();
}
