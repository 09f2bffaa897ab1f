/*
 * Connects to one BLE peripheral through Android's GATT API, writes command bytes to one
 * characteristic and collects replies from notifications on another. A connect call goes through
 * connectReal to connectGatt, and GattCallBack then discovers services, picks both
 * characteristics, turns on notification and reports once to the pending SucFail on the main
 * thread. Jobs wait in JobManager's queue; its worker thread hands each to executeSync, which
 * writes the bytes and blocks until a reply or a timeout wakes it. Reply chunks pile up as hex in
 * _sb until the response timer hands the whole text to the job's handler, and release tears the
 * link down and stops the worker.
 */
package com.evnelor.libskfandble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.evnelor.libskfandble.component.TimeComp;
import com.evnelor.libskfandble.data.B1_SampleData_TmpEx;
import com.evnelor.libskfandble.easy.Recipe;
import com.evnelor.libskfandble.exception.BleDisconnException;
import com.evnelor.libskfandble.exception.BleException;
import com.evnelor.libskfandble.exception.BleOffException;
import com.evnelor.libskfandble.exception.TimeOutException;
import com.evnelor.libskfandble.handler.base.BaseHandler;
import com.evnelor.libskfandble.interfaces.Product_CB;
import com.evnelor.libskfandble.interfaces.SucFail;
import com.evnelor.libskfandble.util.BluetoothUtil;
import com.evnelor.libskfandble.util.ByteUtil;
import com.evnelor.libskfandble.util.LogWrapper;

import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 蓝牙设备：负责连接、指令排队发送与数据接收
 */
public class BleDevice implements Comparable {

    /**
     * Stays ST until a connect path sets it; executeSync picks its special cases by this value.
     */
    Product product = Product.ST;
    /**
     * Link state; the two connected values are set only in onServicesDiscovered, so isConnected is
     * false between connectGatt and a finished discovery.
     */
    int _state = STATE_DISCONN;
    /**
     * Remembered so that discovery can choose between STATE_CONN_AUTO and STATE_CONN_NORM.
     */
    boolean _autoConn = true;

    /**
     * Pending connect callback; each posted report nulls it after calling, so one connect attempt
     * gives its caller at most one result.
     */
    SucFail _connSF;
    GattCallBack _GattCallBack = new GattCallBack();
    /**
     * Posts onto the main looper, where every *_UI callback of this class is run.
     */
    Handler _mainHandler = new Handler(Looper.getMainLooper());

    protected BluetoothGatt _Gatt;
    BluetoothDevice _bluetoothDevice;

    BluetoothGattCharacteristic _writecharacteristic;
    BluetoothGattCharacteristic _readcharacteristic;
    BluetoothAdapter _bluetoothAdapter;

    String _macAddress;
    Context _context;

    /**
     * Job now on the air; receData reads it when its timer fires, and a reply, a requeue or
     * release sets it back to null.
     */
    BleJob _hitJob;
    TimeComp _timer;
    public static final int CMD_INIT = 0;
    /**
     * Set to CMD_ST_TEMP_EX by executeSync for an ST temperature command; receData then requeues
     * replies whose second byte differs, and a matching reply or release puts it back to CMD_INIT.
     */
    public static final int CMD_ST_TEMP_EX = 31;//代表ST温度指令等待状态
    public int state = CMD_INIT;
    /**
     * Reset by connectReal and raised on each timed-out resend; nothing shown reads it.
     */
    int tryCount = 0;

    JobManager _jobManager;

    private final static String TAG = BleDevice.class.getSimpleName();
    public final static String ACTION_DISCONNECTED = "com.bledevice.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_MATH_VALUE = "com.bledevice.le.ACTION_MATH_VALUE";
    public final static int STATE_DISCONN = 0;
    public final static int STATE_CONN_AUTO = 1;
    public final static int STATE_CONN_NORM = 2;

