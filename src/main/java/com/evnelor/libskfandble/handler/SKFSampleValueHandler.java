/*
 * Holds no-op hooks for SKF measurement values and a UI state. onState_UI returns 0 unless it is
 * overridden.
 */
package com.evnelor.libskfandble.handler;

public class SKFSampleValueHandler{


    public void onSKFValue(float DE_Peak, float DE_RMS, float DE_Crest, float HFD_RMS, float Tmp, byte DataType){

    }

    public int onState_UI(int state){
        return 0;
    }
}
