/*
 * Rebuilds one block of bulk data read from the device and returns it as floats. The hex string
 * must hold a head package starting "bba0" followed by transfer packages each starting "bba5". b2o
 * parses each valid package into _receList, with the head at index 0. checkBulkLost compares the
 * transfer indices with the head's package count. Missing indices are requested again through
 * bulkLostProcess, which blocks on _lock until the retry callbacks end the wait. convertData then
 * joins the payloads and decodes them as 4-byte floats, or as 2-byte shorts for AD data.
 */
package com.evnelor.libskfandble.handler.run;

import android.util.Log;

import com.evnelor.libskfandble.BleDevice;
import com.evnelor.libskfandble.BleJob;
import com.evnelor.libskfandble.data.B1_Retry;
import com.evnelor.libskfandble.data.BB_BulkHead;
import com.evnelor.libskfandble.data.BB_BulkTrans;
import com.evnelor.libskfandble.data.interfaces.BB;
import com.evnelor.libskfandble.exception.BleException;
import com.evnelor.libskfandble.exception.DataWrongException;
import com.evnelor.libskfandble.handler.RetryHandler;
import com.evnelor.libskfandble.util.ByteUtil;
import com.evnelor.libskfandble.util.LogWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

//Callable 的一个例子，处理一个数据分块，读取从设备读取到的数据
public class ProcessOneBlock implements Callable<float[]> {
    private String TAG = "ProcessOneBlock";
    String _hexString;
    BleDevice bleDevice;
    boolean _isAd;
    /**
     * Monitor shared by the thread running call and the retry callbacks; it guards ended.
     */
    private Object _lock = new Object();

    public ProcessOneBlock(String hexString, BleDevice bleDevice, boolean isAd) {
        this._hexString = hexString;
        this.bleDevice = bleDevice;
        _isAd = isAd;
        _receList = new ArrayList<>();
        _lostList = new ArrayList<>();
    }

    /**
     * Runs on the calling thread and may block while lost packages are requested again. A null
     * result becomes a DataWrongException; this happens when the data is shorter than the head's
     * size or when the retries did not deliver every lost package.
     */
    @Override
    public float[] call() throws Exception {
        float[] fs = processOneBulkSync();
        if (fs == null) {
            throw new DataWrongException();
        } else {
            return fs;
        }
    }

    private float[] processOneBulkSync() throws DataWrongException {

        // The head runs from the first "bba0" up to character 24 of the whole string. When the
        // string starts with it, that is 24 hex characters, which is 12 bytes. A head that fails
        // its check rejects the whole block.
        String headStr = _hexString.substring(_hexString.indexOf("bba0"), 24);//取第1项，作为bulkHead
        if (ByteUtil.check_packageRight(ByteUtil.hexString2Bytes(headStr))) {
            b2o(ByteUtil.hexString2Bytes(headStr));
        } else {
            throw new DataWrongException();
        }

        String s = _hexString.substring(_hexString.indexOf("bba5"), _hexString.length());
        // Element 0 is the text before the first marker, so the loop starts at 1 and puts the
        // marker back on each piece. A transfer that fails its check is only logged, so its index
        // later counts as lost.
        String[] _sArray = s.split("bba5");//取剩下的，作为 bulkTran
        for (int i = 1; i < _sArray.length; i++) {
            String onePackagestr = "bba5" + _sArray[i];
            if (ByteUtil.check_packageRight(ByteUtil.hexString2Bytes(onePackagestr)))
                b2o(ByteUtil.hexString2Bytes(onePackagestr));
            else
                LogWrapper.e(TAG, "====> one package check error: " + onePackagestr);
        }

        // More than 10 missing packages rejects the block. For example, bulkNum 20 with 9 received
        // leaves 11 lost, which throws. Ten or fewer lost packages are requested again.
        if (checkBulkLost()) {
            if (_lostList.size() > 10)
                throw new DataWrongException();
            return bulkLostProcess();
        }
        return convertData(_receList);

    }

    /**
     * Result shared with the retry callbacks. It is written by the callback that receives the last
     * lost package and returned after the wait.
     */
    float[] fs = null;
    /**
     * Set under _lock once the wait for the retries is over: every lost package has arrived, or
     * one retry has spent its tries.
     */
    boolean ended = false;

