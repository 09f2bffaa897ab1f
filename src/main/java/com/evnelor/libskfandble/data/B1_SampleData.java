/*
 * Builds the 0xB1 sample-request frame that starts a measurement, and static factories pick preset
 * sample length and rate codes per product and signal type. For temperature, a constructor
 * attaches a B1_SampleData_Tmp or B1_SampleData_TmpEx delegate, and getExtCmd and toBytes then
 * forward to it instead of building the 10-byte 0xC0 frame. Nested classes hold the byte codes for
 * signal type, data type, sample length and rate, and static helpers turn point counts and Hz
 * values into those codes.
 */
package com.evnelor.libskfandble.data;

import android.util.Log;

import com.evnelor.libskfandble.Product;
import com.evnelor.libskfandble.component.Crc8;
import com.evnelor.libskfandble.data.interfaces.B1;

import java.util.Map;
import java.util.TreeMap;

/**
 * No constructor sets both tmpCmd and tmp_ExtCmd, so the differing check order in getExtCmd and
 * toBytes does not have to choose between two delegates.
 */
public class B1_SampleData implements B1 {
    public static final byte cmdLen = 10;
    public static final byte mstCmd = (byte) 0xB1;//主模块发出的指令
    public static final byte extCmd = (byte) 0xC0;//扩展命令
    protected byte verify = 0;

    protected byte signalType;
    protected byte dataType;
    protected byte sampleLen;
    protected byte sampleRate;
    protected byte sampleStart = 0;
    /**
     * Sent as the last frame byte; the 4- and 7-argument constructors lower it to 1 for ENVELOPE.
     */
    protected byte avgTime = 4;

    protected B1_SampleData_TmpEx tmp_ExtCmd;
    protected B1_SampleData_Tmp tmpCmd;

    public boolean isX=false;
    public boolean isY=false;
    public boolean isZ=true;

    public int mTempMode=0;

    /**
     * Leaves sampleLen and sampleRate at 0, and a TEMPERATURE signal always gets the plain
     * B1_SampleData_Tmp delegate.
     */
    @Deprecated
    public B1_SampleData(byte signalType, byte dataType) {
        this.signalType = signalType;
        this.dataType = dataType;

        if (signalType== SignalType.TEMPERATURE) {
            tmpCmd = new B1_SampleData_Tmp();
        }
    }
    public B1_SampleData(byte signalType, byte dataType, byte sampleLen, byte sampleRate) {
        this.signalType = signalType;
        this.dataType = dataType;
        this.sampleLen = sampleLen;
        this.sampleRate = sampleRate;

        if (signalType== SignalType.TEMPERATURE) {
            tmpCmd = new B1_SampleData_Tmp();
        }

        if(this.signalType==SignalType.ENVELOPE)
            this.avgTime=1;
    }

    public B1_SampleData(byte signalType, byte dataType, byte sampleLen, byte sampleRate,boolean isX,boolean isY,boolean isZ ) {
        this.signalType = signalType;
        this.dataType = dataType;
        this.sampleLen = sampleLen;
        this.sampleRate = sampleRate;

        if (signalType== SignalType.TEMPERATURE) {
            tmpCmd = new B1_SampleData_Tmp();
        }

        if(this.signalType==SignalType.ENVELOPE)
            this.avgTime=1;

        this.isX=isX;
        this.isY=isY;
        this.isZ=isZ;
    }

    /**
     * mTempMode 0 picks B1_SampleData_Tmp and any other value picks B1_SampleData_TmpEx;
     * non-temperature signals get neither, and sampleLen and sampleRate stay 0.
     */
    public B1_SampleData(byte signalType, byte dataType, int mTempMode) {
        this.signalType = signalType;
        this.dataType = dataType;
        this.mTempMode = mTempMode;
        if (signalType== SignalType.TEMPERATURE) {
            if(mTempMode == 0) {
                tmpCmd = new B1_SampleData_Tmp();
            } else {
                tmp_ExtCmd = new B1_SampleData_TmpEx();
            }
        }
    }

