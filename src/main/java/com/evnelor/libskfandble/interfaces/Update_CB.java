/*
 * Reports success, progress as package number out of a total, or failure text; not a Fail subtype.
 */
package com.evnelor.libskfandble.interfaces;

public interface Update_CB {
    void onSuccess();
    void onProgress(int packageNum, int totalNum);
    void onFail(String error);
}
