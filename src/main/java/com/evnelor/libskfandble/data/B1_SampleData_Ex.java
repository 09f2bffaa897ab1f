/*
 * Extends the sample request into a 13-byte 0xB1/0xDA frame that adds a 16-bit stat and a start
 * frequency; instance_SU100P creates it for SU100P. Temperature requests still go through the
 * inherited delegates.
 */
package com.evnelor.libskfandble.data;

import android.util.Log;

import com.evnelor.libskfandble.component.Crc8;
import com.evnelor.libskfandble.util.ByteUtil;

public class B1_SampleData_Ex extends B1_SampleData {
    public short startFreq = 10;
    public short stat = 1;

    /**
     * The deprecated parent constructor leaves both codes at 0, so length code 3 and rate code 4
     * are preset here.
     */
    public B1_SampleData_Ex(byte signalType, byte dataType) {
        super(signalType, dataType);
        this.sampleLen=3;
        this.sampleRate=4;
    }

    public B1_SampleData_Ex(byte signalType, byte dataType, byte sampleLen, byte sampleRate) {
        super(signalType, dataType, sampleLen, sampleRate);
    }

    public B1_SampleData_Ex(byte signalType, byte dataType, byte sampleLen, byte sampleRate,boolean isX,boolean isY,boolean isZ) {
        super(signalType, dataType, sampleLen, sampleRate,isX,isY,isZ);
    }

    public B1_SampleData_Ex(byte signalType, byte dataType, int mTempMode) {
        super(signalType, dataType, mTempMode);
    }

    /**
     * Sets every frame field in one call, but toBytes overwrites stat for signal types 0 to 3, so
     * the stat given here reaches the frame only for other signal types.
     */
    public void setParamEx(byte signalType,byte dataType,byte sampleLen, byte sampleRate,short startFreq,short stat ){
        this.signalType=signalType;
        this.dataType=dataType;
        this.sampleLen=sampleLen;
        this.sampleRate=sampleRate;
        this.startFreq=startFreq;
        this.stat=stat;
    }

    public static B1_SampleData_Ex instance_SU100P(byte signalType, byte dataType) {
        return new B1_SampleData_Ex(signalType,dataType);
    }

    /**
     * The frame built below is sent as 0xDA.
     */
    @Override
    public byte getExtCmd() {
        if (tmpCmd != null || tmp_ExtCmd != null) {
            return super.getExtCmd();
        }
        return (byte) 0xDA;
    }

    @Override
    public byte[] toBytes() {
        if (tmp_ExtCmd != null) {
            return tmp_ExtCmd.toBytes();
        }else if (tmpCmd != null) {
            return tmpCmd.toBytes();
        }

        // stat follows signalType, for example 4 for both displacement and envelope; any other
        // signal type keeps the current stat, 1 by default.
        switch (this.signalType) {
            case 0x00:
                stat = 2;
                break;
            case 0x01:
                stat = 1;
                break;
            case 0x02:
                stat = 4;
                break;
            case 0x03:
                stat = 4;
                break;
        }

        // stat and startFreq are sent low byte first, so the default startFreq 10 becomes 0x0A,
        // 0x00. avgTime is left out, and the CRC is computed with cmdLen in byte 3 and then stored
        // there.
        byte[] temp = {mstCmd,
                (byte) 0xDA,    //扩展命令
                13,
                13,
                signalType,
                (byte) stat,    //低八位
                (byte) (stat >> 8),   //高八位
                dataType,
                sampleLen,
                sampleRate,
                (byte) startFreq,   //低八位
                (byte) (startFreq >> 8),    //高八位
                sampleStart
        };

        // crc byte
        temp[3] = Crc8.calcCrc8(temp);

        if(dataType==DataType.RAW){
            Log.i("test",getClass().getSimpleName()+" 100P Bulk sample cmd "+ ByteUtil.bytesToHexString(temp));
        }

        return temp;
    }
}
