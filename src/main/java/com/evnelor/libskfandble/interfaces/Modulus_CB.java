/*
 * Callback delivering one float modulus value, plus the error callback from Fail.
 */
package com.evnelor.libskfandble.interfaces;

public interface Modulus_CB extends Fail {
    void onModulus_UI(float modulus);
}
