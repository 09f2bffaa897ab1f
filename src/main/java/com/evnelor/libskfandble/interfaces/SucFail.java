/*
 * Success and failure callbacks, each with a plain string, independent of Fail and BleException.
 */
package com.evnelor.libskfandble.interfaces;

public interface SucFail {
    void onSucceed_UI(String value);
    void onFailed_UI(String error);
}
