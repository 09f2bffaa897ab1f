/*
 * Carries one command through an exchange with a BleDevice: it holds the command, write and
 * response timeouts, the device and a try counter. Subclasses supply handle. When they report a
 * failure through onError, the handler queues itself again as a new BleJob on the device until its
 * tries are spent, then delivers the error on the main thread through onErrorUI. setBleDevice must
 * be called before any retry can be queued.
 */
package com.evnelor.libskfandble.handler.base;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evnelor.libskfandble.BleJob;
import com.evnelor.libskfandble.data.interfaces.B1;
import com.evnelor.libskfandble.exception.BleException;
import com.evnelor.libskfandble.util.LogWrapper;

//该类负责一个完整的过程
public abstract class BaseHandler<T extends B1> {
    private String TAG = "BaseHandler";


    private com.evnelor.libskfandble.BleDevice bleDevice;

    public int timeout_write = 2500;
    public int timeout_response = 200;
    Handler _mainHandler = new Handler(Looper.getMainLooper());
    /**
     * With _tryMax at 2, the first and second onError calls queue the handler again and the third
     * reports the error. _tryCount is never reset, so every later call also reports.
     */
    int _tryMax = 2;
    int _tryCount = 0;
    public T cmd;

    public BaseHandler(T cmd) {
        if (cmd == null)
            throw new NullPointerException("cmd must not be null");
        this.cmd = cmd;
    }

    public void timeoutWrite(int timeoutWrite) {
        this.timeout_write = timeoutWrite;
    }

    public void timeout_response(int timeoutResponse) {
        this.timeout_response = timeoutResponse;
    }

    public abstract void handle(String hexString);

    public void onError(final BleException e) {
        _tryCount++;
        Log.i("test", this.getClass().getSimpleName() + " onError _tryCount:" + _tryCount);
        if (_tryCount <= _tryMax) {
            Log.e("--->", "try:" + _tryCount);
            exeHandler(this);
        } else {
            String errorMsg = "";
            if (e != null)
                errorMsg = e.getMessage();
            LogWrapper.e(TAG, "error: " + errorMsg);
            // Posting to the main looper makes onErrorUI overrides run on the UI thread, not on
            // the thread that reported the failure.
            _mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onErrorUI(e);
                }
            });
        }
    }

    public void onErrorUI(BleException e) {

    }

    public com.evnelor.libskfandble.BleDevice getBleDevice() {
        return bleDevice;
    }

    public void setBleDevice(com.evnelor.libskfandble.BleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    protected void exeHandler(BaseHandler _handler) {
        // Reads the handler's timeouts when the job is built, so a timeout changed between tries
        // applies to the next try.
        BleJob job = BleJob.builder().handler(_handler).timeoutWrite(_handler.timeout_write).timeout_response(_handler.timeout_response).build();
        bleDevice.addJob(job);
    }

}