    /**
     * 重传丢失的数据包，并等待结果
     */
    private float[] bulkLostProcess() {
        // Cleared so that a wait ended by a failed retry returns null. If the counts differed but
        // no index is missing, for example because a package arrived twice, _lostList is empty and
        // null is returned at once.
        fs = null;
        if (_lostList.size() <= 0)
            return fs;
        for (int index : _lostList) {//bulkIndex从0开始
            // One retry job is queued for each lost index, and all of them are queued before the
            // wait begins.
            B1_Retry bbBulkRetry = new B1_Retry((short) index);
            RetryHandler retryHandler = new RetryHandler(bbBulkRetry) {
                @Override
                public void onBulkTran(BB_BulkTrans bulkTran) {
                    super.onBulkTran(bulkTran);

                    short index = ByteUtil.bytes2short(bulkTran.getBulkIndex());


                    int listIndex = index + 1;//bb_blukTran的 index 是从0开始的。而_receList的0是 blucHead,对应的bb_blukTran的index 是 -1,所以加1

                    // An insert past the end of the list throws, and the package is appended
                    // instead. With bulkNum 5 and packages 0 to 2 received (list size 4), lost 4
                    // arriving first is appended at position 4. Lost 3 then goes in at position 4,
                    // which restores index order.
                    try {
                        _receList.add(listIndex, bulkTran);
                    } catch (Exception e) {//可能出现越界的情况
                        _receList.add(bulkTran);
                    }

                    // Removes only the first matching entry; a package whose index is not in
                    // _lostList leaves the list unchanged.
                    for (int i = 0; i < _lostList.size(); i++) {
                        if (_lostList.get(i) == index) {
                            _lostList.remove(i);
                            break;
                        }
                    }

                    // Only the callback that empties _lostList converts the data. It sets fs
                    // before ended, so the waiting thread sees the result.
                    if (_lostList.size() == 0) {
                        LogWrapper.e(TAG, "丢失的数据接收完毕，可以交付任务了！");
                        fs = convertData(_receList);
                        if (_lostList.size() == 0) {

                            synchronized (_lock) {
                                try {
                                    ended = true;
                                    _lock.notifyAll();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    }

                }

                @Override
                public void onErrorUI(BleException e) {
                    // Wakes the waiting thread once this retry has spent its tries (a failed try
                    // before that is sent again). Not all lost packages have arrived, so fs is
                    // still null and call() throws.
                    super.onErrorUI(e);
                    synchronized (_lock) {
                        try {
                            ended = true;
                            _lock.notifyAll();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }

                    }
                }


            };

            // No timeouts are passed to the builder here, unlike BaseHandler.exeHandler.
            BleJob job = BleJob.builder().handler(retryHandler).build();
            bleDevice.addJob(job);
        }

        // This waits with no timeout until the callbacks above end it, even when they did so
        // before the wait began; an interrupt returns fs as it stands, with the interrupt kept.
        synchronized (_lock) {
            try {
                while (!ended) _lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
        return fs;
    }

    /**
     * Expects _receList[0] to be a BB_BulkHead and every later entry a BB_BulkTrans. It compares
     * only the count of received indices with bulkNum; if they differ, it records each index from
     * 0 to bulkNum-1 that is absent. For example, bulkNum 4 with indices 0, 1 and 3 received gives
     * _lostList [2].
     */
    private boolean checkBulkLost() {
        List<Integer> listIndex = new ArrayList<>();
        for (int i = 1; i < _receList.size(); i++) {
            listIndex.add(ByteUtil.bytes2int(((BB_BulkTrans) _receList.get(i)).getBulkIndex()));
        }
        int bulkNum = ByteUtil.bytes2int(((BB_BulkHead) _receList.get(0)).getBulkNum());
        if (listIndex.size() == bulkNum) {
            LogWrapper.e(TAG, "bulk 检查完毕，没有丢失!");
            return false;
        }
        for (int i = 0; i < bulkNum; i++) {
            if (listIndex.contains(i) == false)
                _lostList.add(i);
        }

        LogWrapper.e(TAG, "有package丢失===> 丢包总数：" + _lostList.size() + "  接收到的 listIndex.size：" + listIndex.size() + "  bulkNum:" + bulkNum + "  _receList:" + _receList.size());
        for (int i = 0; i < _lostList.size(); i++) {
            int lost = _lostList.get(i);
            // Logs only the low byte of each lost index in hex, next to its full int value.
            LogWrapper.e(TAG, "有package丢失===> 丢包的index：" + ByteUtil.bytesToHexString(new byte[]{(byte) lost}) + "      int:" + lost);
        }
        return true;
    }


    /**
     * Holds the head at index 0, then transfers in arrival order, with retried packages inserted
     * by their index; _lostList holds the indices still missing.
     */
    private List<BB> _receList;
    private ArrayList<Integer> _lostList;

    /**
     * 将接收到的数据分发，发送到对应的接收函数中
     *
     * @param _bs
     */
    protected void b2o(byte[] _bs) {
        // Packages with any other flag are ignored.
        byte flag = _bs[1];
        if (flag == BB_BulkHead.extCmd) {//0xA0 数据头
            b2o_bulkHead(_bs);
        } else if (flag == BB_BulkTrans.extCmd_2 || flag == BB_BulkTrans.extCmd_3 || flag == BB_BulkTrans.extCmd_4 || flag == BB_BulkTrans.extCmd_5) {//0xA2 ~ 0xA5 数据
            b2o_bulkTrans(_bs);
        }
    }

    /**
     * 上报数据头
     *
     * @param _bs
     */
    private void b2o_bulkHead(byte[] _bs) {
        BB_BulkHead bulkHead = new BB_BulkHead(_bs);
        _receList.add(bulkHead);
    }

    /**
     * 上报数据
     *
     * @param _bs
     */
    private void b2o_bulkTrans(byte[] _bs) {
        BB_BulkTrans bulkTran = new BB_BulkTrans(_bs);
        _receList.add(bulkTran);
    }

    /**
     * Returns null when size is negative or larger than all transfer payloads together. Otherwise
     * it copies the payloads in list order and cuts the last one at size. For example, three
     * 8-byte payloads with size 20 copy 8, 8 and then 4 bytes.
     */
    private byte[] joinBulkData(List<BB> receList, int size) {
        if (size < 0)
            return null;
        long total = 0;
        for (int i = 1; i < receList.size(); i++) {
            total += ((BB_BulkTrans) receList.get(i)).getData().length;
        }
        if (size > total)
            return null;
        byte[] b = new byte[size];
        int c = 0;
        for (int i = 1; i < receList.size() && c < size; i++) {
            byte[] data = ((BB_BulkTrans) receList.get(i)).getData();
            int n = Math.min(data.length, size - c);
            System.arraycopy(data, 0, b, c, n);
            c += n;
        }
        return b;
    }

    private float[] convertData(List<BB> receList) {
        if (_isAd == false) {
            int size = ByteUtil.bytes2int(((BB_BulkHead) receList.get(0)).getBulkSize());
            byte[] b = joinBulkData(receList, size);
            if (b == null)
                return null;
            // Each 4 bytes become one float through bytes2float. A size of 10 gives 2 floats and
            // leaves the last 2 bytes unused.
            int floatNum = size / 4;
            float[] fs = new float[floatNum];
            for (int i = 0; i < floatNum; i++) {
                byte[] oneFloat = new byte[4];
                System.arraycopy(b, i * 4, oneFloat, 0, 4);
                fs[i] = ByteUtil.bytes2float(oneFloat);

            }
            return fs;
        } else {
            int size = ByteUtil.bytes2int(((BB_BulkHead) receList.get(0)).getBulkSize());
            byte[] b = joinBulkData(receList, size);
            if (b == null)
                return null;
            // Each 2-byte pair is read as a short and widened to float. A size of 5 gives 2 values
            // and leaves the odd byte unused.
            float[] fs = new float[size / 2];
            float f = 0;
            int c = 0;
            for (int i = 0; i <= size - 2; i += 2) {
                byte[] oneShort = new byte[2];
                System.arraycopy(b, i, oneShort, 0, 2);
                f = ByteUtil.bytes2short(oneShort);
                Log.i("XX", "f:" + f);
                fs[c++] = f;
            }
            return fs;
        }
    }
}
