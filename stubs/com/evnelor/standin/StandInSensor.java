// Stand-in for the BLE devices the library talks to (a device: not rebuilt, only a plain stand-in
// that lets the code run). Two kinds: the vibration sensor (MAC 4E:20:..) and the temperature gun
// (ST, any other MAC). Each checks the CRC of every frame written to it and answers through
// notifications, 20 bytes at a time, from its own state. Robolectric's Bluetooth shadows carry it
// (ShadowSensorAdapter, ShadowSensorDevice, ShadowSensorGatt, registered in robolectric.properties).
package com.evnelor.standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.evnelor.libskfandble.component.Crc8;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInSensor {
    public static final UUID SERVICE = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7");
    public static final UUID WRITE = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cba");
    public static final UUID NOTIFY = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb8");
    public static final String SENSOR_MAC = "4E:20:00:00:00:01";
    public static final String GUN_MAC = "C0:11:00:00:00:02";
    private static final int[] RATES = {0, 1280, 2560, 5120, 12800, 25600, 51200, 102400};
    private static final Map<String, StandInSensor> ALL = new LinkedHashMap<>();
    private static Object owner;

    /** One vibration sensor and one temperature gun, as new for each run of the app. */
    private static Map<String, StandInSensor> devices() {
        if (owner != RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication();
            ALL.clear();
            ALL.put(SENSOR_MAC, new StandInSensor(SENSOR_MAC, "SU-100A", false));
            ALL.put(GUN_MAC, new StandInSensor(GUN_MAC, "ST-01", true));
        }
        return ALL;
    }

    /** The devices start as new at their next look-up. */
    public static synchronized void reset() {
        owner = null;
    }

    public static synchronized StandInSensor find(String mac) {
        return mac == null ? null : devices().get(mac.toUpperCase());
    }

    public static synchronized Collection<StandInSensor> all() {
        return new ArrayList<>(devices().values());
    }

    public final String mac;
    public final boolean gun;
    public volatile String name;
    /** Answered to the product query (C1). */
    public volatile String product;
    public volatile float battery = 0.8f, temperature = 36.5f, modulus = 0.01f, speed = 1480f;
    /** The vibration: a sine of this frequency (Hz) and peak acceleration (m/s²). */
    public volatile double frequency = 100, amplitude = 10;
    public volatile int sleepSeconds = 600, shutdownSeconds = 3600;
    public volatile String sn = "SN000000001";
    public volatile boolean poweredDown, envelopeCalibrated, inBootloader;
    public volatile byte[] codeVersion = {0, 2, 1, 1}, iapVersion = {0, 0, 0, 1}, hardware = {1, 0, 0, 2};
    /** Index of a raw AD packet left out of the next bulk, sent again when asked for (C3); -1: none. */
    public volatile int dropPacket = -1;
    /** Firmware received through IAP, kept once the stop frame agrees with it. */
    public volatile byte[] firmware;
    /** Every frame written to the device, in order. */
    public final List<byte[]> written = new ArrayList<>();

    private int channels = 4;
    private final Map<Integer, byte[]> packets = new LinkedHashMap<>();
    private final ByteArrayOutputStream iapData = new ByteArrayOutputStream();
    private final ExecutorService out = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "sensor " + StandInSensor.this.toString());
        t.setDaemon(true);
        return t;
    });

    StandInSensor(String mac, String name, boolean gun) {
        this.mac = mac;
        this.name = name;
        this.gun = gun;
        this.product = gun ? "ST" : "SU-100A";
    }

    /** The service BleDevice looks up: a write characteristic and a notify one. */
    static BluetoothGattService service() {
        BluetoothGattService s = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        s.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        s.addCharacteristic(new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ));
        return s;
    }

    /** Takes a written frame; the answer follows on the sensor's own thread. */
    void onWrite(final BluetoothGatt gatt, final BluetoothGattCallback callback, byte[] value) {
        final byte[] frame = value.clone();
        synchronized (written) {
            written.add(frame);
        }
        out.execute(() -> {
            BluetoothGattCharacteristic ch = gatt.getService(SERVICE).getCharacteristic(NOTIFY);
            for (byte[] reply : answer(frame)) {
                for (int i = 0; i < reply.length; i += 20) {
                    ch.setValue(Arrays.copyOfRange(reply, i, Math.min(reply.length, i + 20)));
                    callback.onCharacteristicChanged(gatt, ch);
                }
            }
        });
    }

    /** Sends one SKF value frame (DE peak, DE RMS, DE crest, HFD RMS, temperature, data type). */
    public void streamSkf(BluetoothGatt gatt, BluetoothGattCallback callback) {
        final byte[] f = frame(0xC9, floats((float) amplitude, (float) (amplitude / Math.sqrt(2)), (float) Math.sqrt(2), 0f, temperature), new byte[]{0});
        out.execute(() -> {
            BluetoothGattCharacteristic ch = gatt.getService(SERVICE).getCharacteristic(NOTIFY);
            ch.setValue(f);
            callback.onCharacteristicChanged(gatt, ch);
        });
    }

    synchronized List<byte[]> answer(byte[] f) {
        List<byte[]> r = new ArrayList<>();
        if (f.length < 4 || poweredDown) return r;
        if (f[0] == (byte) 0xBF) {
            r.add(iapTrans(f));
            return r;
        }
        byte[] c = f.clone();
        c[3] = c[2];
        if (f[0] != (byte) 0xB1 || (f[2] & 0xFF) != f.length) return one(r, ack(1));
        if (Crc8.calcCrc8(c) != f[3]) return one(r, ack(2));
        int cmd = f[1] & 0xFF;
        ByteBuffer p = ByteBuffer.wrap(f, 4, f.length - 4).order(ByteOrder.LITTLE_ENDIAN);
        if (gun) {
            if (cmd == 0xCF) return one(r, frame(0xCF, floats(1f, temperature), new byte[]{0}));
            if (cmd == 0xC1) return one(r, frame(0xC1, product.getBytes(StandardCharsets.US_ASCII)));
            return one(r, ack(4));
        }
        switch (cmd) {
            case 0xC1: return one(r, frame(0xC1, product.getBytes(StandardCharsets.US_ASCII)));
            case 0xD5: return one(r, frame(0xD5, floats(battery)));
            case 0xD8: return one(r, frame(0xD8, ints(sleepSeconds, shutdownSeconds)));
            case 0xD6: sleepSeconds = p.getInt(); shutdownSeconds = p.getInt(); return one(r, ack(0));
            case 0xD2:
                if (!new String(f, 4, 6, StandardCharsets.US_ASCII).equals("000000")) return one(r, ack(4));
                name = new String(f, 10, f.length - 10, StandardCharsets.UTF_8);
                return one(r, ack(0));
            case 0xD3: return one(r, frame(0xD3, hardware, sn.substring(sn.length() - 4).getBytes(StandardCharsets.US_ASCII), new byte[]{0x26, 0x12, 0x01, 0x00}, new byte[]{1, 0, 0, 0}));
            case 0xD0: return one(r, frame(0xD0, floats(modulus)));
            case 0xD1: modulus = p.getFloat(); return one(r, ack(0));
            case 0xCA: sn = new String(f, 4, 11, StandardCharsets.US_ASCII); return one(r, ack(0));
            case 0xCB: return one(r, frame(0xCB, sn.getBytes(StandardCharsets.US_ASCII)));
            case 0xCE: poweredDown = true; return one(r, frame(0xCE));
            case 0xC4: return one(r, frame(0xC4, floats(temperature)));
            case 0xC7:
                if (f.length == 4) return one(r, frame(0xC7, floats(speed)));
                channels = f[5];
                return one(r, ack(0));
            case 0xDA:
                if (f.length != 4) return one(r, ack(4));
                envelopeCalibrated = true;
                return one(r, ack(0));
            case 0xC0: return sample(f[4], f[5], f[6], f[7]);
            case 0xC3: {
                byte[] again = packets.get(p.remaining() >= 2 ? p.getShort() & 0xFFFF : p.get() & 0xFF);
                return one(r, again != null ? again : ack(4));
            }
            case 0xE0: return one(r, frame(0xE0, iapVersion, codeVersion, inBootloader ? new byte[]{0x19, (byte) 0x89, 0x45, 0x13} : new byte[]{0x06, 0x03, 0x58, 0x53}));
            case 0xE5: inBootloader = true; return one(r, ack(0));
            case 0xE1: iapData.reset(); return one(r, ack(inBootloader ? 0 : 6));
            case 0xE2: {
                if (!inBootloader) return one(r, ack(6));
                int size = p.getInt();
                if (size != iapData.size()) return one(r, ack(4));
                firmware = iapData.toByteArray();
                codeVersion = Arrays.copyOfRange(f, 12, 16);
                inBootloader = false;
                return one(r, ack(0));
            }
            default: return one(r, ack(4));
        }
    }

    /** C0: a value per enabled axis (X, Y, Z), the AD modulus, or raw AD in head and packets. */
    private List<byte[]> sample(byte signalType, byte dataType, byte sampleLen, byte sampleRate) {
        List<byte[]> r = new ArrayList<>();
        int axes = Integer.bitCount(channels & 7);
        if (dataType == 0 || dataType == 5) {
            double w = 2 * Math.PI * frequency;
            float v = signalType == 1 ? (float) (amplitude / w * 1000 / Math.sqrt(2))
                    : signalType == 2 ? (float) (2 * amplitude / (w * w) * 1e6)
                    : signalType == 3 ? (float) (2 * amplitude) : (float) amplitude;
            float[] vs = new float[axes];
            Arrays.fill(vs, v);
            return one(r, frame(0xC0, floats(vs)));
        }
        if (dataType == 6) {
            float[] ms = new float[axes];
            Arrays.fill(ms, modulus);
            return one(r, frame(0xC0, floats(ms)));
        }
        if (dataType == 7 && battery < 0.05f) return one(r, ack(7)); // too low to sample raw AD
        if (dataType != 7 || sampleLen < 1 || sampleLen > 7 || sampleRate < 1 || sampleRate > 7) return one(r, ack(4));
        int n = 512 << (sampleLen - 1);
        ByteBuffer ad = ByteBuffer.allocate(2 * n).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < n; i++) {
            ad.putShort((short) Math.round(2000 + amplitude / modulus * Math.sin(2 * Math.PI * frequency * i / RATES[sampleRate])));
        }
        byte[] data = ad.array();
        int num = (data.length + 13) / 14;
        for (int axis = 0; axis < axes; axis++) {
            packets.clear();
            r.add(frame(0xA0, ints(data.length), new byte[]{(byte) num, (byte) (num >> 8), 14, 0}));
            for (int i = 0; i < num; i++) {
                byte[] pk = frame(0xA5, new byte[]{(byte) i, (byte) (i >> 8)}, Arrays.copyOfRange(data, 14 * i, Math.min(data.length, 14 * i + 14)));
                packets.put(i, pk);
                if (i != dropPacket) r.add(pk);
            }
        }
        dropPacket = -1;
        return r;
    }

    /** BF: one block of firmware; its CRC sits at [1], taken with the length there. */
    private byte[] iapTrans(byte[] f) {
        byte[] c = f.clone();
        c[1] = (byte) f.length;
        byte[] index = {f[2], f[3]};
        if (Crc8.calcCrc8(c) != f[1] || !inBootloader) return frame(0xEF, index, new byte[]{2, 0});
        iapData.write(f, 4, f.length - 4);
        return frame(0xEF, index, new byte[]{0, 0});
    }

    private static List<byte[]> one(List<byte[]> r, byte[] f) {
        r.add(f);
        return r;
    }

    private static byte[] ack(int state) {
        return frame(0xAF, new byte[]{(byte) state});
    }

    /** BB cmd len crc + payload, the CRC taken with the length in its place. */
    static byte[] frame(int cmd, byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0xBB);
        b.write(cmd);
        b.write(0);
        b.write(0);
        for (byte[] part : parts) b.write(part, 0, part.length);
        byte[] f = b.toByteArray();
        f[2] = f[3] = (byte) f.length;
        f[3] = Crc8.calcCrc8(f);
        return f;
    }

    private static byte[] floats(float... fs) {
        ByteBuffer b = ByteBuffer.allocate(4 * fs.length).order(ByteOrder.LITTLE_ENDIAN);
        for (float f : fs) b.putFloat(f);
        return b.array();
    }

    private static byte[] ints(int... is) {
        ByteBuffer b = ByteBuffer.allocate(4 * is.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int i : is) b.putInt(i);
        return b.array();
    }
}
