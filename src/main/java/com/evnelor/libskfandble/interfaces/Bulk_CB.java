/*
 * Callback passing one float array per call, plus the error callback from Fail.
 */
package com.evnelor.libskfandble.interfaces;

public interface Bulk_CB extends Fail{
    void onValues_UI(float[] values);
}
