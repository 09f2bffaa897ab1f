// Part of the sensor stand-in (see StandInSensor): Robolectric's BluetoothGatt shadow; each frame
// written to a stand-in device goes to it, which answers through onCharacteristicChanged.
package com.evnelor.standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowSensorGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt real;

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        // Replies reach onCharacteristicChanged here without the configuration-descriptor write a
        // real device needs before it notifies.
        allowCharacteristicNotification(characteristic);
        return super.setCharacteristicNotification(characteristic, enable);
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean written = super.writeCharacteristic(characteristic);
        StandInSensor s = StandInSensor.find(real.getDevice().getAddress());
        if (written && s != null && isConnected()) s.onWrite(real, getGattCallback(), characteristic.getValue());
        return written;
    }
}
