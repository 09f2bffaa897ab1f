// Part of the sensor stand-in (see StandInSensor): Robolectric's BluetoothDevice shadow; a stand-in
// device shows its current name and takes a GATT link: its service is offered and the link comes
// up once connectGatt has returned.
package com.evnelor.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import static org.robolectric.shadow.api.Shadow.extract;

@Implements(BluetoothDevice.class)
public class ShadowSensorDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice real;

    @Implementation
    @Override
    protected String getName() {
        StandInSensor s = StandInSensor.find(real.getAddress());
        return s != null ? s.name : super.getName();
    }

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        final BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
        StandInSensor s = StandInSensor.find(real.getAddress());
        if (s != null && !s.poweredDown) {
            final ShadowBluetoothGatt sg = extract(gatt);
            sg.addDiscoverableService(StandInSensor.service());
            // The connection callback is posted to the main looper, so it comes after connectGatt
            // returns; on a device it comes from a Bluetooth binder thread.
            new Handler(Looper.getMainLooper()).post(() -> sg.notifyConnection(real.getAddress()));
        }
        return gatt;
    }
}
