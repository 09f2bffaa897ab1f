// Part of the sensor stand-in (see StandInSensor): Robolectric's BluetoothAdapter shadow, on by
// default, whose LE scan finds the stand-in devices.
package com.evnelor.standin;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ShadowSensorAdapter extends ShadowBluetoothAdapter {
    @RealObject
    private BluetoothAdapter real;

    public ShadowSensorAdapter() {
        setEnabled(true);
    }

    @Implementation
    @Override
    protected boolean startLeScan(final BluetoothAdapter.LeScanCallback callback) {
        boolean started = super.startLeScan(callback);
        Handler main = new Handler(Looper.getMainLooper());
        for (final StandInSensor s : StandInSensor.all()) {
            main.post(() -> {
                // Reported once each, with RSSI fixed at -60 and no scan record bytes, unlike a
                // real scan's advertising data.
                if (getLeScanCallbacks().contains(callback)) callback.onLeScan(real.getRemoteDevice(s.mac), -60, new byte[0]);
            });
        }
        return started;
    }
}
