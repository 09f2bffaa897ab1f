/*
 * Describes one command for the BLE queue: the Builder gathers a handler and two timeouts, build
 * rejects a null handler, and the constructor takes the command bytes once and pushes the timeouts
 * onto the handler.
 */
package com.evnelor.libskfandble;

import com.evnelor.libskfandble.handler.base.BaseHandler;

public class BleJob {

    BaseHandler handler;
    int timeout_write, timeout_response;
    byte[] values;
    public int sendCount = 0;//发送次数
    /**
     * A value of 2 allows one resend after a write timeout.
     */
    public int maxSendCount = 2;//最大发送次数

    public static final class Builder {
        BaseHandler handler;
        /**
         * Defaults: 2500 for the write wait, 200 for the quiet gap that ends a reply.
         */
        int timeout_write = 2500, timeout_response = 200;

        public Builder handler(BaseHandler val) {
            handler = val;
            return this;
        }

        public Builder timeoutWrite(int val) {
            timeout_write = val;
            return this;
        }

        public Builder timeout_response(int val) {
            timeout_response = val;
            return this;
        }

        public BleJob build() {
            if (handler == null) {
                throw new NullPointerException("handler must not be null!");
            }
            return new BleJob(this);
        }
    }

    BleJob(Builder builder) {
        // The bytes are taken once here; later changes to the command do not alter this job.
        values = builder.handler.cmd.toBytes();
        handler = builder.handler;
        timeout_write = builder.timeout_write;
        timeout_response = builder.timeout_response;
        // Kept on the handler, so a retry that it queues waits as long.
        handler.timeoutWrite(timeout_write);
        handler.timeout_response(timeout_response);
    }

    public static Builder builder() {
        return new Builder();
    }
}
