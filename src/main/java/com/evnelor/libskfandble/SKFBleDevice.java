/*
 * Adds a push path for SKF value frames to BleDevice: setHandler turns it on, and receData then
 * sends each incoming frame either to the base class's job handling or, when no job waits, to the
 * handler once the frame passes its package check.
 */
package com.evnelor.libskfandble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.evnelor.libskfandble.data.BB_AckData;
import com.evnelor.libskfandble.handler.SKFSampleValueHandler;
import com.evnelor.libskfandble.util.ByteUtil;

/**
 * A BleDevice that can also take the SKF value stream: once a handler is set, frames that arrive
 * while no job waits for a reply go to it. A value frame is BB xx 19 crc + DE peak, DE RMS,
 * DE crest, HFD RMS, temperature (float LE each) + data type; an ack frame carries the state.
 */
public class SKFBleDevice extends BleDevice {
    private SKFSampleValueHandler handler;

    SKFBleDevice(Context context, BluetoothAdapter bluetoothAdapter) {
        super(context, bluetoothAdapter);
    }

    public void setHandler(SKFSampleValueHandler handler) {
        this.handler = handler;
    }

    @Override
    protected void receData(byte[] values) {
        // A waiting job (_hitJob) always gets the frame first, and so does every frame when no
        // handler is set.
        if (handler == null || _hitJob != null) {
            super.receData(values);
            return;
        }
        byte[] bs = values.clone();
        if (!ByteUtil.check_packageRight(bs)) return;
        if (bs[1] == BB_AckData.extCmd) {
            handler.onState_UI(bs[4]);
        } else if (bs.length >= 25) {
            float[] f = new float[5];
            for (int i = 0; i < 5; i++) {
                f[i] = ByteUtil.bytes2float(new byte[]{bs[4 + 4 * i], bs[5 + 4 * i], bs[6 + 4 * i], bs[7 + 4 * i]});
            }
            handler.onSKFValue(f[0], f[1], f[2], f[3], f[4], bs[24]);
        }
    }
}
