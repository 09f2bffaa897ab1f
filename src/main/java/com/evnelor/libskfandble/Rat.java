/*
 * Holds one process-wide manager over the default Bluetooth adapter: init builds it and every
 * later caller reaches it through getInstance. The constructor seeds bleState from the adapter and
 * keeps it current through an ACTION_STATE_CHANGED receiver, so Observable_Ble subscribers get the
 * latest state at once and then each change. Each connect call makes a fresh SKFBleDevice and adds
 * it to devices, and a device leaves that list through onDeviceRelease or resetBle. Scanning keeps
 * one callback at a time, and scan results and reset replies are posted to the main thread through
 * mainHandler.
 */
package com.evnelor.libskfandble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.evnelor.libskfandble.exception.ScanException;
import com.evnelor.libskfandble.interfaces.Scan_CB;
import com.evnelor.libskfandble.interfaces.SucFail;
import com.evnelor.libskfandble.ob.OB_Ble;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.Observable;
import rx.subjects.BehaviorSubject;

/**
 * The BLE manager: owns the adapter, scans, builds one BleDevice per link and keeps the linked
 * ones, and reports the adapter's state. Started once by the Application through init.
 */
@SuppressLint("MissingPermission")
public class Rat {
    /**
     * Null until init runs, so getInstance called before that returns null.
     */
    private static Rat instance;

    /**
     * The application context, so the manager holds no Activity alive.
     */
    private final Context context;
    /**
     * Null on a device without Bluetooth; enableBluetooth, startScan and stopScan check it before
     * use.
     */
    private final BluetoothAdapter adapter;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write: each loop walks a snapshot, so if a device removes itself through
     * onDeviceRelease while disConnectDevice or resetBle iterate, the loop still finishes.
     */
    private final List<BleDevice> devices = new CopyOnWriteArrayList<>();
    /**
     * A BehaviorSubject replays its latest value, so a new subscriber learns the adapter state
     * without waiting for a change.
     */
    private final BehaviorSubject<OB_Ble> bleState;
    /**
     * The one live scan callback; stopLeScan needs this same instance, so it is kept until
     * stopScan.
     */
    private BluetoothAdapter.LeScanCallback scanCallback;
    /** Carries the ACTION_DISCONNECTED broadcasts that BleDevice sends. */
    private final Service service;

