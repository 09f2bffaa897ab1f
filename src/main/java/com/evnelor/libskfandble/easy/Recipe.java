/*
 * Gives callers one-call access to a BLE sensor. Each public method builds a request object, wraps
 * it in a response handler and passes it to exeHandler, which turns it into a BleJob on the
 * wrapped BleDevice. The handler overrides decode reply bytes, ack states or version info and give
 * the results to the caller's callback, mostly posted to the Android main thread through runUI.
 * Some reads are chained, such as a Z value followed by a temperature read, or a channel setup
 * before the first SU100T sample. Cal_CharacterValue is a static helper whose running mean lives
 * in static fields shared by all instances and reset by getValue_Z on a first hit.
 */
package com.evnelor.libskfandble.easy;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evnelor.libskfandble.BleDevice;
import com.evnelor.libskfandble.BleJob;
import com.evnelor.libskfandble.Product;
import com.evnelor.libskfandble.SKFBleDevice;
import com.evnelor.libskfandble.data.B1_SampleData;
import com.evnelor.libskfandble.data.BB_AckData;
import com.evnelor.libskfandble.data.channel.B1_ChannelSet;
import com.evnelor.libskfandble.data.coief.FixE;
import com.evnelor.libskfandble.data.factory.B1_SysCFGGet;
import com.evnelor.libskfandble.data.iap.B1_IapInfo;
import com.evnelor.libskfandble.data.iap.BB_IapInfo_Ack;
import com.evnelor.libskfandble.data.interfaces.B1;
import com.evnelor.libskfandble.data.modules.B1_SysInit;
import com.evnelor.libskfandble.data.modules.B1_SysInitGet;
import com.evnelor.libskfandble.data.power.B1_Power;
import com.evnelor.libskfandble.data.productId.B1_ProductId;
import com.evnelor.libskfandble.data.pwd.B1_SET;
import com.evnelor.libskfandble.data.sleep.B1_SleepGet;
import com.evnelor.libskfandble.data.sleep.B1_SleepSet;
import com.evnelor.libskfandble.data.sn.B1_SnGet;
import com.evnelor.libskfandble.data.sn.B1_SnSet;
import com.evnelor.libskfandble.data.speed.B1_Speed;
import com.evnelor.libskfandble.ex.BleProtocol;
import com.evnelor.libskfandble.exception.BleException;
import com.evnelor.libskfandble.handler.ADHandler;
import com.evnelor.libskfandble.handler.ADModulusHandler;
import com.evnelor.libskfandble.handler.IapHandler;
import com.evnelor.libskfandble.handler.SKFSampleValueHandler;
import com.evnelor.libskfandble.handler.SampleValueHandler;
import com.evnelor.libskfandble.handler.base.BaseCheckHandler;
import com.evnelor.libskfandble.handler.base.BaseHandler;
import com.evnelor.libskfandble.hardware.parameter.SampleParam;
import com.evnelor.libskfandble.interfaces.ADModulus_CB;
import com.evnelor.libskfandble.interfaces.AD_CB;
import com.evnelor.libskfandble.interfaces.Battery_CB;
import com.evnelor.libskfandble.interfaces.CodeV_CB;
import com.evnelor.libskfandble.interfaces.JustFloat_CB;
import com.evnelor.libskfandble.interfaces.MBP_CB;
import com.evnelor.libskfandble.interfaces.Modulus_CB;
import com.evnelor.libskfandble.interfaces.Product_CB;
import com.evnelor.libskfandble.interfaces.Sleep_CB;
import com.evnelor.libskfandble.interfaces.SucFail;
import com.evnelor.libskfandble.interfaces.Tmp_CB;
import com.evnelor.libskfandble.interfaces.ValueEx_CB;
import com.evnelor.libskfandble.interfaces.Value_CB;
import com.evnelor.libskfandble.interfaces.Value_SKF_CB;
import com.evnelor.libskfandble.interfaces.Value_Tmp_CB;
import com.evnelor.libskfandble.util.ByteUtil;
import com.evnelor.libskfandble.util.LogWrapper;

/**
 * 工具合集，对外接口
 */
public class Recipe {
    /**
     * Call counter for the running mean in Cal_CharacterValue. It is static, so all Recipe
     * instances share it; getValue_Z resets it when a measurement starts (its first hit).
     */
    static int count = 0;
    /**
     * Log tag for the LogWrapper calls in getCodeVersion and getTmp; the other log lines in this
     * class use the literal tag "test".
     */
    private String TAG = "Recipe";

    /**
     * Bound to the main looper when the instance is built, so runUI delivers runnables to the
     * Android main thread whichever thread the handler callbacks run on. Each Recipe instance owns
     * its own Handler.
     */
    Handler _mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Used only by POWER_DOWN, whose inline command takes its frame bytes from getPOWER_DOWN.
     */
    BleProtocol bleProtocol = new BleProtocol();
    /**
     * The single device every request goes to: exeHandler and the large-sample paths call addJob
     * on it, getProduct picks command variants, setBleName calls refreshBle on it, and
     * getSKFValue_Z_Tmp installs a handler on it directly.
     */
    BleDevice bleDevice;

    /**
     * bd is stored as is. A null device fails only later, with a NullPointerException at the first
     * request that calls addJob or getProduct.
     */
    public Recipe(BleDevice bd)
    {
        bleDevice = bd;
    }
    /**
     * Same as the constructor: each call yields a fresh main-thread Handler and BleProtocol, while
     * count, sumValue and avgValue stay shared across all instances.
     */
    public static Recipe newInstance(BleDevice bd)
    {
        return new Recipe(bd);
    }

