/*
 * Plain holder of sampling settings with public fields and defaults: 2048 for blocksize, 12800 for
 * freq, 10 for startFreq, 1.0 for ad_coefficient and 1 for stat. The six-argument constructor sets
 * only the first six fields; startFreq, endFreq, ad_coefficient and stat keep their defaults.
 */
package com.evnelor.libskfandble.hardware.parameter;

public class SampleParam {
    public int signalType;  //信号类型
    public int dataType;    //数据类型
    public int blocksize = 2048;//采样点
    public float freq = 12800;          //频率
    public byte sampleStart = 1;      //采样起始方式
    public int avgTime = 1;         //平均次数

    public float startFreq = 10;   //起始频率
    public float endFreq;   //终止频率

    public float ad_coefficient = 1.0f;         //ad灵敏度

    public short stat = 1;//开启的状态 1开启(默认) 0关闭



    public SampleParam() {
    }

    public SampleParam(int signalType, int dataType, int blocksize, float freq, byte sampleStart, int avgTime) {
        this.signalType = signalType;
        this.dataType = dataType;
        this.blocksize = blocksize;
        this.freq = freq;
        this.sampleStart = sampleStart;
        this.avgTime = avgTime;
    }
}
