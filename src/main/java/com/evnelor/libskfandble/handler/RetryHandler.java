/*
 * After the base handleChecked, wraps each reply to a B1_Retry request in a BB_BulkTrans and
 * passes it to onBulkTran.
 */
package com.evnelor.libskfandble.handler;

import com.evnelor.libskfandble.data.B1_Retry;
import com.evnelor.libskfandble.data.BB_BulkTrans;
import com.evnelor.libskfandble.handler.base.BaseCheckHandler;

/**
 * 请求bulk ack
 */
public class RetryHandler extends BaseCheckHandler {
    public RetryHandler(B1_Retry b1_retry) {
        super(b1_retry);
    }

    @Override
    public void handleChecked(byte[] data) {
       super.handleChecked(data);

        BB_BulkTrans bulkTrans = new BB_BulkTrans(data);
        onBulkTran(bulkTrans);
    }

    /**
     * Empty hook for subclasses.
     */
    public void onBulkTran(BB_BulkTrans bulkTrans) {

    }

}
