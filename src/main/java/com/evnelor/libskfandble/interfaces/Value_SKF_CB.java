package com.evnelor.libskfandble.interfaces;

/**
 * Five floats plus a raw is_Over byte per call; state arrives separately.
 */
public interface Value_SKF_CB extends Fail{
    void onSKFValue(float value1,float value2,float value3,float value4,float value5,byte is_Over);
    void onState_UI(int state);
}
