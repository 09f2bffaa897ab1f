package com.evnelor.libskfandble.handler;

/**
 * Callback base with no-op defaults. onState_UI returns 0 unless it is overridden.
 */
public class SKFSampleValueHandler{


    public void onSKFValue(float floatA, float floatB, float floatF, float floatP, float floatFD, byte byteState){

    }

    public int onState_UI(int state){
        return 0;
    }
}
