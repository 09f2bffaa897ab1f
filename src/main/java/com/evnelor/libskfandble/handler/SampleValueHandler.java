/*
 * Handles checked replies for MATH_VALUE or DPH sample commands after the base handleChecked has
 * run. Packets whose byte 1 is the BB_AckData command go to onAck. Every other packet is parsed
 * into the public fields fx, fy and fz and then reported through onXyz. When mTempMode is 0, one
 * 4-byte float per enabled axis is read starting at byte 4. In any other mode with Z enabled, eff
 * is read from bytes 4–7, fz from 8–11 and a status byte from byte 12.
 */
package com.evnelor.libskfandble.handler;

import android.util.Log;

import com.evnelor.libskfandble.data.B1_SampleData;
import com.evnelor.libskfandble.data.BB_AckData;
import com.evnelor.libskfandble.handler.base.BaseCheckHandler;
import com.evnelor.libskfandble.util.ByteUtil;
import com.evnelor.libskfandble.util.LogWrapper;

import java.util.Arrays;

/**
 *  MATH DPH 中 数值（Sample数据的数值）的处理
 */
public class SampleValueHandler extends BaseCheckHandler{
    private String TAG = "SampleValueHandler";

    /**
     * 处理出来的数值
     */
    public float fx = Float.MAX_VALUE;
    public float fy = Float.MAX_VALUE;
    public float fz = Float.MAX_VALUE;
    public float eff = 1f;

    public SampleValueHandler(B1_SampleData sampleData) {
        super(sampleData);

        // Runs after the base constructor; any other data type raises IllegalArgumentException.
        if (sampleData.getDataType() != B1_SampleData.DataType.MATH_VALUE
                && sampleData.getDataType() != B1_SampleData.DataType.DPH) {
            throw new IllegalArgumentException("SampleValueHandler 中的 cmd 的 dataType 必须为 MATH_VALUE 或者 DPH！current:" + (int) sampleData.getDataType());
        }
    }

    @Override
    public void handleChecked(byte[] data) {
        super.handleChecked(data);

        if (BB_AckData.extCmd == data[1]) {
            processAck(data);
        } else {
            processMathValue(data);
        }
    }

    /**
     * A field, so the same four-byte buffer is reused across packets in the non-zero mode.
     */
    byte[] tempbuf = new byte[4];
    /**
     * 处理 ack
     * @param data
     */
    private void processAck(byte[] data) {
        BB_AckData b1_ack = new BB_AckData(data);
        LogWrapper.e(TAG, "ack: " + (int) b1_ack.getState());
        onAck(b1_ack);
    }

    /**
     * 处理数值
     * @param data
     */
    private void processMathValue(byte[] data) {
        B1_SampleData sampleData = (B1_SampleData)cmd;
        byte _err_code = 0;
        // First value offset. In mode 0 with only Z enabled, fz comes from bytes 4–7.
        int s = 4;
        if(sampleData.mTempMode==0){
            byte[] temp = new byte[4];
            if (sampleData.isX) {
                System.arraycopy(data, s, temp, 0, 4);
                s += 4;
                fx = ByteUtil.bytes2float(temp);

            }

            if (sampleData.isY) {
                System.arraycopy(data, s, temp, 0, 4);
                s += 4;
                fy = ByteUtil.bytes2float(temp);

            }

            if (sampleData.isZ) {
                System.arraycopy(data, s, temp, 0, 4);
                fz = ByteUtil.bytes2float(temp);
            }
            LogWrapper.e(TAG, "fx:" + fx + " fy:" + fy + " fz:" + fz);
        }else if(sampleData.isZ){
            // eff, fz 各 4 字节，随后 1 字节状态
            eff = 1f;
            // Packets of twelve bytes or fewer skip parsing and onState, but onXyz still fires with
            // the earlier values.
            if(data.length >12){
                System.arraycopy(data, 4, tempbuf, 0, 4);
                eff = ByteUtil.bytes2float(tempbuf);
                Arrays.fill(tempbuf, (byte) 0);
                System.arraycopy(data, 8, tempbuf, 0, 4);
                fz = ByteUtil.bytes2float(tempbuf);
                // In this mode, onXyz's second argument therefore carries eff rather than a Y
                // value.
                fy = eff;
                Arrays.fill(tempbuf, (byte) 0);
                // Only byte 12 is copied. The fill above leaves the rest of tempbuf zero, and only
                // tempbuf[0] is read as the status.
                System.arraycopy(data, 12, tempbuf, 0, 1);
                _err_code = tempbuf[0];
                onState(_err_code);
            }
            Log.i("test", " eff: " + eff + " fz: " + fz + " st: " + _err_code);
        }

        // Fires for every non-ack packet, even when nothing was parsed, for example a non-zero
        // mode with Z off or a short packet. In that case the callback sees earlier or initial
        // values.
        onXyz(fx, fy, fz);

    }

    @Override
    public void onAck(BB_AckData b1_ack) {

    }

    public void onXyz(float fx, float fy, float fz) {

    }

    /**
     * Receives the status byte widened to int with its sign, so values 0x80 and above arrive as
     * negative numbers.
     */
    public void onState(int error_code) {

    }

}
