/*
 * Callback delivering a version string together with an integer code, plus failure reporting.
 */
package com.evnelor.libskfandble.interfaces;

public interface CodeV_CB extends Fail{
    void onVersionCode_UI(String version, int code);
}
