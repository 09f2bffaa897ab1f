/*
 * Single failure callback carrying a BleException, extended by the value callbacks here, directly
 * or through Tmp_CB.
 */
package com.evnelor.libskfandble.interfaces;

import com.evnelor.libskfandble.exception.BleException;

public interface Fail {
    void onFail_UI(BleException e);
}