    private Rat(final Context context) {
        this.context = context.getApplicationContext();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter the state starts as OFF.
        bleState = BehaviorSubject.create(adapter != null && adapter.isEnabled() ? OB_Ble.ON : OB_Ble.OFF);
        // Built here rather than by the system, so no Service lifecycle calls run on it; the
        // instance initializer attaches the application context so it works as a Context.
        service = new Service() {
            {
                attachBaseContext(Rat.this.context);
            }

            @Override
            public IBinder onBind(Intent intent) {
                return null;
            }
        };
        // Only STATE_ON and STATE_OFF are forwarded, so the turning-on and turning-off steps leave
        // bleState unchanged.
        this.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // An intent without the extra counts as STATE_OFF.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                if (state == BluetoothAdapter.STATE_ON) bleState.onNext(OB_Ble.ON);
                else if (state == BluetoothAdapter.STATE_OFF) bleState.onNext(OB_Ble.OFF);
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Each call builds a new manager with its own receiver; devices held by an earlier instance
     * aren't carried over.
     */
    public static synchronized void init(Context context) {
        instance = new Rat(context);
    }

    public static Rat getInstance() {
        return instance;
    }

    public Service getmBluetoothLeService() {
        return service;
    }

    public Observable<OB_Ble> Observable_Ble() {
        return bleState.asObservable();
    }

    /**
     * Only asks the adapter to turn on and returns at once; the result arrives later as ON through
     * the state receiver.
     */
    public void enableBluetooth() {
        if (adapter != null && !adapter.isEnabled()) adapter.enable();
    }

    /**
     * Scan results reach cb on the main thread. Throws when Bluetooth is off, or, before Android
     * 12, when location permission or location itself is off (scans then need them).
     */
    public void startScan(final Scan_CB cb) throws ScanException {
        // The checks run in order, so Bluetooth off is reported before any location error; e.g. on
        // Android 11 with Bluetooth on and permission granted but GPS and network location both
        // off, the third check throws Conn_No_GPS.
        if (adapter == null || !adapter.isEnabled()) throw new ScanException(OB_Ble.OFF);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                throw new ScanException(OB_Ble.Conn_No_Location);
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Either provider being on is enough; a null LocationManager skips this check.
            if (lm != null && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                throw new ScanException(OB_Ble.Conn_No_GPS);
        }
        // Stops any earlier scan first, so only one callback is registered and the previous cb
        // stops getting results.
        stopScan();
        scanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                // Nothing here filters repeats: each report is posted as it comes, and rssi and
                // scanRecord are dropped.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onLeScan(device);
                    }
                });
            }
        };
        adapter.startLeScan(scanCallback);
    }

    public void stopScan() {
        // Does nothing when no scan runs; clearing the field tells the next call there is nothing
        // to stop.
        if (scanCallback != null && adapter != null) adapter.stopLeScan(scanCallback);
        scanCallback = null;
    }

    public void connectDevice_Normal(boolean autoConn, String mac, SucFail cb) {
        // A new device on every call; an earlier device for the same mac stays in the list until
        // it is released.
        newDevice().connect_Normal(autoConn, mac, cb);
    }

    public void connectDevice_Update(String mac, SucFail cb) {
        // The same path as connTmp, with autoConn always false.
        newDevice().connect_Update(false, mac, cb);
    }

    /**
     * The temperature gun is known by its address; its device keeps the product it starts with
     * (ST), as no product query is made.
     */
    public void connTmp(boolean autoConn, String mac, SucFail cb) {
        newDevice().connect_Update(autoConn, mac, cb);
    }

    /**
     * Listed before connecting, so the device is in devices while its link is still being made;
     * getConnectedDevice filters on isConnected.
     */
    private BleDevice newDevice() {
        BleDevice device = new SKFBleDevice(context, adapter);
        devices.add(device);
        return device;
    }

    /**
     * Called by a BleDevice once its link is released.
     */
    public void onDeviceRelease(BleDevice device) {
        // Removes by equals; a device already gone, e.g. after resetBle cleared the list, makes
        // this a no-op.
        devices.remove(device);
    }

    /**
     * Every listed device with that address is told to disconnect, as several may share it; a null
     * mac matches none.
     */
    public void disConnectDevice(String mac) {
        for (BleDevice d : devices) {
            if (mac != null && mac.equals(d.get_macAddress())) d.disConnect();
        }
    }

    public List<BleDevice> getConnectedDevice() {
        List<BleDevice> list = new ArrayList<>();
        for (BleDevice d : devices) if (d.isConnected()) list.add(d);
        return list;
    }

    /**
     * The first connected device in the order the devices were created, or null when none is
     * connected.
     */
    public BleDevice getFirstBleDevice() {
        List<BleDevice> list = getConnectedDevice();
        return list.isEmpty() ? null : list.get(0);
    }

    public boolean haveAnyConnect() {
        return !getConnectedDevice().isEmpty();
    }

    /**
     * True when any connected device reports product ST; devices still linking don't count.
     */
    public boolean haveAnyTemGun() {
        for (BleDevice d : getConnectedDevice()) if (d.getProduct() == Product.ST) return true;
        return false;
    }

    /**
     * Drops every link and scan, so a device can be linked afresh (e.g. for a firmware update).
     */
    public void resetBle(final SucFail cb) {
        // Scan stopped, each device told to disconnect, then the list dropped, so later
        // onDeviceRelease calls find nothing to remove.
        stopScan();
        for (BleDevice d : devices) d.disConnect();
        devices.clear();
        // cb gets "ok" on the main thread without waiting for the links to close.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cb.onSucceed_UI("ok");
            }
        });
    }
}
