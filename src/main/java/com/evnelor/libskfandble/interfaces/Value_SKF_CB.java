package com.evnelor.libskfandble.interfaces;

/**
 * Five floats plus a raw data type byte per call; state arrives separately.
 */
public interface Value_SKF_CB extends Fail{
    void onSKFValue(float DE_Peak,float DE_RMS,float DE_Crest,float HFD_RMS,float Tmp,byte DataType);
    void onState_UI(int state);
}
