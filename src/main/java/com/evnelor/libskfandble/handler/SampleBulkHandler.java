/*
 * Handles hex-string replies for SPECTRUM_VALUE or WAVEFORM_VALUE sample commands. A packet whose
 * byte 1 equals the BB_AckData command is an ack; if it passes check_packageRight, it is wrapped
 * in BB_AckData and passed to onAck. Any other content is decoded as a single block by
 * ProcessOneBlock and passed to onBulk. Bad input is reported to onError as DataWrongException
 * instead of being thrown.
 */
package com.evnelor.libskfandble.handler;

import com.evnelor.libskfandble.data.B1_SampleData;
import com.evnelor.libskfandble.data.BB_AckData;
import com.evnelor.libskfandble.exception.DataWrongException;
import com.evnelor.libskfandble.handler.base.BaseHandler;
import com.evnelor.libskfandble.handler.run.ProcessOneBlock;
import com.evnelor.libskfandble.util.ByteUtil;
import com.evnelor.libskfandble.util.LogWrapper;

/**
 *  BB 数据包（Sample数据的格式包）的处理
 */
public class SampleBulkHandler extends BaseHandler {
    private String TAG = "SampleBulkHandler";

    /**
     * 构造方法
     * @param sampleData
     */
    public SampleBulkHandler(B1_SampleData sampleData) {
        super(sampleData);

        // Runs after the base constructor; any other data type raises IllegalArgumentException.
        if (sampleData.getDataType() != B1_SampleData.DataType.SPECTRUM_VALUE
                && sampleData.getDataType() != B1_SampleData.DataType.WAVEFORM_VALUE) {
            throw new IllegalArgumentException("SampleValueHandler 中的 cmd 的 dataType 必须为 SPECTRUM_VALUE 或者 WAVEFORM_VALUE！");
        }


    }

    @Override
    public void handle(String content) {
        byte[] data = ByteUtil.hexString2Bytes(content);
        // Catches empty or one-byte input before data[1] is read below.
        if (data == null || data.length < 2) {
            onError(new DataWrongException());
            return;
        }
        //判断是否为 ack
        if (BB_AckData.extCmd == data[1]) {
            //是否正确

            if (ByteUtil.check_packageRight(data)) {
                processAck(data);
            } else {

                // An ack-coded packet that fails check_packageRight is never passed to onAck.
                onError(new DataWrongException());
            }
        } else {
            /**
             * 处理 bulk
             */
            LogWrapper.e(TAG, "receive bulk:" + content);
            // The bulk path decodes the original hex string, not the converted bytes. Any
            // exception becomes DataWrongException through onError.
            try {
                float[] xValues = new ProcessOneBlock(content, getBleDevice(), false).call();
                onBulk(xValues);
            } catch (Exception e) {
                e.printStackTrace();
                onError(new DataWrongException());
                return;
            }

        }
    }

    /**
     * ack
     * @param data
     */
    private void processAck(byte[] data) {
        BB_AckData b1_ack = new BB_AckData(data);
        LogWrapper.e(TAG, "ack: " + (int) b1_ack.getState());
        onAck(b1_ack);
    }

    /**
     * Empty hooks for subclasses: one for parsed acks, one for each decoded bulk block.
     */
    public void onAck(BB_AckData b1_ack) {

    }

    public void onBulk(float[] array) {

    }

}
