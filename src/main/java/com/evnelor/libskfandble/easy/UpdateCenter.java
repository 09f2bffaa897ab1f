/*
 * Runs a device update over BLE. It reads an update file, checks a CRC32 stored in its first four
 * bytes, splits the code after byte 44 into numbered packets, and walks the device through info,
 * switch, start, packet transfer and stop commands. Each command goes through Recipe.exeHandler
 * with an anonymous handler whose ack callback starts the next step, so control moves along a
 * chain of callbacks rather than a loop. go() resets the shared state before each run: the packet
 * queue, the failure counter, the progress counters, and the size, CRC and version bytes taken
 * from the file. setFlag_stop can end the packet chain early.
 */
package com.evnelor.libskfandble.easy;

import android.content.Context;

import com.evnelor.libskfandble.data.BB_AckData;
import com.evnelor.libskfandble.data.iap.B1_IapGetAck;
import com.evnelor.libskfandble.data.iap.B1_IapInfo;
import com.evnelor.libskfandble.data.iap.B1_IapRestart;
import com.evnelor.libskfandble.data.iap.B1_IapStart;
import com.evnelor.libskfandble.data.iap.B1_IapStop;
import com.evnelor.libskfandble.data.iap.B1_IapSwitch;
import com.evnelor.libskfandble.data.iap.B1_IapTrans;
import com.evnelor.libskfandble.data.iap.BB_IapAck;
import com.evnelor.libskfandble.data.iap.BB_IapInfo_Ack;
import com.evnelor.libskfandble.data.iap.BB_IapTransAck;
import com.evnelor.libskfandble.exception.BleException;
import com.evnelor.libskfandble.handler.IapHandler;
import com.evnelor.libskfandble.handler.base.BaseCheckHandler;
import com.evnelor.libskfandble.interfaces.Battery_CB;
import com.evnelor.libskfandble.interfaces.Update_CB;
import com.evnelor.libskfandble.util.ByteUtil;
import com.evnelor.libskfandble.util.LogWrapper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.zip.CRC32;

public class UpdateCenter {

    public static final String TAG = "UpdateCenter";

    /**
     * Timeout passed to exeHandler for the start, stop, restart and per-packet commands; the info
     * and switch commands use exeHandler's default.
     */
    public static final int TIME_OUT = 5000; // 超时时间

    private Context mContext;
    private Recipe _recipe;

    Update_CB _cb;

    /**
     * Read only in sendCmd before the next packet is queued out; go() clears it, so each run
     * starts unstopped.
     */
    private boolean flag_stop= false;
    /******************* 缓存队列 *********************/
    private Queue<B1_IapTrans> mList = new LinkedList<>();


    /******************* 报文分析变量 *********************/
    private byte[] mTrueDataBytes;// 升级的纯码数据
    private boolean flag_last = false; // 是否有最后一包标记，用于一个byte[] max---255的时候最后一包装不满的情况
    // 移动当前position
    private int mCurrentPosition;
    /**
     * Payload bytes per transfer packet; this value is also sent to the device in the start
     * command, so both sides agree on packet boundaries.
     */
    private int mPackSize = 116;// 默认是116个字节，每个包的大小
    /**
     * Number of full packets, i.e. payload length divided by mPackSize.
     */
    private int mCycle; // 最大循环次数
    private int mMod;// 如果有值--- 如mLen % mPackSize > 0---则循环内要 + 1
    /**
     * Counts resends across the whole transfer and is never reset by a success, so six resends in
     * total are allowed before the update fails.
     */
    private int mCountFail = 0;// 升级失败累计次数，超过5次则直接return本次升级失败
    /**
     * Zero-based index of the last packet, sent in the start command.
     */
    private int mIndexMax;
    /**
     * Payload length in bytes, written to the device by the stop command.
     */
    private int mCodeSize;
    /**
     * Bytes 4–7 of the update file, passed unchanged to the stop command; bytes 8–11 fill mCodeVer
     * the same way.
     */
    byte[] mCodeCrc = new byte[4];
    byte[] mCodeVer = new byte[4];//码版本

    //进度相关
    int _all = 0;//总进度
    int _sucCount = 0;//成功次数

    /**
     * Keeps only the application context; every BLE command goes through the given Recipe.
     */
    public UpdateCenter(Context context,Recipe recipe) {
        mContext = context.getApplicationContext();
        _recipe = recipe;
    }

