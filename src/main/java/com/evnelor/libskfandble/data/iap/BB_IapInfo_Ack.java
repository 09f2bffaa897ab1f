/*
 * Decodes the version reply: bytes2Obj copies the IAP version from bytes 4..7, the main program
 * version from 8..11 and a flag from 12..15, then the formatting methods read the version arrays
 * back in reverse byte order.
 */
package com.evnelor.libskfandble.data.iap;

import com.evnelor.libskfandble.data.interfaces.BB;

/**
 * 版本信息回应
 */
public class BB_IapInfo_Ack implements BB {

    /**
     * 主命令
     */
    public final static byte mstCmd = (byte) 0xBB;
    /**
     * 指令
     */
    public final static byte extCmd = (byte) 0xE0;
    /**
     * 命令长度
     */
    public final static byte cmdLen = (byte) 0x04;
    /**
     * 校验位
     */
    private byte verify = 0;
    /**
     * iap版本
     */
    private byte[] iapver = new byte[4];
    /**
     * 主程序版本
     */
    private byte[] codever = new byte[4];

    public final static String IAP_FLAG_UPCODE = "19894513";
    public final static String IAP_FLAG_RUNCODE = "06035853";


    private byte[]iapflag=new byte[4];

    int codeVerPart1;
    int codeVerPart2;
    int codeVerPart3;
    int codeVerPart4;

    int iapVerPart1;
    int iapVerPart2;
    int iapVerPart3;
    int iapVerPart4;



    public BB_IapInfo_Ack() {

    }

    public BB_IapInfo_Ack(byte[] data) {
        bytes2Obj(data);
    }

    @Override
    public void bytes2Obj(byte[] data) {
        // The copies go into the existing arrays, so arrays obtained earlier from the getters
        // change too, unless a setter replaced them; the reply needs at least 16 bytes.
        System.arraycopy(data, 4, iapver, 0, 4);
        System.arraycopy(data, 8, codever, 0, 4);
        System.arraycopy(data, 12, iapflag, 0, 4);

        // Bytes are signed, so a byte of 0x80 or above becomes a negative part.
        codeVerPart1 = codever[0];
        codeVerPart2 = codever[1];
        codeVerPart3 = codever[2];
        codeVerPart4 = codever[3];

        iapVerPart1= iapver[0];
        iapVerPart2= iapver[1];
        iapVerPart3= iapver[2];
        iapVerPart4= iapver[3];
    }


    public int ver2int()
    {
        byte part1=codever[0];
        byte part2=codever[1];
        byte part3=codever[2];
        byte part4=codever[3];


        // Byte 3 is the most significant place: codever {3,2,1,1} gives 1000+100+20+3=1123. The
        // result follows version order only while each part stays in 0..9.
        return part4*1000+part3*100+part2*10+part1;

    }
    public String ver2pretty() {

        byte part1=codever[0];
        byte part2=codever[1];
        byte part3=codever[2];
        byte part4=codever[3];

        return part4+"."+part3+"."+part2+"."+part1;
    }
    public String iap2pretty() {

        byte part1=iapver[0];
        byte part2=iapver[1];
        byte part3=iapver[2];
        byte part4=iapver[3];

        // Formats iapver the same way ver2pretty formats codever.
        return part4+"."+part3+"."+part2+"."+part1;
    }


    public byte[] getCodever() {
        return codever;
    }

    public void setCodever(byte[] codever) {
        this.codever = codever;
    }

    public byte[] getIapver() {
        return iapver;
    }

    public void setIapver(byte[] iapver) {
        this.iapver = iapver;
    }

    public byte getVerify() {
        return verify;
    }

    public void setVerify(byte verify) {
        this.verify = verify;
    }

    public byte[] getIapflag() {
        return iapflag;
    }

    public void setIapflag(byte[] iapflag) {
        this.iapflag = iapflag;
    }
}