    /**
     * Always attaches B1_SampleData_TmpEx, so toBytes yields its 4-byte frame whatever dataType
     * holds; signalType stays 0.
     */
    public B1_SampleData(byte dataType, int mTempMode) {
        this.dataType = dataType;
        this.mTempMode = mTempMode;
        tmp_ExtCmd=new B1_SampleData_TmpEx();
    }

    /**
     * SU100A and SU100C share presets and SU100P gets a B1_SampleData_Ex. Any other product, null
     * included, returns null, and each factory also returns null for a signal type it does not
     * handle.
     */
    public static B1_SampleData getInstance(Product product, byte signalType, byte dataType){
        if(product== Product.SU100A || product==Product.SU100C){
            return instance_SU100A(signalType,dataType);
        }else if(product== Product.SU100T){
            return instance_SU100T(signalType,dataType);
        }else if(product== Product.ST){
            return instance_THERMOPROBE(signalType,dataType);
        }else if(product== Product.SU100P){
            return B1_SampleData_Ex.instance_SU100P(signalType,dataType);
        }

        return null;
    }

    /**
     * Only Product.ST is handled; every other product returns null.
     */
    public static B1_SampleData getInstance(Product product, byte signalType){
        if(product== Product.ST){
            return instance_THERMOPROBE(signalType);
        }

        return null;
    }

    //dataType-震动的数据值类型
    public static B1_SampleData instance_SU100A(byte signalType, byte dataType) {
        B1_SampleData cmd=null;
        // Each vibration case pairs a SampleLen code with a SampleRate code and selects only the Z
        // axis. Acceleration gets 3 and 4, which the tables below list as 2048 points at 12.8 kHz,
        // and envelope gets 3 and 3.
        switch (signalType){
            case 0x00://加速度
                cmd=new B1_SampleData(signalType,dataType, (byte)3,(byte)4,false,false,true);
                break;
            case 0x01://速度
                cmd=new B1_SampleData(signalType,dataType, (byte)2,(byte)2,false,false,true);
                break;
            case 0x02://位移
                cmd=new B1_SampleData(signalType,dataType, (byte)2,(byte)2,false,false,true);
                break;
            case 0x03://包络
                cmd=new B1_SampleData(signalType,dataType, (byte)3,(byte)3,false,false,true);
                break;
            case SignalType.TEMPERATURE:
                cmd=new B1_SampleData(signalType,dataType);
        }

        // Logs the field values under the tag "test" only when a frame was built.
        if (cmd != null) {
            Log.i("test"," cmd "+mstCmd+" , "+extCmd+" , "+cmdLen+" , "+cmd.verify+" , "+cmd.signalType+" , "+cmd.dataType+" , "+cmd.sampleLen+" , "+cmd.sampleRate+" , "+cmd.sampleStart+" , "+cmd.avgTime+" , "+
            cmd.isX+" , "+cmd.isY+" , "+cmd.isZ);
        }

        return cmd;
    }

    /**
     * Returns null unless signalType is TEMPERATURE, and uses the mode-less constructor, so the
     * plain B1_SampleData_Tmp frame results. instance_THERMOPROBE passes mode 1 instead and gets
     * B1_SampleData_TmpEx.
     */
    public static B1_SampleData instance_Thermoprobe(byte signalType, byte dataType) {
        B1_SampleData cmd=null;
        switch (signalType){
            case SignalType.TEMPERATURE:
                cmd=new B1_SampleData(signalType,dataType);
        }

        return cmd;
    }

    public static B1_SampleData instance_THERMOPROBE(byte signalType, byte dataType) {
        B1_SampleData cmd=null;
        switch (signalType){
            case SignalType.TEMPERATURE:
                cmd=new B1_SampleData(signalType,dataType,1);
        }

        return cmd;
    }

