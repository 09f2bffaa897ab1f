/*
 * Delivers a scalar, two float arrays and a raw byte array, each tagged with an XYZ axis, then
 * completion.
 */
package com.evnelor.libskfandble.interfaces;

public interface MBP_CB extends Fail {
    void onMathValue_UI(float value, XYZ xyz);
    void onBoxing_UI(float[] values, XYZ xyz);
    void onPinpu_UI(float[] values, XYZ xyz);
    void onPinpu_Complex_UI(byte[] values, XYZ xyz);

    void onCompleted_UI();

    enum XYZ{
        x, y, z
    }
}