    BleDevice(Context context, BluetoothAdapter bluetoothAdapter) {
        // Keeps the application context, which lives as long as the process, since connectGatt may
        // use it long after the caller is gone.
        _context = context.getApplicationContext();
        _bluetoothAdapter = bluetoothAdapter;

        // Must exist before the first notification, because receData appends to it.
        _sb = new StringBuffer();
        _jobManager = new JobManager();
        _timer = new TimeComp();
    }

    public JobManager get_jobManager() {
        return _jobManager;
    }

    public void set_jobManager(JobManager jobManager) {
        this._jobManager = jobManager;
    }

    /**
     * Both characteristics live in one service; if discovery did not find it, getService returns
     * null and the chained call throws.
     */
    protected BluetoothGattCharacteristic GenerateWriteCharacteristic() {
        return _Gatt.getService(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7")).
                getCharacteristic(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cba"));
    }

    protected BluetoothGattCharacteristic GenerateReadCharacteristic() {
        return _Gatt.getService(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7")).
                getCharacteristic(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb8"));
    }

    public boolean isConnected() {
        return _state == STATE_CONN_NORM || _state == STATE_CONN_AUTO;
    }

    /**
     * On a link, marks the product as SKF without asking the device, then reports success.
     */
    protected void connect_SKF(final boolean autoConn, final String address, final SucFail connSF) {
        _mainHandler.post(new Runnable() {
            @Override
            public void run() {
                connectReal(autoConn, address, new SucFail() {
                    @Override
                    public void onSucceed_UI(String msg) {
                        setProduct(Product.SKF);
                        connSF.onSucceed_UI("连接成功！");
                    }

                    @Override
                    public void onFailed_UI(String info) {
                        connSF.onFailed_UI(info);
                    }
                });
            }
        });
    }

    /**
     * A link alone is not success here: a Recipe first asks the device for its product id, and
     * only that answer reports success; if the query fails, the link is released.
     */
    protected void connect_Normal(final boolean autoConn, final String address, final SucFail connSF) {
        _mainHandler.post(new Runnable() {
            @Override
            public void run() {
                connectReal(autoConn, address, new SucFail() {
                    @Override
                    public void onSucceed_UI(String msg) {
                        new Recipe(BleDevice.this).getProductId(new Product_CB() {
                            @Override
                            public void onProduct_UI(Product product) {
                                setProduct(product);
                                LogWrapper.e(TAG, "连接上的产品：" + product.name());
                                connSF.onSucceed_UI("连接成功！");
                            }

                            @Override
                            public void onFail_UI(BleException e) {
                                connSF.onFailed_UI("连接失败请重试");
                                release();
                            }
                        });
                    }

                    @Override
                    public void onFailed_UI(String info) {
                        connSF.onFailed_UI(info);
                    }
                });
            }
        });
    }

    /**
     * Reports the bare link result and leaves the product unchanged.
     */
    protected void connect_Update(final boolean autoConn, final String address, final SucFail connSF) {
        _mainHandler.post(new Runnable() {
            @Override
            public void run() {
                connectReal(autoConn, address, new SucFail() {
                    @Override
                    public void onSucceed_UI(String msg) {
                        connSF.onSucceed_UI("连接成功！");
                    }

                    @Override
                    public void onFailed_UI(String info) {
                        connSF.onFailed_UI(info);
                    }
                });
            }
        });
    }

    /**
     * Returns true once connectGatt has started; the real outcome arrives later through
     * GattCallBack and connSF. Returns false only when getRemoteDevice gives null.
     */
    protected boolean connectReal(boolean autoConn, String address, SucFail connSF) {
        tryCount = 0;
        this._connSF = connSF;
        // Closing the old Gatt first also stops the old job worker and clears the old address and
        // state.
        if (!TextUtils.isEmpty(_macAddress) && _Gatt != null) { //如果有已连接的设备先释放资源
            release();
        }
        final BluetoothDevice device = _bluetoothAdapter.getRemoteDevice(address);
        _bluetoothDevice = device;
        if (device == null) {
            LogWrapper.e(TAG, "Device not found.  Unable to connect_Normal.");
            connSF.onFailed_UI("连接失败");
            return false;
        }
        _Gatt = device.connectGatt(_context, autoConn, _GattCallBack);
        _autoConn = autoConn;
        _macAddress = address;
        return true;
    }

    protected void disConnect() {
        _state = STATE_DISCONN;
        release();
    }

    /**
     * Android calls these on a Bluetooth thread, not the main one, so every report to callers is
     * posted through _mainHandler.
     */
    public class GattCallBack extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            LogWrapper.e(TAG, "蓝牙状态---> conn_state:" + newState + " (2:onSuccess   0:onFail) op_state:" + status + "  gatt:" + gatt.getDevice().getName());
            // Any status other than GATT_SUCCESS fails and releases, whatever newState is; only a
            // clean connect goes on to discovery.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // The link is not usable yet: characteristics and the connected state come
                    // only from onServicesDiscovered.
                    if (_Gatt != null) _Gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    tellPeopleFail();
                    // A clean disconnect releases only a normal link. An auto-connect link keeps
                    // its Gatt, but counts as disconnected until its services are found again.
                    if (_state == STATE_CONN_NORM) {
                        release();
                    }
                    _state = STATE_DISCONN;
                }
            } else {
                tellPeopleFail();
                release();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // A failed discovery marks the device disconnected but keeps its Gatt open.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                _state = STATE_DISCONN;
                if (_connSF != null) {
                    _mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            _connSF.onFailed_UI(null);
                            _connSF = null;
                        }
                    });
                }
            } else {
                LogWrapper.e(TAG, "onServicesDiscovered.");
                _writecharacteristic = GenerateWriteCharacteristic();
                _readcharacteristic = GenerateReadCharacteristic();
                // Lets onCharacteristicChanged receive values of the read characteristic, which
                // feed receData.
                _Gatt.setCharacteristicNotification(_readcharacteristic, true);
                // Example: connectReal(true, …) ends here as STATE_CONN_AUTO, connectReal(false,
                // …) as STATE_CONN_NORM.
                _state = _autoConn ? STATE_CONN_AUTO : STATE_CONN_NORM;
                tellPeopleSuccess();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            LogWrapper.e(TAG, "<--- rece: " + ByteUtil.bytesToHexString(characteristic.getValue()));
            // Empty or null values are logged and dropped, so they never restart the response
            // timer.
            byte[] bs = characteristic.getValue();
            //注意蓝牙数据处理的位置 这里没人不拿就没了
            if (bs == null || bs.length == 0) {
                LogWrapper.e(TAG, "小蘑菇发过来的数据为：bs==null||bs.length==0");
                return;
            }
            receData(bs);
        }
    }

    //----------------------------------------------------M-------------------------------------------------------------
    public void addJob(BleJob job) {
        _jobManager.addJob(job);
    }

    public BleJob get_hitJob() {
        return _hitJob;
    }

    public void set_hitJob(BleJob hitJob) {
        _hitJob = hitJob;
    }

    /**
     * Runs on the worker thread, and on a timer callback when resending: marks the job as the one
     * on the air, arms the write timeout, writes the bytes, then waits until receData, a timeout
     * or release wakes the lock.
     */
    protected void executeSync(final BleJob job) {
        Log.i("test", " executeSync ");
        try {
            //1. 确定句柄
            job.handler.setBleDevice(this);
            _hitJob = job;

            job.handler.cmd.toBytes();

            // Example: an ST job whose values[1] equals B1_SampleData_TmpEx.extCmd switches
            // receData into temperature-wait mode.
            if (getProduct() == Product.ST && job.values != null && job.values.length >= 2 && job.values[1] == B1_SampleData_TmpEx.extCmd) {
                state = CMD_ST_TEMP_EX;
                Log.i("test", "executeSync set CMD_ST_TEMP_EX");
            }

            // Example: an SU100P job of 13 or more bytes with values[1] = 0xDA and values[8] = 5
            // gets no write timer and waits only for a reply or release; with values[8] = 3 the
            // timer is armed.
            if (getProduct() == Product.SU100P && job.values != null && job.values.length >= 13 && job.values[1] == (byte) 0xDA && job.values[8] >= 4) {
                //SU100P 的这条指令不启动写超时定时器
                Log.i("test", getClass().getSimpleName() + " executeSync support timeout");
            } else {
                //2. 启动应答超时定时器
                _timer.startTimeOut(new TimeComp.DoListener() {
                    @Override
                    public void doSomeThing() {
                        Log.i("test", getClass().getSimpleName() + " doSomeThing  state " + state);
                        try {
                            // In temperature-wait mode the job is resent with no limit; otherwise
                            // the limit is maxSendCount. Example with 2: the first send makes
                            // sendCount 1, a timeout resends and makes it 2, the next timeout
                            // wakes the worker and reports TimeOutException.
                            if (state == CMD_ST_TEMP_EX) {
                                executeSync(job);
                            } else {
                                if (job.sendCount < job.maxSendCount) {
                                    tryCount++;
                                    executeSync(job);
                                } else {
                                    // The worker is woken before onError, so the queue moves on
                                    // even if the handler's error path is slow.
                                    _jobManager.wakeThread_ForNextJob(); //这个任务好了 通知队列可以发啦
                                    job.handler.onError(new TimeOutException("写数据超时！"));
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }, job.timeout_write);
            }

            //3. 发送字节流
            try {
                // sendCount rises inside sendData before any check, so a failed attempt counts
                // toward maxSendCount too.
                sendData(job.values);
                //4. 阻塞线程
                _jobManager.blockThread_ForJob();
            } catch (BleException e) {
                // A refused write drops the whole link before the handler hears of the error.
                if (job.handler != null) {
                    release();
                    job.handler.onError(e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (job.handler != null) {
                release();
                job.handler.onError(new BleException("蓝牙数据发送失败"));
            }
        }

    }

    /**
     * 有错记得退出、甩锅
     */
    private synchronized void sendData(byte[] values) throws BleException {
        _hitJob.sendCount++;
        Log.i("test", getClass().getSimpleName() + " sending Data ");
        // No Gatt or write characteristic gives BleOffException; a disconnected state or a write
        // the stack refuses gives BleDisconnException.
        if (_Gatt == null || _writecharacteristic == null) {
            throw new BleOffException();
        } else if (_state == STATE_DISCONN) {
            throw new BleDisconnException();
        }

        // Clearing the buffer just before each write means _sb holds only chunks that came after
        // this send.
        _sb.delete(0, _sb.length());
        _writecharacteristic.setValue(values);
        if (!_Gatt.writeCharacteristic(_writecharacteristic)) {
            Log.i("test", getClass().getSimpleName() + " send Data " + ByteUtil.bytesToHexString(values) + " failed");
            throw new BleDisconnException();
        } else {
            LogWrapper.e(TAG, "---> send: " + ByteUtil.bytesToHexString(values));
            Log.i("test", getClass().getSimpleName() + " send Data " + ByteUtil.bytesToHexString(values) + " success");
        }
    }

    /**
     * Hex text of every chunk received since the last write.
     */
    StringBuffer _sb;//收到的数据缓存

    /**
     * Each chunk is added to _sb and arms the response timer with job.timeout_response; when the
     * listener runs it takes everything collected so far as one reply.
     */
    protected void receData(byte[] values) {
        // A chunk that comes when no job is in flight (e.g. late, after its reply was handled)
        // has no one to take it and is dropped.
        final BleJob job = _hitJob;
        if (job == null) return;
        _timer.startTimeOut(new TimeComp.DoListener() {
            @Override
            public void doSomeThing() {
                try {
                    String hexResult = _sb.toString();
                    Log.i("test", getClass().getSimpleName() + " receData " + hexResult);

                    // Read when the timer fires, not when the chunk came.
                    final BaseHandler handler = _hitJob.handler;
                    // In temperature-wait mode a reply of fewer than three bytes, or with a
                    // different second byte, is not the awaited answer: the same job goes back to
                    // the queue tail with its sendCount kept, and the worker is woken.
                    if (state == CMD_ST_TEMP_EX) {
                        byte[] bytes = ByteUtil.hexString2Bytes(hexResult);
                        //ST温度指令头
                        if (bytes != null && bytes.length > 2) {
                            if (bytes[1] != B1_SampleData_TmpEx.extCmd) {
                                Log.i("test", "-------receData temp_EX sleep state------------");
                                addJob(_hitJob);
                                _jobManager.wakeThread_ForNextJob(); //一个job处理结束
                                _hitJob = null;
                                return;
                            }
                        } else {
                            Log.i("test", "-------receData temp_EX sleep state------------");
                            addJob(_hitJob);
                            _jobManager.wakeThread_ForNextJob(); //一个job处理结束
                            _hitJob = null;
                            return;
                        }
                    }

                    // An accepted reply ends temperature-wait mode, runs the handler on
                    // RatExecutor's pool so the timer thread is not held, and frees the worker for
                    // the next job.
                    state = CMD_INIT;
                    Log.i("test", getClass().getSimpleName() + " receData change state " + state);
                    RatExecutor.getInstance().submitTask(new Runnable() {
                        @Override
                        public void run() {
                            handler.handle(hexResult);
                        }
                    });
                    // With no job on the air, later chunks are dropped at the top of receData.
                    _hitJob = null;
                    _jobManager.wakeThread_ForNextJob(); //这个任务好了 通知队列可以发啦
                } catch (Exception e) {
                }
            }
        }, job.timeout_response);
        // Appended after the timer is armed; the listener runs later, so it still sees this chunk.
        String chip = ByteUtil.bytesToHexString(values);
        _sb.append(chip);
        Log.i("test", getClass().getSimpleName() + " receData " + chip);
    }

    /**
     * Always marks the device disconnected and leaves the temperature-wait state. The rest runs
     * only when a Gatt exists, so a second call does nothing more.
     */
    public synchronized void release() {
        _state = STATE_DISCONN;
        state = CMD_INIT;
        Log.i("test", getClass().getSimpleName() + " release ");
        if (_Gatt != null) {
            try {
                BluetoothUtil.closeBluetoothGatt(_Gatt);
                _timer.cancelTimeOut();
            } catch (Exception e) {
            }
            _macAddress = null;
            // _context (the application context) is kept for a later connectReal.
            _Gatt = null;
            _bluetoothDevice = null;
            _writecharacteristic = null;
            _readcharacteristic = null;
            _hitJob = null;
            // Stops the worker and wakes it if it is waiting on a job.
            _jobManager.release();
            // Tells Rat that this device has let go of its link.
            Rat.getInstance().onDeviceRelease(this);
        }
    }

    public String get_macAddress() {
        return _macAddress;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public void refreshBle() {
        if (_Gatt != null) BluetoothUtil.refreshDeviceCache(_Gatt);
    }


    @Override
    public String toString() {
        // Name, address and identity hash; compareTo matches devices by this text.
        return (_bluetoothDevice != null ? _bluetoothDevice.getName() : "") + " " + (_macAddress == null ? "_macAddress null" : _macAddress) + " hashcode " + hashCode();
    }

    @Override
    public int compareTo(Object another) {
        // Returns 0 only when both toString texts match, otherwise -1; it never returns 1. Objects
        // of other types match only by equal hashCode.
        if (another instanceof BleDevice) {
            String toBle = ((BleDevice) another).toString();
            boolean equals = toBle.equals(toString());
            if (equals) {
                Log.i("test", getClass().getSimpleName() + " ble compareTo 0");
                return 0;
            }
            Log.i("test", getClass().getSimpleName() + " ble compareTo -1");
            return -1;
        }
        if (another.hashCode() == this.hashCode()) {
            Log.i("test", getClass().getSimpleName() + " compareTo 0");
            return 0;
        }
        Log.i("test", getClass().getSimpleName() + " compareTo -1");
        return -1;

    }

    /**
     * Empty when no device is set, otherwise whatever getName gives.
     */
    public String getDeviceName() {
        String name = "";
        if (_bluetoothDevice != null) {
            name = _bluetoothDevice.getName();
        }
        return name;
    }

    //*********************  连接相关的逻辑  *********************
    private synchronized void tellPeopleSuccess() {
        _mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (_connSF != null) {
                    _connSF.onSucceed_UI("连接成功");
                    _connSF = null;
                }
            }
        });
    }

    /**
     * Besides failing any pending connect, always broadcasts ACTION_DISCONNECTED through the
     * service kept by Rat.
     */
    private synchronized void tellPeopleFail() {
        _mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (_connSF != null) {
                    _connSF.onFailed_UI("连接失败！！");
                    _connSF = null;
                }
                Service bluetoothService = Rat.getInstance().getmBluetoothLeService();
                Intent intent = new Intent();
                intent.setAction(ACTION_DISCONNECTED);
                bluetoothService.sendBroadcast(intent);
            }
        });
    }

    /**
     * Serializes jobs: one worker thread takes jobs from _queue, and executeSync makes it wait on
     * _lock_work_finish until the job's reply, timeout or error wakes it.
     */
    public class JobManager {
        Thread worker;
        /**
         * Monitor shared by blockThread_ForJob and wakeThread_ForNextJob.
         */
        Object _lock_work_finish = new Object();
        final LinkedBlockingQueue<BleJob> _queue = new LinkedBlockingQueue<BleJob>();
        boolean shouldRun = true;

        JobManager() {
        }

        private void startWorkerManage() {
            Log.i("test", getClass().getSimpleName() + " startWorkerManage ");
            shouldRun = true;
            worker = new Thread() {
                @Override
                public void run() {
                    BleJob job = null;
                    // Checked between jobs. A released worker is interrupted out of take, and one
                    // that a newer worker has replaced leaves too.
                    while (shouldRun && worker == this) {
                        Log.i("test", getClass().getSimpleName() + " current Queue size " + _queue.size());
                        try {
                            job = _queue.take();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // After an interrupt the loop condition is checked again, so a
                            // released worker leaves here.
                            continue;
                        }
                        executeSync(job);
                    }
                }
            };
            // Runs at the highest thread priority.
            worker.setPriority(Thread.MAX_PRIORITY);
            worker.start();
        }

        public void addJob(BleJob job) {
            _queue.offer(job);
            //需要时候 启动队列
            if (worker == null || !worker.isAlive()) {
                startWorkerManage();
            }
        }

        /**
         * Drops waiting jobs only; the job on the air still finishes or times out.
         */
        public void clearJob() {
            _queue.clear();
            Log.i("test", " clearJob");
        }

        void blockThread_ForJob() {
            synchronized (_lock_work_finish) {
                try {
                    // An interrupt ends the wait early; it is only logged and the job is treated
                    // as finished.
                    _lock_work_finish.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        void wakeThread_ForNextJob() {
            synchronized (_lock_work_finish) {
                try {
                    // notifyAll wakes every thread waiting on the lock, not just the worker.
                    _lock_work_finish.notifyAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Clearing shouldRun and worker lets the worker leave its loop once it wakes; it is woken
         * from a job's wait and interrupted out of take.
         */
        void release() {
            shouldRun = false;
            if (worker != null) worker.interrupt();
            worker = null; //释放线程内存占用
            wakeThread_ForNextJob();
        }
    }
}