    /**
     * 关机
     */
    public void POWER_DOWN(SucFail cb){
        // An inline command: toBytes returns the power-down frame from bleProtocol and getExtCmd
        // returns 0, so this request needs no separate command class.
        B1 command = new B1() {
            @Override
            public byte[] toBytes() {
                return bleProtocol.getPOWER_DOWN();
            }
            @Override
            public byte getExtCmd() {
                return 0;
            }
        };
        // Success is reported from handleChecked, with an empty message, as soon as a checked
        // reply arrives; the reply's contents are not read. Each override calls super first, so
        // the base handler's own processing runs before cb is notified.
        exeHandler(new BaseCheckHandler(command){
            @Override
            public void onErrorUI(BleException e) {
                super.onErrorUI(e);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onFailed_UI(e.getMessage());
                    }
                });
            }
            @Override
            public void handleChecked(byte[] bytes) {
                super.handleChecked(bytes);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onSucceed_UI("");
                    }
                });
            }
        });
    }


    /**
     * 获取传感器 SN
     */
    public void getSN(SucFail cb){
        B1_SnGet cmmd = new B1_SnGet();
        // cmmd is captured by the anonymous handler, so each getSN call decodes into its own
        // command instance and separate calls share no parse state.
        exeHandler(new BaseCheckHandler(cmmd){
            @Override
            public void onErrorUI(BleException e) {
                super.onErrorUI(e);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onFailed_UI(e.getMessage());
                    }
                });
            }
            @Override
            public void handleChecked(byte[] bytes) {
                super.handleChecked(bytes);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        // The reply is decoded inside the posted runnable, so bytes2Obj and getSn
                        // run on the main thread, and the bytes array is read only when that
                        // runnable runs.
                        cmmd.bytes2Obj(bytes);
                        cb.onSucceed_UI(cmmd.getSn());
                    }
                });
            }
        });
    }

    /**
     * 设置 SN
     * @param sn SN
     */
    public void setSN(byte[] sn, SucFail cb) {
        // The length check throws on the caller's thread before anything is queued, so cb is never
        // called for a bad length. A null sn throws NullPointerException here instead.
        if (sn.length != 11) {
            throw new IllegalArgumentException("sn's length must =11");
        }
        B1_SnSet snSet = new B1_SnSet(sn);
        exeHandler(new BaseCheckHandler(snSet) {
            // handleChecked adds nothing over the base class; the outcome of setSN comes from
            // onAck alone.
            @Override
            public void handleChecked(byte[] bytes) {
                super.handleChecked(bytes);
            }
            @Override
            public void onAck(BB_AckData ack) {
                // Only ack state 0 counts as success.
                super.onAck(ack);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        if (ack.getState() == 0) cb.onSucceed_UI("设置成功！");
                        else cb.onFailed_UI("设置失败！");
                    }
                });
            }
            @Override
            public void onErrorUI(BleException e) {
                super.onErrorUI(e);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onFailed_UI(e.getMessage());
                    }
                });
            }
        });
    }

    /**
     * 查询间隔时间
     */
    public void getSleepTime(Sleep_CB cb) {
        // Parsing runs in handleChecked and only the two ints are posted, with onSleepTime_UI
        // before onShutDownTime_UI in the same runnable. onErrorUI calls cb.onFail_UI directly, on
        // whatever thread the base handler uses for that callback.
        B1_SleepGet cmmd = new B1_SleepGet();
        exeHandler(new BaseCheckHandler(cmmd) {
            @Override
            public void onErrorUI(BleException e) {
                super.onErrorUI(e);
                cb.onFail_UI(e);
            }

            @Override
            public void handleChecked(byte[] bytes) {
                super.handleChecked(bytes);
                cmmd.bytes2Obj(bytes);
                int sleep = cmmd.getIntSleep();
                int down = cmmd.getIntDown();
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onSleepTime_UI(sleep);
                        cb.onShutDownTime_UI(down);
                    }
                });
            }
        });
    }


    /**
     * 查询震动速度
     */
    public void getSpeed(JustFloat_CB cb) {
        B1_Speed cmmd = new B1_Speed();
        exeHandler(new BaseCheckHandler(cmmd){
            @Override
            public void onErrorUI(BleException e) {
                super.onErrorUI(e);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onFail_UI(e);
                    }
                });
            }
            @Override
            public void handleChecked(byte[] bytes) {
                super.handleChecked(bytes);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        // Takes the four bytes at offsets 4 to 7 of the reply and converts them
                        // with ByteUtil.bytes2float. A reply shorter than 8 bytes makes
                        // System.arraycopy throw IndexOutOfBoundsException on the main thread, and
                        // cb then gets nothing.
                        byte[] v = new byte[4];
                        System.arraycopy(bytes,4,v,0,4);
                        cb.onValue_UI(ByteUtil.bytes2float(v));
                    }
                });
            }
        });
    }


    /**
     * 设置 间隔时间
     * @param sleepTime 数模休眠间隔时间
     * @param shutDownTime 上次操作后到关机的间隔时间
     */
    public void setSleepTime(int sleepTime, int shutDownTime, SucFail cb) {
        // sleepTime and shutDownTime go to B1_SleepSet without any range check here. Success and
        // failure come from the ack state and are posted through runUI.
        B1_SleepSet cmmd = new B1_SleepSet(sleepTime, shutDownTime);
        exeHandler(new BaseCheckHandler(cmmd){
            @Override
            public void onErrorUI(BleException e) {
                super.onErrorUI(e);
                // e may be null on this path; the callback then gets an empty string rather than a
                // NullPointerException from getMessage.
                String err = e == null ? "" : e.getMessage();
                cb.onFailed_UI(err);
            }
            @Override
            public void onAck(BB_AckData ack) {
                super.onAck(ack);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        if (ack.getState() == 0) {
                            if (cb != null) {
                                cb.onSucceed_UI("设置成功！");
                            }
                        }
                        else {
                            if (cb != null) {
                                cb.onFailed_UI("设置失败！");
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * 获取固件版本号
     */
    public void getCodeVersion(CodeV_CB cb) {
        // The version query goes through IapHandler, which delivers a parsed BB_IapInfo_Ack to
        // onInfo rather than raw bytes. The readable string and the integer form from the same ack
        // reach cb in one post.
        exeHandler(new IapHandler(new B1_IapInfo()){
            @Override
            public void onInfo(BB_IapInfo_Ack ack) {
                super.onInfo(ack);
                LogWrapper.e(TAG, "vstr:" + ack.ver2pretty()+ " vint:" + ack.ver2int());
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onVersionCode_UI(ack.ver2pretty(), ack.ver2int());
                    }
                });
            }

            @Override
            public void onErrorUI(BleException e) {
                super.onErrorUI(e);
                // Unlike onInfo, the error reaches cb without runUI, on the thread that calls
                // onErrorUI.
                cb.onFail_UI(e);
            }
        });
    }

    /**
     * 设备型号
     */
    public void getProductId(Product_CB cb) {
        B1_ProductId cmdP = new B1_ProductId();
        // Uses the exeHandler overload with a write timeout of 3000, not the builder default that
        // most other requests get.
        exeHandler(new BaseCheckHandler(cmdP){
            @Override
            public void onErrorUI(BleException e) {
                super.onErrorUI(e);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onFail_UI(e);
                    }
                });
            }
            @Override
            public void handleChecked(byte[] bytes) {
                super.handleChecked(bytes);
                cmdP.bytes2Obj(bytes);
                String name = cmdP.getName();
                Log.i("test",Recipe.this.getClass().getSimpleName() + " getProductId " + name);
                // The name tests run in order and the first substring hit wins. A name with both
                // "100A" and "ST" maps to SU100A, and one with "ST" and "100P" maps to ST. Any
                // name that matches none of them, including an empty one, is reported as SU100T. A
                // null name throws NullPointerException inside handleChecked.
                if(name.contains("100A"))
                    runUI(new Runnable() {
                        @Override
                        public void run() {
                            cb.onProduct_UI(Product.SU100A);
                        }
                    });
                else if (name.contains("ST"))
                    runUI(new Runnable() {
                        @Override
                        public void run() {
                            cb.onProduct_UI(Product.ST);
                        }
                    });
                else if (name.contains("100P"))
                    runUI(new Runnable() {
                        @Override
                        public void run() {
                            cb.onProduct_UI(Product.SU100P);
                        }
                    });
                else
                    runUI(new Runnable() {
                        @Override
                        public void run() {
                            cb.onProduct_UI(Product.SU100T);
                        }
                    });
            }
        }, 3000);
    }

    /**
     * 电量回调
     */
    public void getBattery(Battery_CB cb) {
        // Requests power with TYPE_1. The reply is parsed and the power bytes are turned into a
        // float inside handleChecked, and only that float is posted to cb.
        B1_Power cmdPower = new B1_Power(B1_Power.TYPE.TYPE_1);
        exeHandler(new BaseCheckHandler(cmdPower) {
            @Override
            public void onErrorUI(BleException e) {
                super.onErrorUI(e);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onFail_UI(e);
                    }
                });
            }
            @Override
            public void handleChecked(byte[] bytes) {
                super.handleChecked(bytes);
                cmdPower.bytes2Obj(bytes);
                float f = ByteUtil.bytes2float(cmdPower.getPower());
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onBattery_UI(f);
                    }
                });
            }
        });
    }





    /***********************************************************************************************************************************************
     功能 : 获取传感器编程系数模数
     编程时，前 4 个字节放编程系数(float)
     ************************************************************************************************************************************************/
    public void getModulus(Modulus_CB cb) {
        // Decoding happens on the main thread inside the runnable. The sensitivity bytes from the
        // B1_SysInitGet reply are converted with ByteUtil.bytes2float and passed on as the
        // modulus.
        B1_SysInitGet cmmd = new B1_SysInitGet();
        exeHandler(new BaseCheckHandler(cmmd) {
            @Override
            public void onErrorUI(BleException e) {
                super.onErrorUI(e);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onFail_UI(e);
                    }
                });
            }
            @Override
            public void handleChecked(byte[] bytes) {
                super.handleChecked(bytes);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cmmd.bytes2Obj(bytes);
                        cb.onModulus_UI(ByteUtil.bytes2float(cmmd.getSensorSensitivity()));
                    }
                });
            }
        });
    }


    /***********************************************************************************************************************************************
     功能 : 写传感器模数 ，写入配置编程系数，返回写值状态。
     编程时，前 4 个字节放编程系数(float)
     ************************************************************************************************************************************************/
    public void setModulus(float modulus, SucFail cb) {
        // modulus is handed to B1_SysInit as given. The result comes from onAck, since
        // handleChecked only defers to the base class.
        B1_SysInit cmmd = new B1_SysInit(modulus);
        exeHandler(new BaseCheckHandler(cmmd) {
            @Override
            public void onErrorUI(BleException e) {
                super.onErrorUI(e);
                cb.onFailed_UI("写入失败！");
            }
            @Override
            public void handleChecked(byte[] bytes) {
                super.handleChecked(bytes);
            }
            @Override
            public void onAck(BB_AckData ack) {
                // Only ack state 0 counts as success. The error path calls cb directly, without
                // runUI.
                super.onAck(ack);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        if (ack.getState() == 0) cb.onSucceed_UI("写入成功！");
                        else cb.onFailed_UI("写入失败！");
                    }
                });
            }
        });
    }


    /***********************************************************************************************************************************************
     功能 : 设置蓝牙广播名
     参数 : 蓝牙名字
     ************************************************************************************************************************************************/
    public void setBleName(String name, SucFail cb) {
        B1_SET cmmd = new B1_SET();
        // The password field is filled with fixed bytes parsed from a hex literal. The name is
        // encoded with String.getBytes, using the platform default charset (UTF-8 on Android), and
        // its length is not checked here.
        byte[] devID = ByteUtil.hexString2Bytes("303030303030");
        cmmd.setPasswd(devID);
        cmmd.setSsid(name.getBytes());
        exeHandler(new BaseCheckHandler(cmmd){
            @Override
            public void onErrorUI(BleException e) {
                super.onErrorUI(e);
                cb.onFailed_UI("名字写入失败！");
            }
            @Override
            public void onAck(BB_AckData ack) {
                super.onAck(ack);
                if(ack.getState() == 0) {
                    // On ack state 0, refreshBle is called on the thread running onAck before the
                    // success message is posted, so the device refresh starts before cb learns of
                    // success. A non-zero state skips the refresh.
                    bleDevice.refreshBle();
                    runUI(new Runnable() {
                        @Override
                        public void run() {
                            cb.onSucceed_UI("名字写入成功！");
                        }
                    });
                }
                else runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onFailed_UI("名字写入失败！");
                    }
                });
            }
        });
    }

    /***********************************************************************************************************************************************
     功能 : 获取固件程序版本
     ************************************************************************************************************************************************/
    public void getSolidVersion(SucFail cb) {
        // Sends the same B1_IapInfo query as getCodeVersion but reports only the readable version
        // string, through SucFail.
        exeHandler(new IapHandler(new B1_IapInfo()){
            @Override
            public void onInfo(BB_IapInfo_Ack ack) {
                super.onInfo(ack);
                String msg = ack.ver2pretty();
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onSucceed_UI(msg);
                    }
                });
            }
            @Override
            public void onErrorUI(BleException e) {
                super.onErrorUI(e);
                String s = e == null ? "" : e.getMessage();
                cb.onFailed_UI(s);
            }
        });
    }

    /***********************************************************************************************************************************************
     功能 : 获取硬件版本号
     参数 : 返回硬件版本的十六进制字符串
     ************************************************************************************************************************************************/
    public void getHardVersion(SucFail cb) {
        B1_SysCFGGet cmmd = new B1_SysCFGGet();
        exeHandler(new BaseCheckHandler(cmmd){
            @Override
            public void onErrorUI(BleException e) {
                super.onErrorUI(e);
                String s = e == null ? "" : e.getMessage();
                cb.onFailed_UI(s);
            }
            @Override
            public void handleChecked(byte[] bytes) {
                super.handleChecked(bytes);
                // The hardware version bytes from the B1_SysCFGGet reply are turned into a hex
                // string in handleChecked, and only that string is posted.
                cmmd.bytes2Obj(bytes);
                byte[] ver = cmmd.getHardwareVer();
                String _ver = ByteUtil.bytesToHexString(ver);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onSucceed_UI(_ver);
                    }
                });
            }
        });
    }


    /***********************************************************************************************************************************************
     功能 : 包络校准
     参数 : 无
     ************************************************************************************************************************************************/
    public void Fix_E(SucFail cb) {
        // Two paths post to cb: handleChecked with a fixed success message, and onAck with the ack
        // state. cb may therefore receive one message from each if the base handler calls both. e
        // may be null on the error path, which then sends an empty string.
        FixE cmd = new FixE();
        exeHandler(new BaseCheckHandler(cmd){
            @Override
            public void onErrorUI(BleException e) {
                super.onErrorUI(e);
                String _s = e == null ? "" : e.getMessage();
                cb.onFailed_UI(_s);
            }
            @Override
            public void handleChecked(byte[] bytes) {
                super.handleChecked(bytes);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onSucceed_UI("包络校准成功");
                    }
                });
            }
            // This override does not call super.onAck. It reports the raw state number, as success
            // only for state 0.
            @Override
            public void onAck(BB_AckData ack) {
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        if (ack.getState() == 0) cb.onSucceed_UI("state: " + (int) ack.getState());
                        else cb.onFailed_UI("state: " + (int) ack.getState());
                    }
                });
            }
        });
    }


    /***********************************************************************************************************************************************
     功能 : 采集 AD 数据并回调三个值
     参数 : 采集命令（datatype 须为 AD），回调
     ************************************************************************************************************************************************/
    protected void getADModulus(B1_SampleData cmd, ADModulus_CB cb) {
        // The datatype check throws IllegalArgumentException on the caller's thread. The braces
        // that follow form a plain block that runs only when the check passes.
        if(cmd.getDataType() != B1_SampleData.DataType.AD) throw new IllegalArgumentException(
                "cmd 的 datatype 必须为 AD"); {
            // onXYZ forwards to cb on the handler's thread, without runUI. onErrorUI does not call
            // super, so the base class error handling does not run for this request.
            ADModulusHandler handler = new ADModulusHandler(cmd){
                @Override
                public void onXYZ(float x, float y, float z) {
                    super.onXYZ(x,y,z);
                    cb.onXYZ(x,y,z);
                }
                @Override
                public void onErrorUI(BleException e) {
                    cb.onFail_UI(e);
                }
            };
            // A sample length byte of 6 or more gets a job with timeoutWrite(1000), queued
            // directly on bleDevice. Smaller lengths go through exeHandler and get the builder's
            // default timeout. Both branches queue the same handler object.
            if(cmd.getSampleLen() >= 6){
                Log.i("test",getClass().getSimpleName() + " getAD line >= 6400");
                BleJob job = BleJob.builder().handler(handler).timeoutWrite(1000).build();
                bleDevice.addJob(job);
            }
            else exeHandler(handler);
        }
    }


    /***********************************************************************************************************************************************
     功能 : 采集三轴原始波形数据
     参数 : 采集命令（datatype 须为 RAW），回调
     ************************************************************************************************************************************************/
    protected void getAD(B1_SampleData cmd, AD_CB cb) {
        // The same guard as getADModulus, here requiring DataType.RAW before the block below runs.
        if(cmd.getDataType() != B1_SampleData.DataType.RAW) throw new IllegalArgumentException(
                "cmd 的 datatype 必须为 RAW"); {

            // The AD_CB data callbacks are called on the handler's thread rather than posted
            // through runUI; onFail_UI comes once the retries are spent, on the main thread.
            ADHandler adHandler = new ADHandler(cmd){
                @Override
                public void onDataX(float[] xx) {
                    super.onDataX(xx);
                    cb.onDataX(xx);
                }
                @Override
                public void onDataY(float[] yy) {
                    super.onDataY(yy);
                    cb.onDataY(yy);
                }
                @Override
                public void onDataZ(float[] zz) {
                    super.onDataZ(zz);
                    cb.onDataZ(zz);
                }
                @Override
                public void onCompleted() {
                    super.onCompleted();
                    cb.onCompleted();
                }
                @Override
                public void onErrorUI(BleException e) {
                    super.onErrorUI(e);
                    cb.onFail_UI(e);
                }
            };
            // The same split as getADModulus: a sample length byte of 6 or more queues a job with
            // timeoutWrite(1000), and anything smaller goes through exeHandler with the builder
            // default.
            if(cmd.getSampleLen() >= 6){
                Log.i("test",getClass().getSimpleName() + " getAD line >= 6400");
                BleJob job = BleJob.builder().handler(adHandler).timeoutWrite(1000).build();
                bleDevice.addJob(job);
            }
            else exeHandler(adHandler);
        }
    }


    /***********************************************************************************************************************************************
     功能 : 计算特征值
     参数 : 特征值类型，信号类型，输入值
     ************************************************************************************************************************************************/
    static final String  PARAM_Peak       = "峰值";
    static final String PARAM_PeakPeak   = "峰峰值";
    static final String PARAM_Virtual    = "有效值";
    static final String PARAM_WaveformFactor    = "波形因子";
    static final String PARAM_WavecrestFactor  = "波峰因子";
    static final String PARAM_Kurtosis   = "峭度";
    static final String PARAM_Flexure    = "歪度";
    /**
     * The entries sit in the order of the TYPE_ constants, so getTypeOfParam(ARRAY_TYPE_PARAM[i])
     * returns i for every i from 0 to 6.
     */
    public static final String[] ARRAY_TYPE_PARAM =
            new String[]{PARAM_Peak,PARAM_PeakPeak,PARAM_Virtual,PARAM_WaveformFactor,PARAM_WavecrestFactor,PARAM_Kurtosis,PARAM_Flexure};
    public static final int TYPE_Peak = 0;
    public static final int TYPE_PeakPeak = 1;
    public static final int TYPE_Virtual = 2;
    public static final int TYPE_WaveformFactor = 3;
    public static final int TYPE_WavecrestFactor = 4;
    public static final int TYPE_Kurtosis = 5;
    public static final int TYPE_Flexure = 6;
    /**
     * Maps a display label to its TYPE_ constant through a string switch. An unknown label returns
     * -1, which Cal_CharacterValue answers with Float.NEGATIVE_INFINITY. A null label throws
     * NullPointerException from the switch.
     */
    public static int getTypeOfParam(String cate) {

        switch(cate) {
            case PARAM_Peak:return TYPE_Peak;
            case PARAM_PeakPeak:return TYPE_PeakPeak;
            case PARAM_Virtual:return TYPE_Virtual;
            case PARAM_WaveformFactor:return TYPE_WaveformFactor;
            case PARAM_WavecrestFactor:return TYPE_WavecrestFactor;
            case PARAM_Kurtosis:return TYPE_Kurtosis;
            case PARAM_Flexure:return TYPE_Flexure;
        }
        return -1;
    }
    /**
     * avgValue and sumValue are public, and within this class only Cal_CharacterValue writes them,
     * for types 3, 5 and 6. getValue_Z clears sumValue and count on a first hit but leaves
     * avgValue alone; the next such call overwrites avgValue before reading it.
     */
    public static float avgValue;
    public static float sumValue;
    /**
     * Converts one amplitude a_one into the characteristic value picked by type, reading a_one
     * according to signalType. An unknown type or signalType returns Float.NEGATIVE_INFINITY rather than
     * throwing, so callers must check for it. Types 3, 5 and 6 update the static count, sumValue
     * and avgValue. These are shared by every caller and every Recipe instance, and getValue_Z
     * resets them when a measurement starts, so those results depend on the calls since then.
     */
    public static Float Cal_CharacterValue(int type ,byte signalType,float a_one) {
        // A type outside 0 to 6 returns before cal is read, so every path that reaches the final
        // return has assigned it.
        float cal ;
        // 波形因子、峭度、歪度使用跨调用累计的均值
        switch( signalType ) {
            // signalType 0 and 8 read a_one as a peak. For a_one = 10: peak 10, peak-to-peak 20, RMS
            // 10/√2 ≈ 7.07.
            case 0:
            case 8:
            {
                switch (type) {
                    case TYPE_Peak:cal = a_one;break;
                    case TYPE_PeakPeak:cal = a_one*2;break;
                    case TYPE_Virtual:cal = (float) (a_one/Math.sqrt(2.0));break;
                    // The waveform factor divides a_one/√2 by the running mean of |a_one|. After a
                    // reset, a_one = 10 gives count 1, sum 10, mean 10 and 7.07/10 ≈ 0.707. A
                    // following a_one = 20 gives count 2, sum 30, mean 15 and 14.14/15 ≈ 0.943. A
                    // first call with a_one = 0 divides 0 by 0 and returns NaN.
                    case TYPE_WaveformFactor:count++;sumValue = sumValue + Math.abs(a_one);avgValue=sumValue/count;cal = (float) (a_one/Math.sqrt(2.0))/avgValue;break;
                    // The crest factor is a_one over a_one/√2, so any non-zero a_one yields √2 ≈
                    // 1.414, and a_one = 0 yields NaN. It does not touch the shared state.
                    case TYPE_WavecrestFactor:cal = a_one/(float) (a_one/Math.sqrt(2.0));break;
                    // Kurtosis raises a_one minus the running mean of |a_one| to the fourth power.
                    // Right after a reset, a_one = 10 makes the mean 10 and returns 0. A second
                    // call with a_one = 20 makes the mean 15 and returns 5⁴ = 625. Types 3, 5 and
                    // 6 all bump the same count, so mixing them feeds one shared mean.
                    case TYPE_Kurtosis:count++;sumValue = sumValue + Math.abs(a_one);avgValue=sumValue/count;cal = (float)Math.pow((a_one-avgValue),4);break;
                    // Skewness here is the cube of a_one minus the running mean, so its sign
                    // follows a_one against the mean. After 10 then 20 the result is 125, while
                    // after 20 then 10 it is (10−15)³ = −125.
                    case TYPE_Flexure:count++;sumValue = sumValue + Math.abs(a_one);avgValue=sumValue/count;cal = (float)Math.pow((a_one-avgValue),3);break;
                    default:return Float.NEGATIVE_INFINITY;
                }
            }
            break;
            // signalType 3 reads a_one as peak-to-peak. For a_one = 10: peak 5, peak-to-peak 10, RMS
            // 5/√2 ≈ 3.54.
            case 3:
            {
                switch (type) {
                    case TYPE_Peak:cal = a_one/2;break;
                    case TYPE_PeakPeak:cal = a_one;break;
                    case TYPE_Virtual:cal = (float) ((a_one/2)/Math.sqrt(2.0));break;
                    // The lines for types 3 to 6 are identical in all four signalType branches;
                    // only peak, peak-to-peak and RMS depend on how signalType reads a_one.
                    case TYPE_WaveformFactor:count++;sumValue = sumValue + Math.abs(a_one);avgValue=sumValue/count;cal = (float) (a_one/Math.sqrt(2.0))/avgValue;break;
                    case TYPE_WavecrestFactor:cal = a_one/(float) (a_one/Math.sqrt(2.0));break;
                    case TYPE_Kurtosis:count++;sumValue = sumValue + Math.abs(a_one);avgValue=sumValue/count;cal = (float)Math.pow((a_one-avgValue),4);break;
                    case TYPE_Flexure:count++;sumValue = sumValue + Math.abs(a_one);avgValue=sumValue/count;cal = (float)Math.pow((a_one-avgValue),3);break;
                    default:return Float.NEGATIVE_INFINITY;
                }
            }
            break;
            // signalType 2 gives the same peak, peak-to-peak and RMS as signalType 3, with RMS written as
            // a_one/(2√2). For a_one = 10: 5, 10 and ≈3.54.
            case 2:
            {
                switch (type) {
                    case TYPE_Peak:cal = a_one/2;break;
                    case TYPE_PeakPeak:cal = a_one;break;
                    case TYPE_Virtual:cal = (float) (a_one/(Math.sqrt(2.0)*2));break;
                    case TYPE_WaveformFactor:count++;sumValue = sumValue + Math.abs(a_one);avgValue=sumValue/count;cal = (float) (a_one/Math.sqrt(2.0))/avgValue;break;
                    case TYPE_WavecrestFactor:cal = a_one/(float) (a_one/Math.sqrt(2.0));break;
                    case TYPE_Kurtosis:count++;sumValue = sumValue + Math.abs(a_one);avgValue=sumValue/count;cal = (float)Math.pow((a_one-avgValue),4);break;
                    case TYPE_Flexure:count++;sumValue = sumValue + Math.abs(a_one);avgValue=sumValue/count;cal = (float)Math.pow((a_one-avgValue),3);break;
                    default: return Float.NEGATIVE_INFINITY;
                }
            }
            break;
            // signalType 1 reads a_one as RMS. For a_one = 10: peak ≈14.14, peak-to-peak ≈28.28, RMS
            // 10.
            case 1:
            {
                switch (type) {
                    case TYPE_PeakPeak:cal = (float)(Math.sqrt(2.0)*2*a_one);break;
                    case TYPE_Peak:cal = (float)(Math.sqrt(2.0)*a_one);break;
                    case TYPE_Virtual:cal = a_one;break;
                    case TYPE_WaveformFactor:count++;sumValue = sumValue + Math.abs(a_one);avgValue=sumValue/count;cal = (float) (a_one/Math.sqrt(2.0))/avgValue;break;
                    case TYPE_WavecrestFactor:cal = a_one/(float) (a_one/Math.sqrt(2.0));break;
                    case TYPE_Kurtosis:count++;sumValue = sumValue + Math.abs(a_one);avgValue=sumValue/count;cal = (float)Math.pow((a_one-avgValue),4);break;
                    case TYPE_Flexure:count++;sumValue = sumValue + Math.abs(a_one);avgValue=sumValue/count;cal = (float)Math.pow((a_one-avgValue),3);break;
                    default:return Float.NEGATIVE_INFINITY;
                }
            }
            break;
            // An unknown signalType returns before any type case runs, so it never changes count
            // or the running sums.
            default:
                return Float.NEGATIVE_INFINITY;
        }
        return cal;
    }


    /***********************************************************************************************************************************************
     功能 : 由原始数据获取 X Y Z 三轴的波形、频谱与特征值
     参数 : 采集类型，采集通道使能，回调，采样参数
     ************************************************************************************************************************************************/
    public void getBulk_MbpByRaw(byte sampleType, boolean isX, boolean isY, boolean isZ, final MBP_CB cb, final SampleParam p) {

        // Each AD2MBP override calls super first and then posts the same arguments to cb through
        // runUI. The onBoxing, onPinpu, onPinpu_Complex and onMathValue results therefore reach cb
        // on the main thread, each with its MBP_CB.XYZ tag.
        AD2MBP mbp = new AD2MBP(bleDevice, sampleType, isX, isY, isZ){
            @Override
            public void onBoxing(final float[] box, final MBP_CB.XYZ xyz) {
                super.onBoxing(box, xyz);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onBoxing_UI(box,xyz);
                    }
                });
            }
            @Override
            public void onPinpu(final float[] spectrum, final MBP_CB.XYZ xyz) {
                super.onPinpu(spectrum, xyz);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onPinpu_UI(spectrum,xyz);
                    }
                });
            }
            @Override
            public void onPinpu_Complex(final byte[] complexSpectrum, final MBP_CB.XYZ xyz) {
                super.onPinpu_Complex(complexSpectrum, xyz);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onPinpu_Complex_UI(complexSpectrum,xyz);
                    }
                });
            }
            @Override
            public void onMathValue(final float mathValue, final MBP_CB.XYZ xyz) {
                super.onMathValue(mathValue, xyz);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onMathValue_UI(mathValue,xyz);
                    }
                });
            }
            @Override
            public void onCompleted() {
                super.onCompleted();
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onCompleted_UI();
                    }
                });
            }
            @Override
            public void onFail(final BleException e) {
                // onFail does the same. Since every post goes through one main-thread Handler, cb
                // sees the results in the order they were posted.
                super.onFail(e);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onFail_UI(e);
                    }
                });
            }
        };

        // p is optional: when it is null, setParam is skipped; otherwise sampleType is passed
        // together with p.freq and p.blocksize. setParam comes before run, so the values are set
        // by the time run is called.
        if(p != null) mbp.setParam(sampleType,p.freq,p.blocksize);

        mbp.run();
    }


    /** 让用户能够在 UI 线程中运行一个 Runnable */
    public void runUI(Runnable r) {
        // Handler.post puts r on the main looper's queue and returns at once; runnables posted
        // through the same Handler run in the order they were posted.
        _mainHandler.post(r);
    }

    /**
     * Wraps the handler in a BleJob built with default settings and hands it to bleDevice.addJob.
     * The outcome reaches the caller only through the handler's callbacks.
     */
    public void exeHandler(BaseHandler handler){
        BleJob job = BleJob.builder().handler(handler).build();
        bleDevice.addJob(job);
    }
    /**
     * timeoutWrite is passed straight to the job builder. This class uses 3000 for getProductId
     * and 3500 for SU100T sampling.
     */
    public void exeHandler(BaseHandler handler, int timeoutWrite){
        BleJob job = BleJob.builder().handler(handler).timeoutWrite(timeoutWrite).build();
        bleDevice.addJob(job);
    }


    public void getTmp(final Tmp_CB cb){
        // The temperature read uses the temperature signal type with only the Z channel enabled.
        B1_SampleData cmmd = B1_SampleData.getInstance(bleDevice.getProduct(), B1_SampleData.SignalType.TEMPERATURE, B1_SampleData.DataType.MATH_VALUE);
        cmmd.isX = false; cmmd.isY = false; cmmd.isZ = true;
        LogWrapper.e(TAG, "tmp start");
        // The reply arrives through the three-float onXyz. Here the second value is treated as the
        // coefficient and the third as the temperature, and the first is ignored.
        exeHandler(new SampleValueHandler(cmmd) {
            @Override
            public void onXyz(float x, final float coef, final float tmp) {
                super.onXyz(x, coef, tmp);
                LogWrapper.e(TAG, "tmp end");
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        // A ValueEx_CB also gets onCoef, before onValue_UI and in the same
                        // runnable; a plain Tmp_CB gets only the temperature.
                        if(cb instanceof ValueEx_CB) ((ValueEx_CB)cb).onCoef(coef);
                        cb.onValue_UI(tmp);
                    }
                });
            }
            @Override
            public void onErrorUI(final BleException e) {
                super.onErrorUI(e);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onFail_UI(e);
                    }
                });
            }

            @Override
            public void onState(final int state) {
                super.onState(state);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        // State updates are posted, but only a ValueEx_CB receives them; other
                        // callbacks drop them.
                        if(cb instanceof ValueEx_CB) ((ValueEx_CB)cb).onState_UI(state);
                    }
                });
            }
        });
    }


    float tmp_coeff = 1;
    /**
     *
     * @param sampleType 未使用
     * @param cb SKF 值与状态回调
     */
    public void getSKFValue_Z_Tmp(byte sampleType, final Value_SKF_CB cb){
        // skfHandler is installed only when bleDevice is an SKFBleDevice. For any other device nothing is
        // sent and cb is never called. sampleType is not used.
        SKFSampleValueHandler skfHandler = new SKFSampleValueHandler(){
            @Override
            public void onSKFValue(float DE_Peak, float DE_RMS, float DE_Crest, float HFD_RMS, float Tmp, byte DataType) {
                super.onSKFValue(DE_Peak, DE_RMS, DE_Crest, HFD_RMS, Tmp, DataType);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onSKFValue(DE_Peak,DE_RMS,DE_Crest,HFD_RMS,Tmp,DataType);
                    }
                });
            }

            // Posts the state to cb and returns 0 at once, without calling super; the return value
            // is the same for every state.
            @Override
            public int onState_UI(int state) {
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onState_UI(state);
                    }
                });
                return 0;
            }
        };

        // Unlike the other requests, no job is queued here; the handler is given to the device
        // through setHandler.
        if(bleDevice instanceof  SKFBleDevice) {
            ((SKFBleDevice)bleDevice).setHandler(skfHandler);
        }
    }

    /**
     * Z轴的单值 + 温度
     * @param sampleType
     */
    public void getValue_Z_Tmp(final byte sampleType, final boolean isHitFlash, final Value_Tmp_CB cb, SampleParam sampleParam){
        // Runs two requests in sequence. The Z value is read first, and getTmp queues the
        // temperature read only after that value arrives, so both reach cb together in one
        // onValue_UI. A failure in either step ends in onFail_UI, and a failed value read never
        // starts the temperature read.
        getValue_Z(sampleType, isHitFlash, new Value_CB(){
            @Override
            public void onValue_UI(final float x, final float y, final float z) {
                getTmp(new Tmp_CB(){
                    @Override
                    public void onValue_UI(final float tmpValue) {
                        cb.onValue_UI(x,y,z,tmpValue);
                    }
                    @Override
                    public void onFail_UI(final BleException e) {
                        cb.onFail_UI(e);
                    }
                });
            }
            @Override
            public void onFail_UI(final BleException e) {
                cb.onFail_UI(e);
            }
        }, sampleParam);
    }

    /**
     * Z轴的单值
     * @param sampleType
     */
    public void getValue_Z(byte sampleType, boolean isHitFlash, final Value_CB cb, SampleParam sp){
        // p decides the path: SU100T goes through the channel-setting SU100T path limited to Z,
        // and every other product sends a MATH_VALUE request directly. A null product throws
        // NullPointerException from the switch.
        Product p = bleDevice.getProduct();
        // The first hit starts a new measurement, and so the running mean of Cal_CharacterValue.
        if (isHitFlash) { count = 0; sumValue = 0; }
        switch (p) {
            // SU100T_getValue_XYZ_Real already posts its results through runUI, and these wrappers
            // post them again, so cb hears one main-loop turn later. No state callback exists on
            // this path.
            case SU100T:SU100T_getValue_XYZ(sampleType, isHitFlash, false, false, true, new Value_CB() {
                @Override
                public void onFail_UI(final BleException e) {
                    runUI(new Runnable() {
                        @Override
                        public void run() {
                            cb.onFail_UI(e);
                        }
                    });
                }
                @Override
                public void onValue_UI(final float x, final float y, final float z) {
                    runUI(new Runnable() {
                        @Override
                        public void run() {
                            cb.onValue_UI(x, y, z);
                        }
                    });
                }
            });break;
            default:{
                B1_SampleData cmmd = B1_SampleData.getInstance(bleDevice.getProduct(), sampleType, B1_SampleData.DataType.MATH_VALUE);
                // Only SU100P uses sp. blocksize and freq are converted to protocol bytes, with
                // freq truncated by the int cast, so 2560.9 becomes 2560. Other products keep the
                // values from getInstance and ignore sp.
                if(p == Product.SU100P && sp != null){
                    cmmd.setSampleLen(B1_SampleData.PointCount2Byte(sp.blocksize));
                    cmmd.setSampleRate(B1_SampleData.SampleRate2Byte((int)sp.freq));
                }
                cmmd.isX = false; cmmd.isY = false; cmmd.isZ = true;
                // btnHitFirst is set only on a first hit, after the channel flags, so the command
                // carries both before it is queued.
                if(isHitFlash) cmmd.btnHitFirst();
                exeHandler(new SampleValueHandler(cmmd) {
                    @Override
                    public void onXyz(final float x, final float y, final float z) {
                        super.onXyz(x, y, z);
                        runUI(new Runnable() {
                            @Override
                            public void run() {
                                cb.onValue_UI(x, y, z);
                            }
                        });
                    }
                    @Override
                    public void onErrorUI(final BleException e) {
                        super.onErrorUI(e);
                        runUI(new Runnable() {
                            @Override
                            public void run() {
                                cb.onFail_UI(e);
                            }
                        });
                    }

                    @Override
                    public void onState(final int state) {
                        super.onState(state);
                        runUI(new Runnable() {
                            @Override
                            public void run() {
                                if(cb instanceof ValueEx_CB) ((ValueEx_CB)cb).onState_UI(state);
                            }
                        });
                    }
                });
            }
        }
    }



    /**
     * 100T的XYZ+温度
     * @param sampleType
     * @param isX
     * @param isY
     * @param isZ
     */
    public void SU100T_getValue_XYZ_Tmp(byte sampleType, boolean isHitFlash, boolean isX, boolean isY, boolean isZ, final Value_Tmp_CB cb){
        // The same chaining as getValue_Z_Tmp, but over the SU100T path with axes chosen by the
        // caller: the temperature is read only after the XYZ values arrive.
        SU100T_getValue_XYZ(sampleType, isHitFlash, isX, isY, isZ, new Value_CB(){
            @Override
            public void onValue_UI(final float x, final float y, final float z) {
                getTmp(new Tmp_CB(){
                    @Override
                    public void onValue_UI(final float tmpValue) {
                        cb.onValue_UI(x,y,z,tmpValue);
                    }
                    @Override
                    public void onFail_UI(final BleException e) {
                        cb.onFail_UI(e);
                    }
                });
            }
            @Override
            public void onFail_UI(final BleException e) {
                cb.onFail_UI(e);
            }
        });
    }
    /**
     * 100T的XYZ数据
     * @param sampleType
     * @param isX
     * @param isY
     * @param isZ
     */
    public void SU100T_getValue_XYZ(byte sampleType, boolean isHitFlash, final boolean isX, final boolean isY, final boolean isZ, final Value_CB cb){
        // On a first hit the channel mask is written first, and sampling starts only from
        // setChannel's success callback. A rejected or failed setChannel becomes a BleException
        // carrying its message, and no sample is requested. Later hits skip the channel write and
        // sample with the mask already on the device.
        if(isHitFlash){
            setChannel(isX, isY, isZ, new SucFail() {
                @Override
                public void onSucceed_UI(String msg) {
                    // Runs on whatever thread delivers setChannel's callback. It only queues a new
                    // job, so the requests stay in the order channel set, then sample.
                    SU100T_getValue_XYZ_Real(sampleType,true,isX,isY,isZ,cb);
                }
                @Override
                public void onFailed_UI(String msg) {
                    cb.onFail_UI(new BleException(msg));
                }
            });
        }
        else SU100T_getValue_XYZ_Real(sampleType,false,isX,isY,isZ,cb);
    }

    /**
     * Every SU100T sample uses write timeout 3500 and reports only values and errors; unlike the
     * other sampling methods, it has no onState override.
     */
    private void SU100T_getValue_XYZ_Real(byte sampleType, boolean isHitFlash,final boolean isX, final boolean isY, final boolean isZ, final Value_CB cb){
        B1_SampleData cmmd = B1_SampleData.getInstance( bleDevice.getProduct(),sampleType, B1_SampleData.DataType.MATH_VALUE);
        cmmd.isX = isX; cmmd.isY = isY; cmmd.isZ = isZ;
        if(isHitFlash) cmmd.btnHitFirst();
        exeHandler(new SampleValueHandler(cmmd) {
            @Override
            public void onXyz(final float x, final float y, final float z) {
                super.onXyz(x, y, z);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onValue_UI(x, y, z);
                    }
                });
            }
            @Override
            public void onErrorUI(final BleException e) {
                super.onErrorUI(e);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onFail_UI(e);
                    }
                });
            }
        },3500);
    }



    /**
     * cb may be null. When given, it is called straight from onAck or onErrorUI without runUI, so
     * its _UI methods run on the handler's thread. Ack state 0 yields "ok" and any other state
     * "fail"; a null error gives an empty message.
     */
    protected void setChannel(boolean isXEnable, boolean isYEnable, boolean isZEnable, final SucFail cb) {
        B1_ChannelSet cmmd = new B1_ChannelSet(isXEnable,isYEnable,isZEnable);
        exeHandler(new BaseCheckHandler(cmmd){
            @Override
            public void onAck(final BB_AckData ack) {
                super.onAck(ack);
                if(cb != null){
                    if (ack.getState() == 0) cb.onSucceed_UI("ok");
                    else cb.onFailed_UI("fail");
                }
            }
            @Override
            public void onErrorUI(BleException e) {
                super.onErrorUI(e);
                if(cb != null){
                    String r = e == null ? "" : e.getMessage();
                    cb.onFailed_UI(r);
                }

            }
        });
    }


    /**
     * This overload sends sample type 0 through the two-argument getInstance, and it never clears
     * count or sumValue, unlike getValue_Z with isHitFlash.
     */
    public void getValue_Z(boolean firstHit, final Value_CB cb){

        switch ( bleDevice.getProduct()) {
            // Every case label falls through to default, so each product, and any value not
            // listed, gets the same Z-only request. A null product throws NullPointerException
            // from the switch.
            case ST:
            case SU100T:
            case SU100A:
            case SU100P:
            default:
                B1_SampleData cmmd = B1_SampleData.getInstance( bleDevice.getProduct(), (byte) 0);
                cmmd.isX = false; cmmd.isY = false; cmmd.isZ = true;
                if(firstHit) cmmd.btnHitFirst();
                exeHandler(new SampleValueHandler(cmmd) {
                    @Override
                    public void onXyz(final float x, final float y, final float z) {
                        super.onXyz(x, y, z);
                        runUI(new Runnable() {
                            @Override
                            public void run() {
                                cb.onValue_UI(x, y, z);
                            }
                        });
                    }
                    @Override
                    public void onErrorUI(final BleException e) {
                        super.onErrorUI(e);
                        runUI(new Runnable() {
                            @Override
                            public void run() {
                                cb.onFail_UI(e);
                            }
                        });
                    }

                    @Override
                    public void onState(final int state) {
                        super.onState(state);
                        runUI(new Runnable() {
                            @Override
                            public void run() {
                                if(cb instanceof ValueEx_CB) ((ValueEx_CB)cb).onState_UI(state);
                            }
                        });
                    }
                });
                break;
        }

    }


    public void setTempCoef(float co){
        tmp_coeff = co;
    }
}
