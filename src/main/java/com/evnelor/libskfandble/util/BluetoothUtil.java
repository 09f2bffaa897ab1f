/*
 * Two helpers over a BluetoothGatt: closeBluetoothGatt ends a link and releases its client, with
 * each step tried on its own, and refreshDeviceCache calls the hidden refresh method by
 * reflection.
 */
package com.evnelor.libskfandble.util;

import android.bluetooth.BluetoothGatt;

import java.lang.reflect.Method;

public class BluetoothUtil {
    /**
     * Disconnects and closes the link; failures are swallowed.
     */
    public static void closeBluetoothGatt(BluetoothGatt gatt) {
        if (gatt == null) return;
        try {
            gatt.disconnect();
        } catch (Exception e) {
        }
        try {
            // Tried even when disconnect threw, so the client is still released.
            gatt.close();
        } catch (Exception e) {
        }
    }

    /**
     * Clears the stack's cache of the device's services (hidden BluetoothGatt.refresh), so a new
     * name is read again; false when the call isn't available.
     */
    public static boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            return (Boolean) refresh.invoke(gatt);
        } catch (Exception e) {
            return false;
        }
    }
}
