/*
 * Routes checked IAP replies by byte 1 after the base handleChecked has run. The reply is matched
 * against the IAP-info command, the BB_IapAck code or the BB_IapTransAck code, parsed into the
 * matching object, and passed to onInfo, onAck or onTransAck. Those methods are empty hooks for
 * subclasses.
 */
package com.evnelor.libskfandble.handler;

import com.evnelor.libskfandble.data.iap.BB_IapAck;
import com.evnelor.libskfandble.data.iap.BB_IapInfo_Ack;
import com.evnelor.libskfandble.data.iap.BB_IapTransAck;
import com.evnelor.libskfandble.data.interfaces.B1;
import com.evnelor.libskfandble.ex.BleProtocol;
import com.evnelor.libskfandble.handler.base.BaseCheckHandler;

/**
 * iap 返回的结果
 */
public class IapHandler extends BaseCheckHandler {
    public IapHandler(B1 cmd) {
        super(cmd);
    }

    @Override
    public void handleChecked(byte[] data) {
        super.handleChecked(data);

        parseAndDispatch(data);
    }

    /**
     * 转换为 iap 的数据 并且回调
     * @param data
     */
    private void parseAndDispatch(byte[] data) {
        // Byte 1 selects the reply type; a value that matches none of the three branches produces
        // no callback at all.
        byte extCmd = data[1];

        if (extCmd == BleProtocol.CMD_IAP_INFO) { //转换为info
            BB_IapInfo_Ack info_ack = new BB_IapInfo_Ack();
            info_ack.bytes2Obj(data);
            onInfo(info_ack);

        } else if (extCmd == BB_IapAck.extCmd) { //转换ack
            BB_IapAck iapAck = new BB_IapAck();
            iapAck.bytes2Obj(data);
            onAck(iapAck);

        } else if (extCmd == BB_IapTransAck.extCmd) { //转换trans
            BB_IapTransAck transAck = new BB_IapTransAck();
            transAck.bytes2Obj(data);
            onTransAck(transAck);
        }
    }

    /**
     * Empty hooks that subclasses override to receive each parsed reply.
     */
    public void onInfo(BB_IapInfo_Ack ack) {

    }

    public void onAck(BB_IapAck ack) {

    }

    public void onTransAck(BB_IapTransAck ack) {

    }

}