    /**
     * The argument goes to the (dataType, mTempMode) constructor, so it lands in dataType, not
     * signalType, and the result always carries a B1_SampleData_TmpEx delegate.
     */
    public static B1_SampleData instance_THERMOPROBE(byte signalType) {

        return new B1_SampleData(signalType,1);

    }

    /**
     * Same presets as instance_SU100A, except that acceleration uses codes 2 and 2 and nothing is
     * logged.
     */
    public static B1_SampleData instance_SU100T(byte signalType, byte dataType) {
        B1_SampleData cmd=null;
        switch (signalType){
            case SignalType.TEMPERATURE:
                cmd=new B1_SampleData(signalType,dataType);
                break;
            case 0x00://加速度
                cmd=new B1_SampleData(signalType,dataType, (byte)2,(byte)2,false,false,true);
                break;
            case 0x01://速度
                cmd=new B1_SampleData(signalType,dataType, (byte)2,(byte)2,false,false,true);
                break;
            case 0x02://位移
                cmd=new B1_SampleData(signalType,dataType, (byte)2,(byte)2,false,false,true);
                break;
            case 0x03://包络
                cmd=new B1_SampleData(signalType,dataType, (byte)3,(byte)3,false,false,true);
                break;
            default:
                cmd=null;
                break;
        }

        return cmd;
    }

    /**
     * Makes byte 8 of the 10-byte frame 1 for every later toBytes call; nothing here sets it back
     * to 0.
     */
    public void btnHitFirst(){
        sampleStart=1;
    }

    /**
     * With a delegate, a temperature request reports 0xC4 or 0xCF instead of 0xC0.
     */
    @Override
    public byte getExtCmd() {
        if (tmpCmd != null) {
            return tmpCmd.getExtCmd();
        }else if (tmp_ExtCmd != null) {
            return tmp_ExtCmd.getExtCmd();
        }

        return extCmd;
    }


    @Override
    public byte[] toBytes() {
        // A delegate builds its own frame, so none of the sampling fields below are used.
        if (tmp_ExtCmd != null) {
            return tmp_ExtCmd.toBytes();
        }else if (tmpCmd != null) {
            return tmpCmd.toBytes();
        }

        // Byte 3 holds cmdLen while the CRC is computed over all 10 bytes, then the CRC replaces
        // it; isX, isY, isZ and mTempMode are not part of this frame.
        byte[] temp = {mstCmd,
                extCmd,
                cmdLen,
                cmdLen,
                signalType,
                dataType,
                sampleLen,
                sampleRate,
                sampleStart,
                avgTime};

        // crc byte
        temp[3] = Crc8.calcCrc8(temp);

        return temp;
    }

    public byte getSignalType() {
        return signalType;
    }

    public void setSignalType(byte signalType) {
        this.signalType = signalType;
    }

    public byte getVerify() {
        return verify;
    }

    public void setVerify(byte verify) {
        this.verify = verify;
    }

    public byte getDataType() {
        return dataType;
    }

    public void setDataType(byte dataType) {
        this.dataType = dataType;
    }

    public byte getSampleLen() {
        return sampleLen;
    }

    public void setSampleLen(byte sampleLen) {
        this.sampleLen = sampleLen;
    }

    public byte getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(byte sampleRate) {
        this.sampleRate = sampleRate;
    }

    //震动的信号类型
    public static final class SignalType {
        public static final byte ACCELERATION = 0x00;//加速度
        public static final byte VELOCITY = 0x01;//速度
        public static final byte DISPLACEMENT = 0x02;//位移
        public static final byte ENVELOPE = 0x03;//包络
        /**
         * Has the same value as B1_SampleData_Tmp.extCmd; constructors compare against it to
         * decide whether to attach a temperature delegate.
         */
        public static final byte TEMPERATURE = (byte)0xC4;//温度
        public static final byte PA = 0x08;
    }

