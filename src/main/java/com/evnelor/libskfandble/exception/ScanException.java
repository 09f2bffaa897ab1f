/*
 * Checked scan failure that can carry the OB_Ble involved; the String constructor leaves that
 * field null. It does not extend BleException.
 */
package com.evnelor.libskfandble.exception;

import com.evnelor.libskfandble.ob.OB_Ble;

public class ScanException extends Exception {
    OB_Ble ob_ble;
    public ScanException(OB_Ble ob_ble) {
        this.ob_ble = ob_ble;
    }

    public ScanException(String s) {
        super(s);
    }

    public OB_Ble getOb_ble() {
        return ob_ble;
    }
}