    /**
     * Resets every per-run field so the same instance can run another update; a run that ended
     * with an exception or a stop leaves stale queue and counters otherwise.
     */
    public void go(String path, Update_CB cb) {
        flag_stop = false;
        mList = new LinkedList<>();
        flag_last = false;
        mCountFail = 0;
        mCurrentPosition = 0;
        mPackSize = 116;// 默认是116个字节，每个包的大小
        mCycle = 0;// 最大循环次数
        mMod = 0;// 如果有值--- 如mLen % mPackSize > 0---则循环内要 + 1
        mCodeSize = 0;
        mIndexMax = 0;
        _all = 0;
        _sucCount = 0;
        _cb = cb;
        //先验证纯码文件有效性
        try {
            // step0 returns false only on a CRC mismatch. A failed read leaves its array null, and
            // a file shorter than 44 bytes gives a negative array size; both throw and are
            // reported by the catch below as a missing file.
            if (step0_verifyFile(new File(path))) {
                //如果支持升级，则court顺利进行----判断目前是不是mcup状态
                step1_canUpdate();
            } else {
                _cb.onFail("升级失败：文件校验失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            _cb.onFail("升级失败：文件未找到");
        }

    }

    /***
     * 1.文件校验，通过 ---》进入第2
     *
     * @param file
     * 1.校验
     * 2.截取码的版本，用于在stop命令的时候写码版本
     */
    private boolean step0_verifyFile(File file) {
        byte[] data = null;
        /***
         * 读取升级文件
         */
        try {
            // 读文件，这里其实算是一个复制过程，把硬盘中的文件复制进内存
            RandomAccessFile memoryFile = new RandomAccessFile(file, "r");
            //获取这个文件交互的通道
            FileChannel channel = memoryFile.getChannel();
            // 获取这个读内存的一个缓冲区，把硬中的文件数据复制进去
            MappedByteBuffer buff = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
            // Copies the whole file into memory; the int cast assumes the file is under 2 GB.
            data = new byte[(int) channel.size()];
            buff.get(data, 0, data.length);
            channel.close();
            memoryFile.close();
        } catch (IOException e) {
            LogWrapper.e(TAG, e.getMessage());
        }


    	/*
         * 截取数据包含的 CRC ：头4个字节
    	 */
        byte[] crcByte = {data[0], data[1], data[2], data[3]};

    	/*
         * 截取待计算的 CRC ：除4字节的后面
    	 */
        byte[] originByte = new byte[data.length - 4];
        // The CRC covers everything after the first four bytes, including the header bytes 4–43,
        // not just the payload.
        System.arraycopy(data, 4, originByte, 0, data.length - 4);

        CRC32 crc32 = new CRC32();
        crc32.update(originByte);
        // CRC32 yields an unsigned 32-bit value in a long; the cast keeps its low 32 bits so
        // int2bytes can produce the four bytes compared with the stored ones.
        int crc = (int) crc32.getValue();
        byte[] verByte = ByteUtil.int2bytes(crc);

        // The fields below are filled even when this is false, but go() stops before using them.
        boolean result = Arrays.equals(crcByte, verByte);
        LogWrapper.e(TAG, " 校验结果:" + result);

        //截取升级码的版本
        System.arraycopy(data, 8, mCodeVer, 0, 4);
        //得到 纯码数据
        mTrueDataBytes = new byte[data.length - 44];
        // The payload starts at byte 44. Bytes 12–43 are not read by this class.
        System.arraycopy(data, 44, mTrueDataBytes, 0, data.length - 44);

        //stop命令需要的CRC
        System.arraycopy(data, 4, mCodeCrc, 0, 4);
        return result;
    }

    /**
     * 2.判断手环系统是否是升级状态
     * IAP_FLAG_MCUP: 升级状态--->直接step2开始
     * IAP_FLAG_RUNCODE:应用状态--->step1-2
     */

    private void step1_canUpdate() {
        // Asks the device for its IAP flag. Only IAP_FLAG_RUNCODE triggers the switch step; any
        // other flag goes straight to the start command.
        IapHandler handler = new IapHandler(new B1_IapInfo()) {
            @Override
            public void onInfo(BB_IapInfo_Ack info) {
                super.onInfo(info);
                String iapFlag = ByteUtil.bytesToHexString(info.getIapflag());
                LogWrapper.e(TAG, "IAP_FLAG_RUNCODE --->" + iapFlag);
                if (iapFlag.equals(BB_IapInfo_Ack.IAP_FLAG_RUNCODE)) {
                    //进入切换流程
                    step1_2_switch();
                } else {
                    //直接进入step2
                    step2_sendStart();
                }
            }

            @Override
            public void onErrorUI(BleException exception) {
                super.onErrorUI(exception);
                _cb.onFail("升级失败");
            }
        };
        _recipe.exeHandler(handler);
        LogWrapper.e(TAG, "1  step1_canUpdate...........");
    }

    /**
     * 1-2 发送切换命令
     */

    private void step1_2_switch() {
        B1_IapSwitch bis = new B1_IapSwitch();

        // After the switch is acknowledged, the device's flag is read again to confirm the switch
        // took effect.
        BaseCheckHandler func = new BaseCheckHandler(bis) {
            @Override
            public void onAck(BB_AckData ack) {
                super.onAck(ack);

                try {
                    // Blocks the callback thread for two seconds before the follow-up info query,
                    // giving the device time to change state.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (ack.getState() == 0) {
                    // 2.以上是切换命令，立马再发送获取手环升级状态，检查是否切换成功
                    getIapInfo();
                } else {
                    // 手环不支持升级
                    LogWrapper.e(TAG, "升级失败:step4_sendStop");
                    _cb.onFail("升级失败");
                }

            }

            @Override
            public void onErrorUI(BleException exception) {
                super.onErrorUI(exception);
                _cb.onFail("升级失败");
            }
        };
        _recipe.exeHandler(func);
        LogWrapper.e(TAG, "2   step1_2_switch...........");

    }

    private void getIapInfo() {
        IapHandler func2 = new IapHandler(new B1_IapInfo()) {
            @Override
            public void onInfo(BB_IapInfo_Ack info) {
                super.onInfo(info);
                String iapFlag = ByteUtil.bytesToHexString(info.getIapflag());
                //判断是否是应用状态
                if (iapFlag.equals(BB_IapInfo_Ack.IAP_FLAG_RUNCODE)) {
                    // todo 提示用户 重启小蘑菇
                    LogWrapper.e(TAG, "提示用户 重启小蘑菇");
                    _cb.onFail("升级失败");
                } else if (iapFlag.equals(BB_IapInfo_Ack.IAP_FLAG_UPCODE)) {
                    //直接进入step2
                    step2_sendStart();
                }

            }

            @Override
            public void onErrorUI(BleException exception) {
                super.onErrorUI(exception);
                _cb.onFail("升级失败");
            }
        };
        _recipe.exeHandler(func2);
        LogWrapper.e(TAG, "3   AsyncIapHandler(获取iap info)");

    }

    /**
     * 第2步开始升级，发送开始命令so，直接在onACK中划分升级报文
     */
    private void step2_sendStart() {
        /**
         * 请求发送升级消息
         */
        analysisData();
        // analysisData must run first because it fills mPackSize and mIndexMax used here. For a
        // 300-byte payload it queues packets 0 and 1 of 116 bytes and packet 2 of 68 bytes, so
        // mIndexMax is 2 and _all is 3.
        BaseCheckHandler handler = new BaseCheckHandler(new B1_IapStart(ByteUtil.short2bytes((short) mPackSize), ByteUtil.short2bytes((short) mIndexMax))) {
            @Override
            public void onAck(BB_AckData ack) {
                super.onAck(ack);

                try {
                    // Waits two seconds after a successful start before the first packet is sent.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (ack.getState() == 0) {
                    // 3.已成功发送start指令，发送介入数据
                    step3_iapTrans();
                } else {
                    // 手环不支持升级
                    LogWrapper.e(TAG, "升级失败");
                    _cb.onFail("升级失败");
                }

            }

            @Override
            public void onErrorUI(BleException exception) {
                super.onErrorUI(exception);
                _cb.onFail("升级失败");
            }
        };
        _recipe.exeHandler(handler, TIME_OUT);
    }

    /**
     * 3.A.进入发送数据阶段，取出mList.top数据发送
     */
    private void step3_iapTrans() {
        // Peeks rather than polls: a packet leaves the queue only after the device acknowledges
        // it, so a resend reuses the same head element.
        B1_IapTrans element = mList.peek();
        sendCmd(element);
    }

    /**
     * 4.发送停止命令，写入码大小、CRC和码版本
     */
    private void step4_sendStop(byte[] codeSize, byte[] codeCrc, byte[] codeVer) {
        // Sends the payload size, the CRC bytes copied from the file header and the version bytes;
        // only this ack reports success to _cb.
        B1_IapStop cmd = new B1_IapStop(codeSize, codeCrc, codeVer);
        BaseCheckHandler func = new BaseCheckHandler(cmd) {
            @Override
            public void onAck(BB_AckData ack) {
                super.onAck(ack);
                if (ack.getState() == 0) {
                    //升级成功
                    _cb.onSuccess();
                    LogWrapper.e(TAG, "stop--->IAP 成功！");
                } else {
                    LogWrapper.e(TAG, "升级失败:step4_sendStop");
                    _cb.onFail("升级失败");
                }
            }

            @Override
            public void onErrorUI(BleException exception) {
                super.onErrorUI(exception);
                LogWrapper.e(TAG, "升级失败:step4_sendStop");
                _cb.onFail("升级失败");
            }
        };
        _recipe.exeHandler(func, TIME_OUT);
    }

    /**
     * 5.发送重启命令
     */
    private void step5_sendRestart() {
        // Sends a restart and only logs the outcome; neither path calls _cb.
        IapHandler func = new IapHandler(new B1_IapRestart()) {
            @Override
            public void onAck(BB_IapAck ack) {
                super.onAck(ack);
                if (ack.getState() == 0) {
                    LogWrapper.e(TAG, "restart--->IAP 成功！");
                } else {
                    LogWrapper.e(TAG, "restart--->IAP 失败！");
                }
            }

            @Override
            public void onError(BleException exception) {
                super.onError(exception);
                LogWrapper.e(TAG, "restart 失败！");
            }
        };
        _recipe.exeHandler(func, TIME_OUT);
    }

    /**
     * 3.B.查询当前数据包的ACK，成功则发送下一包，否则重发
     * 采取队列形式，每成功一次删除一个元素
     */

    private void sendCmdGetACK(final B1_IapTrans element) {

        try {
            // Pauses 100 ms before asking the device for the ack of the given packet.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        IapHandler handler = new IapHandler(new B1_IapGetAck()) {
            @Override
            public void onTransAck(BB_IapTransAck ack) {
                super.onTransAck(ack);
                byte[] state = ack.getState();
                byte[] pkgIndex_cur = ack.getPkgIndex();
                byte[] pkgIndex_pre = element.getPkgIndex();
                // Uses the same success test as sendCmd but does not update progress or check
                // flag_stop.
                if (Arrays.equals(state, new byte[]{0, 0}) && Arrays.equals(pkgIndex_cur, pkgIndex_pre)) {
                    /**
                     * 查收成功，堆栈pop出一个元素，继续下一个
                     */
                    mList.poll();
                    if (mList.size() > 0) {
                        //发送新元素
                        B1_IapTrans newElement = mList.peek();
                        sendCmd(newElement);
                    } else {
                        //发送结束命令Stop
                        gameOver();
                    }
                } else {
                    error_SendFail(element);
                }
            }

            @Override
            public void onError(BleException exception) {
                super.onError(exception);
                LogWrapper.e(TAG, "升级失败:step4_sendStop");
                _cb.onFail("升级失败");
            }
        };
        _recipe.exeHandler(handler, TIME_OUT);


    }

    private void sendCmd(final B1_IapTrans cmdd) {
        IapHandler handler = new IapHandler(cmdd) {
            @Override
            public void onTransAck(BB_IapTransAck ack) {
                super.onTransAck(ack);
                byte[] state = ack.getState();
                byte[] pkgIndex_cur = ack.getPkgIndex();
                byte[] pkgIndex_pre = cmdd.getPkgIndex();
                // A packet counts as delivered only if the state is {0,0} and the echoed index
                // equals the index that was sent; a stale ack for an earlier packet therefore
                // causes a resend.
                if (Arrays.equals(state, new byte[]{0, 0}) && Arrays.equals(pkgIndex_cur, pkgIndex_pre)) {
                    /**
                     * 查收成功，堆栈pop出一个元素，继续下一个
                     */
                    //进度更新
                    _cb.onProgress(_all, ++_sucCount);
                    mList.poll();
                    if (mList.size() > 0) {
                        //发送新元素
                        B1_IapTrans newElement = mList.peek();
                        // When stopped, the chain simply ends: the next packet stays at the head
                        // of the queue and no callback fires.
                        if (!flag_stop)
                            sendCmd(newElement);
                    } else {
                        //发送结束命令Stop
                        gameOver();
                    }
                } else if (Arrays.equals(state, new byte[]{1, 0})) {
                    // 查询小蘑菇是否 电量不足
                    _recipe.getBattery(new Battery_CB() {
                        @Override
                        public void onBattery_UI(float battery) {
                            error_SendFail(cmdd);
                        }

                        @Override
                        public void onFail_UI(BleException exception) {
                            LogWrapper.e(TAG, "升级失败");
                            _cb.onFail("升级失败");
                        }
                    });
                } else {
                    // Any other state or a mismatched index is treated as a failed packet and
                    // resent.
                    error_SendFail(cmdd);
                }
            }

            @Override
            public void onErrorUI(BleException exception) {
                super.onErrorUI(exception);
                LogWrapper.e(TAG, "升级失败");
                _cb.onFail("升级失败");
            }
        };
        _recipe.exeHandler(handler, TIME_OUT);
    }

    /**
     * 所有数据包发送完成，发送结束命令
     */
    private void gameOver() {
        // 最后通知好友手环升级停止，并写入码版本
        step4_sendStop(ByteUtil.int2bytes(mCodeSize), mCodeCrc, mCodeVer);
    }


    /**
     * 判断发送失败次数------不大于5 ，重发当前包
     * 判断发送失败次数------大于5 ，直接非正常结束，回调onFail（）
     */
    private void error_SendFail(final B1_IapTrans cmdd) {
        LogWrapper.e(TAG, "========>升级失败  error_SendFail");
        // Checked before incrementing. Counts 0 through 5 each allow one more resend; at 6 the
        // update fails without resending.
        if (mCountFail > 5) {
            LogWrapper.e(TAG, "升级失败:step4_sendStop");
            _cb.onFail("升级失败");
        } else {
            mCountFail += 1;
            // The resend goes back through sendCmd, so a successful retry continues the normal
            // chain.
            sendCmd(cmdd);
        }
    }


    /**
     * 初始化数据
     */
    private void analysisData() {
        mCurrentPosition = 0;
        mCycle = 0;
        mMod = 0;
        flag_last = false; // 是否有最后一包标记，用于一个byte[] max---255的时候最后一包装不满的情况
        // The payload length becomes the code size sent in the stop command.
        mCodeSize = mTrueDataBytes.length;
        // 总数，如果ember是255，则mCycle = 255/116,最多循环次数
        mCycle = (mTrueDataBytes.length) / mPackSize;
        mMod = (mTrueDataBytes.length) % mPackSize;
        // With no remainder the last full packet has index mCycle - 1; with a remainder the extra
        // packet takes index mCycle.
        mIndexMax = mCycle - 1;
        if (mMod > 0) {
            mIndexMax = mCycle;
        }
        // Total packet count used for progress; for the 300-byte example this is 2 + 1 = 3.
        int allCount = mMod > 0 ? mCycle + 1 : mCycle;
        //可用于进度统计
        _all = allCount;
        LogWrapper.e(TAG, "allCount: " + allCount);
        for (int i = 0; i < mCycle; i++) {
            // The index is cast to short, so indexes above 32767 would wrap.
            byte[] index = ByteUtil.short2bytes((short) i);
            byte[] item = new byte[mPackSize];
            // mCurrentPosition advances by one full packet each pass, so packet i holds payload
            // bytes i*116 to i*116+115.
            System.arraycopy(mTrueDataBytes, mCurrentPosition, item, 0, mPackSize);
            mCurrentPosition += mPackSize;
            B1_IapTrans cmd = new B1_IapTrans(index, item);
            mList.add(cmd);
        }
        // 分包，如果最后包无法填满116，有余数，则单独作为最后一包
        if (mMod > 0) {
            // 手环计算最大包的时候规律是mCycle+1
            flag_last = true;
            // The trailing packet holds only the remaining mMod bytes rather than being padded to
            // mPackSize.
            byte[] index = ByteUtil.short2bytes((short) mCycle);
            byte[] item = new byte[mMod];
            System.arraycopy(mTrueDataBytes, mCurrentPosition, item, 0, mMod);
            B1_IapTrans cmd = new B1_IapTrans(index, item);
            mList.add(cmd);
        }
    }

    public boolean isFlag_stop() {
        return flag_stop;
    }

    /**
     * Setting this to true stops the transfer after the current packet's ack. Setting it back to
     * false does not resume the transfer; only a new go() restarts it.
     */
    public void setFlag_stop(boolean flag_stop) {
        this.flag_stop = flag_stop;
    }

}
