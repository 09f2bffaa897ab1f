/*
 * Parses checked replies to AD-type sample commands after the base handleChecked has run. Starting
 * at byte 4, it reads one 4-byte float per enabled axis, in X, Y, Z order, and passes the three
 * values to onXYZ. An axis that is not enabled is reported as Float.MAX_VALUE.
 */
package com.evnelor.libskfandble.handler;

import com.evnelor.libskfandble.data.B1_SampleData;
import com.evnelor.libskfandble.handler.base.BaseCheckHandler;
import com.evnelor.libskfandble.util.ByteUtil;
import com.evnelor.libskfandble.util.LogWrapper;

/**
 * AD 按照模式做一个数据处理 解析出来
 */
public class ADModulusHandler extends BaseCheckHandler {
    private String TAG = "ADModulusHandler";

    public ADModulusHandler(B1_SampleData b1_sampleData) {
        super(b1_sampleData);

        // Runs after the base constructor; any data type other than AD raises
        // IllegalArgumentException.
        if (b1_sampleData.getDataType() != B1_SampleData.DataType.AD) {
            throw new IllegalArgumentException("ADModulusHandler: 采集类型DataType 必须为 AD");
        }
    }

    @Override
    public void handleChecked(byte[] data) {
       super.handleChecked(data);

       processData(data);
    }

    /**
     * 处理 数据
     * @param data
     */
    private void processData(byte[] data) {

        // Cast back to the sample command so the axis flags can be read.
        B1_SampleData adCmd = (B1_SampleData)cmd;

        // Float.MAX_VALUE marks an axis that was not sampled.
        float x = Float.MAX_VALUE;
        float y = Float.MAX_VALUE;
        float z = Float.MAX_VALUE;

        // Offsets pack together with no gaps. With X and Z enabled, X comes from bytes 4–7 and Z
        // from bytes 8–11. A packet shorter than the offsets need makes arraycopy throw.
        int s = 4; //下一个元素的索引位置

        // Reused for each axis; every copy overwrites all four bytes.
        byte[] temp = new byte[4];

        //x
        if (adCmd.isX) {
            System.arraycopy(data, s, temp, 0, 4);
            s += 4;
            x = ByteUtil.bytes2float(temp);
        }
        //y
        if (adCmd.isY) {
            System.arraycopy(data, s, temp, 0, 4);
            s += 4;
            y = ByteUtil.bytes2float(temp);
        }
        //z
        if (adCmd.isZ) {
            System.arraycopy(data, s, temp, 0, 4);
            z = ByteUtil.bytes2float(temp);
        }

        onXYZ(x, y, z);
    }




    /**
     * 接收到 数据
     * @param x
     * @param y
     * @param z
     */
    public void onXYZ(float x, float y, float z) {
        LogWrapper.e(TAG, "--->z:" + x + "--->y:" + y + " --->z:" + z);
    }

}
