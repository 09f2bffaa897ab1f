/*
 * Scans for nearby BLE devices through the Rat singleton, lists them, and connects to the tapped
 * one. onResume and a Bluetooth ON event call open, which clears the list, starts the wave and
 * starts a scan 300 ms later. onPause, a Bluetooth OFF event and onDestroyView call close. A tap
 * shows a blocking progress dialog and picks one of three connect calls. The auto-connect switch
 * is saved in the activity's preferences.
 */
package com.prinorix.zndj.fragment;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.blankj.utilcode.util.SPUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.prinorix.zndj.R;
import com.prinorix.zndj.adapter.BleScanAdapter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.suke.widget.SwitchButton;
import com.evnelor.libskfandble.BleDevice;
import com.evnelor.libskfandble.Rat;
import com.evnelor.libskfandble.exception.ScanException;
import com.evnelor.libskfandble.interfaces.Scan_CB;
import com.evnelor.libskfandble.interfaces.SucFail;
import com.evnelor.libskfandble.ob.OB_Ble;
import com.evnelor.libskfandble.util.ByteUtil;
import com.evnelor.libskfandble.util.LogWrapper;
import com.evnelor.libskfandble.view.WaveView;
import com.evnelor.ui.custom.EventConnSuccess;
import com.evnelor.ui.custom.RxBus;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class ScanBleFragment extends TitleFragment {
    /**
     * The isUpdate flag travels in the arguments bundle so it survives fragment recreation;
     * onCreate reads it back, so instances must be built through this method.
     */
    public static ScanBleFragment newInstance(boolean isUpdate) {

        Bundle args = new Bundle();
        args.putBoolean("isUpdate", isUpdate);
        ScanBleFragment fragment = new ScanBleFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host activity that implements ConnListener is picked up automatically; otherwise
        // listener stays as set by setListener, or null.
        if (context instanceof ConnListener) {
            listener = (ConnListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null for a fragment built without newInstance, and this line would
        // then throw.
        isUpdate = getArguments().getBoolean("isUpdate");
        mContext = getActivity();
    }

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan_ble, container, false);
        _sb = view.findViewById(R.id.sb);
        _tv_sb = view.findViewById(R.id.tv_sb);
        _tvTitle = view.findViewById(R.id.tv_title);
        _tvMac = view.findViewById(R.id.tv_mac);

        mRv = view.findViewById(R.id.rv);
        _fab = view.findViewById(R.id.fab);
        mAdapter = new BleScanAdapter();
        mRv.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRv.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick( BaseQuickAdapter adapter,  View view, int position) {
                click(mAdapter.getData().get(position));
            }
        });

        // The wave is started in open and stopped in close, or when a scan fails because Bluetooth
        // is off.
        mWaveView = view.findViewById(R.id.wave);
        //设置水波纹效果
        mWaveView.setDuration(7000);
        mWaveView.setStyle(Paint.Style.FILL);
        mWaveView.setColor(Color.BLUE);
        mWaveView.setInterpolator(new LinearOutSlowInInterpolator());


        return view;
    }

    @Override
    public void onViewCreated( View view,  Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        _fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One full turn lasting 1000 ms. The scan is closed right away below and reopened
                // by the delayed open after the same 1000 ms, so the refresh ends with the spin.
                _fab.animate().rotation(_fab.getRotation() + 360)
                        .setDuration(1000)
                        .start();
                _fab.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        open();
                    }
                }, 1000);
                close();
            }
        });
        try {
            // Reads the saved auto-connect choice under key "sb", defaulting to true. If this
            // throws, _sharedPref stays null and later switch changes are not saved.
            _sharedPref = requireActivity().getPreferences(Context.MODE_PRIVATE);
            _autoConn = _sharedPref.getBoolean("sb", true);
        } catch (Exception e) {
            _autoConn = true;
        }

        _sb.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                _autoConn = isChecked;
                if (isChecked) {
                    _tv_sb.setText("自动连接");
                } else {
                    _tv_sb.setText("普通连接");
                }
                if (_sharedPref != null) {
                    _sharedPref.edit().putBoolean("sb", _autoConn).commit();
                }
            }
        });
        // Switch and label are set to the loaded value before rxBle starts listening for Bluetooth
        // state.
        _sb.setChecked(_autoConn);
        if (_autoConn) {
            _tv_sb.setText("自动连接");
        } else {
            _tv_sb.setText("普通连接");
        }

        rxBle();
    }

    Scan_CB scanCallback = new Scan_CB() {
        @Override
        public void onLeScan(final BluetoothDevice device) {
            if (TextUtils.isEmpty(device.getName())) {
                return;
            }
            // Any exception thrown while parsing the address is swallowed by the empty catch, so
            // that device is silently not listed.
            try {
                String[] split = device.getAddress().split(":");
                String splitFirst = split[0];
                String splitSecond = split[1];
                boolean firstIs4e = Arrays.equals(ByteUtil.hexString2Bytes(splitFirst), ByteUtil.hexString2Bytes("4e"));
                int secondValue = ByteUtil.bytes2int(ByteUtil.hexString2Bytes(splitSecond));
                boolean secondAtLeast22 = secondValue >= 22;
                // Devices matching 4E with that second-octet value, or 8A:80 in any letter case,
                // are added with false as the last Item argument; every other named device gets
                // true. For example, 8A:80:... gives false and 12:34:... gives true. A 4E device
                // whose second octet falls below the threshold also gives true.
                if (firstIs4e && secondAtLeast22) {
                    if (!TextUtils.isEmpty(device.getName())) {
                        // Posted through _handler so the adapter is changed on the handler's
                        // thread rather than on the scan callback's thread.
                        _handler.post(new Runnable() {

                            @Override
                            public void run() {
                                mAdapter.addItem(new BleScanAdapter.Item(device.getAddress(), device.getName(), false));

                            }
                        });
                    }
                } else if (splitFirst.equalsIgnoreCase("8A") && splitSecond.equalsIgnoreCase("80")) {
                    if (!TextUtils.isEmpty(device.getName())) {
                        _handler.post(new Runnable() {

                            @Override
                            public void run() {
                                mAdapter.addItem(new BleScanAdapter.Item(device.getAddress(), device.getName(), false));
                            }
                        });
                    }

                } else {
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.addItem(new BleScanAdapter.Item(device.getAddress(), device.getName(), true));
                        }
                    });
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Any device Rat returns as first is disconnected before a new connection starts. The user
     * cannot dismiss the progress dialog, so each route has to cancel it. Items whose isCWY() is
     * true use connTmp with its own timeout and toasts. Other items use connectDevice_Update when
     * the fragment was made for an update, or connectDevice_Normal otherwise; both end in
     * connSuccess or connFail.
     */
    private void click(final BleScanAdapter.Item item) {
        BleDevice firstBleDevice = Rat.getInstance().getFirstBleDevice();
        if (firstBleDevice != null) {
            Rat.getInstance().disConnectDevice(firstBleDevice.get_macAddress());
            LogWrapper.i("ContentValues", "断开连接...");
        }
        connDialog = new MaterialDialog.Builder(mContext)
                .cancelable(false)
                .title("正在连接设备...").progress(true, 0).progressIndeterminateStyle(true).show();

        if (item.isCWY()) {
            // Fires once on the main thread after 5 seconds, cancelling the dialog and showing a
            // failure toast, unless a connTmp callback unsubscribes it first.
            final Subscription timeout = Observable.just(1).delay(5, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Integer>() {
                @Override
                public void call(Integer integer) {
                    connDialog.cancel();
                    Toast.makeText(mContext, "连接失败", Toast.LENGTH_SHORT).show();
                }
            });
            // Both callbacks stop the timeout before touching the dialog, so a pending timeout
            // cannot fire after a result has arrived. The library's own message is shown either
            // way.
            Rat.getInstance().connTmp(_autoConn, item.getMac(), new SucFail() {
                @Override
                public void onSucceed_UI(String msg) {
                    timeout.unsubscribe();
                    connDialog.cancel();
                    Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();

                }

                @Override
                public void onFailed_UI(String msg) {
                    timeout.unsubscribe();
                    connDialog.cancel();
                    Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                }
            });
            // Items on this route never reach connSuccess, so they stay in the list and no
            // EventConnSuccess is posted.
            return;
        }
        if (isUpdate) {
            Rat.getInstance().connectDevice_Update(item.getMac(), new SucFail() {
                @Override
                public void onSucceed_UI(String msg) {
                    connSuccess(item);
                }

                @Override
                public void onFailed_UI(String msg) {
                    connFail();
                }
            });
        } else {
            Rat.getInstance().connectDevice_Normal(_autoConn, item.getMac(), new SucFail() {
                @Override
                public void onSucceed_UI(String msg) {
                    connSuccess(item);
                }

                @Override
                public void onFailed_UI(String msg) {
                    connFail();
                }
            });
        }
    }

    /**
     * Runs on resume, on a Bluetooth ON event and after the FAB spin; old results are cleared
     * before the delayed scan begins.
     */
    private void open() {
        mWaveView.start();
        mAdapter.clear();
        startScan();

    }

    private void close() {
        mWaveView.stopImmediately();
        mAdapter.clear();
        Rat.getInstance().stopScan();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the scan and the wave before the view is released, then ends the Bluetooth state
        // subscription opened by rxBle.
        close();
        if (_sub != null)
            _sub.unsubscribe();
    }

    BleScanAdapter mAdapter;
    RecyclerView mRv;
    WaveView mWaveView;
    SwitchButton _sb;
    MaterialDialog connDialog;
    FloatingActionButton _fab;
    /**
     * Auto-connect choice passed to connectDevice_Normal and connTmp; onViewCreated replaces it
     * with the saved value.
     */
    boolean _autoConn = true;
    SharedPreferences _sharedPref;
    TextView _tv_sb, _tvTitle, _tvMac;
    Context mContext;
    boolean isUpdate = false;
    /**
     * Bound to the looper of the thread that constructs the fragment; scan results are posted
     * through it.
     */
    Handler _handler = new Handler();
    ConnListener listener;
    Subscription _sub;

    @Override
    public void onResume() {
        super.onResume();
        open();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scanning stops while the screen is away; onResume starts it again.
        close();
    }

    /**
     * Removes the connected device from the scan list and announces the connection on RxBus. The
     * listener, if set, is notified 500 ms later through mRv.
     */
    private void connSuccess(BleScanAdapter.Item item) {
        // This does nothing unless connDialog is set, which click always does before connecting.
        if (connDialog != null) {
            connDialog.cancel();
            Toast.makeText(mContext, "连接建立完成！", Toast.LENGTH_SHORT).show();
            mAdapter.removeItem(item.getMac());
            RxBus.getDefault().post(new EventConnSuccess());

            if (listener != null) {
                mRv.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess();
                    }
                }, 500);
            }
        }
    }

    /**
     * Shows a dialog advising a refresh and a retry; the list is left unchanged.
     */
    private void connFail() {
        if (connDialog != null) {
            connDialog.cancel();
            new MaterialDialog.Builder(mContext)
                    .title("提示：").content("连接建立失败,建议点击刷新按钮后，重新连接。").positiveText("知道了").show();
        }
    }

    @Override
    public String getTitle() {
        return "扫描蓝牙";
    }

    public interface ConnListener {
        void onSuccess();
    }

    public void setListener(ConnListener listener) {
        this.listener = listener;
    }

    /**
     * The scan starts 300 ms after open, through mRv's message queue. A ScanException for OFF
     * clears the list, stops the wave and offers to enable Bluetooth, which only happens if the
     * "AppState" preference reads "Foreground". Conn_No_GPS shows the library's message. Any other
     * state is ignored and the wave keeps running.
     */
    private void startScan() {
        mRv.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Rat.getInstance().startScan(scanCallback);
                } catch (ScanException e) {
                    if (e.getOb_ble() == OB_Ble.OFF) {
                        mAdapter.clear();
                        mWaveView.stopImmediately();
                        new MaterialDialog.Builder(mContext)
                                .title("提示").content("蓝牙处于关闭状态").positiveText("打开").onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick( MaterialDialog dialog,  DialogAction which) {
                                if (SPUtils.getInstance().getString("AppState").equals("Foreground")) {
                                    Rat.getInstance().enableBluetooth();
                                }
                            }
                        }).show();
                    } else if (e.getOb_ble() == OB_Ble.Conn_No_GPS) {
                        new MaterialDialog.Builder(mContext)
                                .title("提示").content(e.getOb_ble().msg()).positiveText("知道了").show();
                    }
                }
            }
        }, 300);

    }

    /**
     * Only ON and OFF are acted on; other states leave the scan as it is. onDestroyView ends this
     * subscription.
     */
    private void rxBle() {
        _sub = Rat.getInstance().Observable_Ble().subscribe(new Action1<OB_Ble>() {
            @Override
            public void call(OB_Ble ob_ble) {
                if (ob_ble == OB_Ble.ON) {
                    open();
                } else if (ob_ble == OB_Ble.OFF) {
                    close();
                }
            }
        });
    }
}