    public static final class DataType {
        public static final byte MATH_VALUE = 0x00;
        public static final byte WAVEFORM_VALUE = 0x01;
        public static final byte SPECTRUM_VALUE = 0x02;
        public static final byte DPH = 0x05;
        public static final byte AD= 0x06;
        public static final byte RAW = 0x07;//PA
    }
    public static final class SampleLen {
        public static final byte ZERO = 0x00;//保留值
        public static final byte ONE = 0x01;//512个点
        public static final byte TWO = 0x02;//1024个点
        public static final byte THREE = 0x03;//2048个点
        public static final byte FOUR = 0x04;//4096个点
        public static final byte FIVE = 0x05;//8192个点
        public static final byte SIX = 0x06;//16384个点
        public static final byte SEVEN = 0x07;//32768个点

        /**
         * map turns a length code into a point count and imap does the reverse; only codes 1 to 7
         * are entered, so ZERO has no entry.
         */
        public static final Map<Byte, Integer> map = new TreeMap<>();
        public static final Map<Integer,Byte> imap=new TreeMap<>();
        static {
            map.put((byte) 0x01, 512);
            imap.put(512,(byte) 0x01);
            map.put((byte) 0x02, 1024);
            imap.put(1024,(byte) 0x02);
            map.put((byte) 0x03, 2048);
            imap.put(2048,(byte) 0x03);
            map.put((byte) 0x04, 4096);
            imap.put(4096,(byte) 0x04);
            map.put((byte) 0x05, 8192);
            imap.put(8192,(byte) 0x05);
            map.put((byte) 0x06, 16384);
            imap.put(16384,(byte) 0x06);
            map.put((byte) 0x07, 32768);
            imap.put(32768,(byte) 0x07);
        }

        /**
         * The lookup result is unboxed, so a code missing from map, such as ZERO or 8, throws
         * NullPointerException.
         */
        public static int num2PointCount(byte num) {
            return map.get(num);
        }

        /**
         * Doubles the point count: code 3 gives 2048 points and so 4096 bytes.
         */
        public static int num2BytesLength(byte num) {
            return num2PointCount(num) * 2;
        }
    }

    public static final class SampleRate {
        public static final byte ZERO = 0x00;//保留值
        public static final byte ONE = 0x01;//1280Hz
        public static final byte TWO = 0x02;//2560Hz
        public static final byte THREE = 0x03;//5.12KHz
        public static final byte FOUR = 0x04;//12.8KHz
        public static final byte FIVE = 0x05;//25.6KHz
        public static final byte SIX = 0x06;//51KHz
        public static final byte SEVEN = 0x07;//102KHz
    }

    /**
     * Any rate not listed, such as 44100, falls back to FOUR.
     */
    public static byte SampleRate2Byte(int sampleRate) {
        byte res = SampleRate.FOUR;
        switch (sampleRate) {
            case 1280 :  res = SampleRate.ONE;break;
            case 2560 :  res = SampleRate.TWO;break;
            case 5120 :  res = SampleRate.THREE;break;
            case 12800 :  res = SampleRate.FOUR;break;
            case 25600 :  res = SampleRate.FIVE;break;
            case 51200 :  res = SampleRate.SIX;break;
            case 102400 :  res = SampleRate.SEVEN;break;
        }

        return res;
    }

    /**
     * Unlisted counts such as 3000 fall back to THREE, whereas num2PointCount throws on an unknown
     * code.
     */
    public static byte PointCount2Byte(int pointCount) {
        byte res = SampleLen.THREE;
        switch (pointCount) {
            case 512 :  res = SampleLen.ONE;break;
            case 1024 : res = SampleLen.TWO;break;
            case 2048 : res = SampleLen.THREE;break;
            case 4096 : res = SampleLen.FOUR;break;
            case 8192 : res = SampleLen.FIVE;break;
            case 16384 : res = SampleLen.SIX;break;
            case 32768 : res = SampleLen.SEVEN;break;

        }

        return res;
    }
}
