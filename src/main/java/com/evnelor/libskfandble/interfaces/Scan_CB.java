/*
 * Receives one BluetoothDevice per call and, unlike the Fail-based callbacks, has no error method.
 */
package com.evnelor.libskfandble.interfaces;

import android.bluetooth.BluetoothDevice;

public interface Scan_CB {
    void onLeScan(BluetoothDevice device);
}
