/*
 * Turns each incoming hex string into bytes and checks it with ByteUtil.check_packageRight before
 * anything else reads it. A valid package whose byte 1 matches BB_AckData.extCmd is wrapped and
 * passed to onAck, and any other valid package goes to handleChecked. A package that fails the
 * check goes to onError. Subclasses override the two empty hooks.
 */
package com.evnelor.libskfandble.handler.base;

import android.util.Log;

import com.evnelor.libskfandble.data.BB_AckData;
import com.evnelor.libskfandble.data.interfaces.B1;
import com.evnelor.libskfandble.exception.DataWrongException;
import com.evnelor.libskfandble.util.ByteUtil;
import com.evnelor.libskfandble.util.LogWrapper;

//收到的数据先校验，再分发
public class BaseCheckHandler extends BaseHandler {
    private String TAG = "BaseCheckHandler";
    public BaseCheckHandler(B1 cmd) {
        super(cmd);
    }

    @Override
    public void handle(String hexString) {
        byte[] _bs = ByteUtil.hexString2Bytes(hexString);
        Log.i("test", this.getClass().getSimpleName() + " handliing " + hexString);
        if (ByteUtil.check_packageRight(_bs)) {
            // Byte 1 is only read after the package check passes.
            if (_bs[1] == BB_AckData.extCmd) {//0xAF 应答包
                onAck(new BB_AckData(_bs));

            } else {
                handleChecked(_bs);
            }
            Log.i("test", this.getClass().getSimpleName() + " handle " + hexString + " success ");
        } else {
            LogWrapper.e(TAG, "data wrong:" + hexString);
            Log.i("test", this.getClass().getSimpleName() + " handle " + hexString + " failed ");
            // A failed check counts as one try in BaseHandler.onError, so this same handler is
            // queued again until its tries are spent.
            onError(new DataWrongException());
        }
    }

    public void onAck(BB_AckData data) {
    }


    public void handleChecked(byte[] bs) {
    }
}
