/*
 * Drives each library job end to end against two StandInSensor devices, a vibration sensor and a
 * temperature gun. Their public fields set what they report and record what was written to them.
 * Every job reports through callbacks delivered on the main looper, so the helpers start a job and
 * then poll with await, idling that looper until a result lands. Most tests call connect first,
 * because a Recipe wraps the device Rat holds after a successful link; the firmware tests link
 * through connectDevice_Update instead.
 */
package com.evnelor.libskfandble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.evnelor.libskfandble.easy.Recipe;
import com.evnelor.libskfandble.easy.UpdateCenter;
import com.evnelor.libskfandble.exception.BleException;
import com.evnelor.libskfandble.exception.ScanException;
import com.evnelor.libskfandble.handler.SKFSampleValueHandler;
import com.evnelor.libskfandble.interfaces.Battery_CB;
import com.evnelor.libskfandble.interfaces.CodeV_CB;
import com.evnelor.libskfandble.interfaces.JustFloat_CB;
import com.evnelor.libskfandble.interfaces.MBP_CB;
import com.evnelor.libskfandble.interfaces.Modulus_CB;
import com.evnelor.libskfandble.interfaces.Product_CB;
import com.evnelor.libskfandble.interfaces.Sleep_CB;
import com.evnelor.libskfandble.interfaces.SucFail;
import com.evnelor.libskfandble.interfaces.Update_CB;
import com.evnelor.libskfandble.interfaces.Value_CB;
import com.evnelor.libskfandble.interfaces.Value_SKF_CB;
import com.evnelor.libskfandble.ob.OB_Ble;
import com.evnelor.standin.StandInSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Each job of the library, driven as the BLE screens drive it, against the stand-in devices. */
@RunWith(RobolectricTestRunner.class)
public class SensorJobsTest {
    /**
     * Looked up by MAC for each test; fields such as frequency or battery set before connecting
     * fix what the device answers.
     */
    final StandInSensor sensor = StandInSensor.find(StandInSensor.SENSOR_MAC);
    final StandInSensor gun = StandInSensor.find(StandInSensor.GUN_MAC);

    /**
     * Polls for up to 20 seconds, idling the main looper between checks so that posted callbacks
     * can run; a result that never comes fails the test instead of hanging it.
     */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            ShadowLooper.idleMainLooper();
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Folds both outcomes into one string prefixed "ok " or "fail ", so one assertEquals checks
     * both the outcome and its message.
     */
    static SucFail into(AtomicReference<String> r) {
        return new SucFail() {
            public void onSucceed_UI(String v) { r.set("ok " + v); }
            public void onFailed_UI(String e) { r.set("fail " + e); }
        };
    }

    /**
     * Runs one callback job and returns its first reported outcome; a job that never answers times
     * out in await.
     */
    static String call(java.util.function.Consumer<SucFail> job) {
        AtomicReference<String> r = new AtomicReference<>();
        job.accept(into(r));
        await(() -> r.get() != null);
        return r.get();
    }

    /**
     * Asserts that the normal link succeeds with the library's success text, then wraps whichever
     * device Rat lists first.
     */
    static Recipe connect(String mac) {
        assertEquals("ok 连接成功！", call(cb -> Rat.getInstance().connectDevice_Normal(false, mac, cb)));
        return Recipe.newInstance(Rat.getInstance().getFirstBleDevice());
    }

    /**
     * A failure is stored as NaN, which ends the wait and then fails any numeric assertion made
     * with a delta.
     */
    static float value(Recipe recipe, byte signalType) {
        AtomicReference<Float> z = new AtomicReference<>();
        recipe.getValue_Z(signalType, true, new Value_CB() {
            public void onValue_UI(float x, float y, float v) { z.set(v); }
            public void onFail_UI(BleException e) { z.set(Float.NaN); }
        }, null);
        await(() -> z.get() != null);
        return z.get();
    }

    /** Waveform, spectrum and value per axis from getBulk_MbpByRaw, keyed "box z", "pinpu z", "value z". */
    static Map<String, Object> bulk(Recipe recipe, byte signalType, boolean x, boolean y, boolean z) {
        // Keys join a kind with the axis, so asking for several axes keeps their arrays apart.
        Map<String, Object> got = new ConcurrentHashMap<>();
        recipe.getBulk_MbpByRaw(signalType, x, y, z, new MBP_CB() {
            public void onMathValue_UI(float v, XYZ a) { got.put("value " + a, v); }
            public void onBoxing_UI(float[] v, XYZ a) { got.put("box " + a, v); }
            public void onPinpu_UI(float[] v, XYZ a) { got.put("pinpu " + a, v); }
            public void onPinpu_Complex_UI(byte[] v, XYZ a) { got.put("complex " + a, v); }
            public void onCompleted_UI() { got.put("done", true); }
            public void onFail_UI(BleException e) { got.put("fail", e); }
        }, null);
        // Ends on completion or failure; the assert then turns a failure into a test failure
        // rather than a missing key later on.
        await(() -> got.containsKey("done") || got.containsKey("fail"));
        assertFalse(got.containsKey("fail"));
        return got;
    }

    /**
     * Index of the largest bin, keeping the first one on ties; an empty spectrum gives 0.
     */
    static int peak(float[] spectrum) {
        int at = 0;
        for (int i = 1; i < spectrum.length; i++) if (spectrum[i] > spectrum[at]) at = i;
        return at;
    }

    @Test
    public void scanFindsBothKindsAndBluetoothState() throws Exception {
        List<String> found = new CopyOnWriteArrayList<>();
        List<OB_Ble> states = new CopyOnWriteArrayList<>();
        // Records every Bluetooth state pushed to the subscriber; it is checked before the adapter
        // is disabled, when it should hold just ON.
        Rat.getInstance().Observable_Ble().subscribe(states::add);
        Rat.getInstance().startScan((BluetoothDevice d) -> found.add(d.getAddress() + " " + d.getName()));
        // Both devices advertise, and the order asserted below is the order in which the scan
        // reported them.
        await(() -> found.size() == 2);
        Rat.getInstance().stopScan();
        assertEquals(Arrays.asList(StandInSensor.SENSOR_MAC + " SU-100A", StandInSensor.GUN_MAC + " ST-01"), found);
        assertEquals(Arrays.asList(OB_Ble.ON), states);

        // With the adapter off, startScan throws instead of scanning, and the exception carries
        // the OFF state.
        BluetoothAdapter.getDefaultAdapter().disable();
        try {
            Rat.getInstance().startScan(d -> { });
            fail();
        } catch (ScanException e) {
            assertEquals(OB_Ble.OFF, e.getOb_ble());
        }
        // enableBluetooth turns the adapter on directly, as the assert right after it shows.
        Rat.getInstance().enableBluetooth();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    /**
     * A normal link also asks the device for its product, so product and name are known as soon as
     * the success callback arrives.
     */
    @Test
    public void connectNormalAsksTheProductThenDisconnects() throws Exception {
        connect(StandInSensor.SENSOR_MAC);
        BleDevice d = Rat.getInstance().getFirstBleDevice();
        assertEquals(Product.SU100A, d.getProduct());
        assertEquals("SU-100A", d.getDeviceName());
        assertFalse(Rat.getInstance().haveAnyTemGun());
        // Captured before disconnecting, because the job manager's thread is expected to end with
        // the link; join waits at most 2 seconds.
        Thread worker = d.get_jobManager().worker; // idle, waiting for a job
        Rat.getInstance().disConnectDevice(StandInSensor.SENSOR_MAC);
        assertFalse(Rat.getInstance().haveAnyConnect());
        assertTrue(Rat.getInstance().getConnectedDevice().isEmpty());
        worker.join(2000);
        assertFalse(worker.isAlive());
    }

    /**
     * An auto-connect link stops counting as connected once the GATT shadow reports a
     * disconnection, even though auto-connect was asked for.
     */
    @Test
    public void autoConnectLinkDroppedIsNotConnected() {
        assertEquals("ok 连接成功！", call(cb -> Rat.getInstance().connectDevice_Normal(true, StandInSensor.SENSOR_MAC, cb)));
        Shadows.shadowOf(Rat.getInstance().getFirstBleDevice()._Gatt).notifyDisconnection(StandInSensor.SENSOR_MAC);
        assertFalse(Rat.getInstance().haveAnyConnect());
    }

    @Test
    public void connectForUpdateAndResetBle() {
        assertEquals("ok 连接成功！", call(cb -> Rat.getInstance().connectDevice_Update(StandInSensor.SENSOR_MAC, cb)));
        assertTrue(Rat.getInstance().haveAnyConnect());
        // An update link writes nothing to the sensor, unlike a normal link, which asks for the
        // product.
        assertTrue(sensor.written.isEmpty());
        // resetBle reports a plain ok and leaves no link.
        assertEquals("ok ok", call(cb -> Rat.getInstance().resetBle(cb)));
        assertFalse(Rat.getInstance().haveAnyConnect());
    }

    @Test
    public void temperatureGun() {
        gun.temperature = 41.25f;
        assertEquals("ok 连接成功！", call(cb -> Rat.getInstance().connTmp(false, StandInSensor.GUN_MAC, cb)));
        assertTrue(Rat.getInstance().haveAnyTemGun());
        AtomicReference<Float> t = new AtomicReference<>();
        // The gun's getValue_Z takes no signal type, and its reading arrives as the z value.
        Recipe.newInstance(Rat.getInstance().getFirstBleDevice()).getValue_Z(true, new Value_CB() {
            public void onValue_UI(float x, float y, float z) { t.set(z); }
            public void onFail_UI(BleException e) { t.set(Float.NaN); }
        });
        await(() -> t.get() != null);
        assertEquals(41.25f, t.get(), 1e-4);
    }

    @Test
    public void releasedInTheTemperatureWaitTheSameDeviceLinksAgain() {
        assertEquals("ok 连接成功！", call(cb -> Rat.getInstance().connTmp(false, StandInSensor.GUN_MAC, cb)));
        BleDevice d = Rat.getInstance().getFirstBleDevice();
        // The temperature job is written and then waits in state CMD_ST_TEMP_EX for an answer that
        // never comes.
        gun.poweredDown = true; // answers nothing: the temperature read waits
        Recipe.newInstance(d).getValue_Z(true, new Value_CB() {
            public void onValue_UI(float x, float y, float z) { }
            public void onFail_UI(BleException e) { }
        });
        await(() -> !gun.written.isEmpty() && d.state == BleDevice.CMD_ST_TEMP_EX);
        // Disconnecting during that wait must release it; otherwise the product query below would
        // queue behind the stuck read and time out.
        d.disConnect();
        gun.poweredDown = false;
        // Relinks the same BleDevice object rather than a fresh one taken from Rat.
        assertEquals("ok 连接成功！", call(cb -> d.connect_Update(false, StandInSensor.GUN_MAC, cb)));
        AtomicReference<Product> p = new AtomicReference<>();
        Recipe.newInstance(d).getProductId(new Product_CB() {
            public void onProduct_UI(Product v) { p.set(v); }
            public void onFail_UI(BleException e) { }
        });
        await(() -> p.get() != null);
        assertEquals(Product.ST, p.get());
    }

    @Test
    public void writesTheDeviceRefusesFail() {
        assertEquals("ok 连接成功！", call(cb -> Rat.getInstance().connTmp(false, StandInSensor.GUN_MAC, cb)));
        Recipe recipe = Recipe.newInstance(Rat.getInstance().getFirstBleDevice()); // the gun acks both with 04
        // The two writes fail with different texts, so each job maps the refusal to a message of
        // its own.
        assertEquals("fail 设置失败！", call(cb -> recipe.setSN("SN123456789".getBytes(), cb)));
        assertEquals("fail 写入失败！", call(cb -> recipe.setModulus(0.02f, cb)));
    }

    @Test
    public void battery() {
        sensor.battery = 0.42f;
        AtomicReference<Float> got = new AtomicReference<>();
        connect(StandInSensor.SENSOR_MAC).getBattery(new Battery_CB() {
            public void onBattery_UI(float b) { got.set(b); }
            public void onFail_UI(BleException e) { got.set(-1f); }
        });
        await(() -> got.get() != null);
        assertEquals(0.42f, got.get(), 1e-6);
    }

    @Test
    public void sleepSetThenGet() {
        Recipe recipe = connect(StandInSensor.SENSOR_MAC);
        // 180 and 7200 are the sleep and shutdown times, and getSleepTime reads them back
        // unchanged.
        assertEquals("ok 设置成功！", call(cb -> recipe.setSleepTime(180, 7200, cb)));
        int[] got = new int[2];
        AtomicReference<Boolean> done = new AtomicReference<>();
        recipe.getSleepTime(new Sleep_CB() {
            public void onSleepTime_UI(int s) { got[0] = s; }
            // Completion is marked only on the shutdown callback, so this relies on the sleep
            // callback arriving first.
            public void onShutDownTime_UI(int s) { got[1] = s; done.set(true); }
            public void onFail_UI(BleException e) { done.set(false); }
        });
        await(() -> done.get() != null);
        assertArrayEquals(new int[]{180, 7200}, got);
    }

    @Test
    public void vibrationValuePerSignalTypeAndCharacterValue() {
        sensor.frequency = 100;
        sensor.amplitude = 8;
        Recipe recipe = connect(StandInSensor.SENSOR_MAC);
        // Angular frequency of the 100 Hz sine, about 628.3 rad/s.
        double w = 2 * Math.PI * 100;
        // Type 0 is the peak itself, 8. Type 1 is 8/ω × 1000 ≈ 12.73 divided by √2, about 9.00.
        // Type 2 is 2 × 8/ω² × 10⁶ ≈ 40.5. Type 3 doubles the peak to 16.
        assertEquals(8, value(recipe, (byte) 0), 1e-4);
        assertEquals(8 / w * 1000 / Math.sqrt(2), value(recipe, (byte) 1), 1e-3);
        assertEquals(2 * 8 / (w * w) * 1e6, value(recipe, (byte) 2), 1e-2);
        assertEquals(16, value(recipe, (byte) 3), 1e-4);
        // Cal_CharacterValue reshapes a peak of 8 by the named characteristic: peak-to-peak gives
        // 16 and rms gives 8/√2 ≈ 5.657; for type 3, peak gives half, 4.
        assertEquals(16f, Recipe.Cal_CharacterValue(Recipe.getTypeOfParam("峰峰值"), (byte) 0, 8f), 1e-5);
        assertEquals(8 / Math.sqrt(2), Recipe.Cal_CharacterValue(Recipe.getTypeOfParam("有效值"), (byte) 0, 8f), 1e-5);
        assertEquals(4f, Recipe.Cal_CharacterValue(Recipe.getTypeOfParam("峰值"), (byte) 3, 8f), 1e-5);
        // Primes the kurtosis with a different reading, 2, so the zero expected at the end shows
        // that the later measurement replaced it.
        Recipe.Cal_CharacterValue(Recipe.TYPE_Kurtosis, (byte) 0, 2f);
        value(recipe, (byte) 0); // a new measurement: its mean is its own reading
        assertEquals(0f, Recipe.Cal_CharacterValue(Recipe.TYPE_Kurtosis, (byte) 0, 8f), 1e-5);
    }

    @Test
    public void temperatureFromTheSensor() {
        sensor.temperature = 57.5f;
        // Signal type 0xC4 returns the sensor's temperature through the same value path.
        assertEquals(57.5f, value(connect(StandInSensor.SENSOR_MAC), (byte) 0xC4), 1e-4);
    }

    @Test
    public void waveformAndSpectrumPeakAtTheSineFrequency() {
        sensor.frequency = 200;
        sensor.amplitude = 5;
        Map<String, Object> got = bulk(connect(StandInSensor.SENSOR_MAC), (byte) 0, false, false, true);
        float[] spectrum = (float[]) got.get("pinpu z");
        // 801 bins at the 6.25 Hz spacing noted below cover 0 to 5000 Hz.
        assertEquals(801, spectrum.length);
        assertEquals(32, peak(spectrum)); // 200 Hz / 6.25 Hz
        // The spectrum is scaled so that the bin of a sine with amplitude 5 reads about 5,
        // matching the waveform's peak.
        assertEquals(5, spectrum[32], 0.05);
        assertEquals(5, (Float) got.get("value z"), 0.1);
        float[] wave = (float[]) got.get("box z");
        // 2048 samples, whose maximum should equal the sine's amplitude to within 0.1.
        assertEquals(2048, wave.length);
        float max = 0;
        for (float v : wave) max = Math.max(max, v);
        assertEquals(5, max, 0.1);
    }

    @Test
    public void versionsAndRename() {
        sensor.codeVersion = new byte[]{4, 3, 2, 1};
        Recipe recipe = connect(StandInSensor.SENSOR_MAC);
        AtomicReference<String> code = new AtomicReference<>();
        recipe.getCodeVersion(new CodeV_CB() {
            public void onVersionCode_UI(String v, int c) { code.set(v + " " + c); }
            public void onFail_UI(BleException e) { code.set("fail"); }
        });
        await(() -> code.get() != null);
        assertEquals("1.2.3.4 1234", code.get());
        assertEquals("ok 1.2.3.4", call(recipe::getSolidVersion));
        assertEquals("ok 01000002", call(recipe::getHardVersion));

        // Renaming writes through to the sensor and also changes the name reported by Rat's
        // device.
        assertEquals("ok 名字写入成功！", call(cb -> recipe.setBleName("Pump-7", cb)));
        assertEquals("Pump-7", sensor.name);
        assertEquals("Pump-7", Rat.getInstance().getFirstBleDevice().getDeviceName());
    }

    @Test
    public void envelopeCalibration() {
        // Fix_E reports success as "state: 0" and leaves the sensor marked calibrated.
        assertEquals("ok state: 0", call(connect(StandInSensor.SENSOR_MAC)::Fix_E));
        assertTrue(sensor.envelopeCalibrated);
    }

    /**
     * Builds a firmware file: a 44-byte little-endian header followed by the code. Bytes 0-3 hold
     * a CRC-32 of everything after them, bytes 4-7 hold the constant 0x12345678, the next bytes
     * hold the version (four bytes in these tests), and the rest of the header stays zero.
     */
    static File firmware(byte[] code, byte[] version, boolean good) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(44 + code.length).order(ByteOrder.LITTLE_ENDIAN);
        b.position(4);
        b.putInt(0x12345678).put(version).position(44);
        b.put(code);
        CRC32 crc = new CRC32();
        crc.update(b.array(), 4, b.capacity() - 4);
        // Written last because the CRC covers the bytes after this field; a bad file gets the
        // checksum plus one, so only this field differs.
        b.putInt(0, (int) crc.getValue() + (good ? 0 : 1));
        File f = File.createTempFile("firmware", ".bin");
        Files.write(f.toPath(), b.array());
        return f;
    }

    /** leaveAt: the block after whose ack the sensor leaves its bootloader (0: never). */
    List<String> update(Recipe recipe, File file, int leaveAt) {
        // Events are kept in arrival order, so tests can assert the whole sequence, progress steps
        // before the result.
        List<String> events = new CopyOnWriteArrayList<>();
        new UpdateCenter(RuntimeEnvironment.getApplication(), recipe).go(file.getPath(), new Update_CB() {
            public void onSuccess() { events.add("success"); }
            public void onProgress(int total, int done) {
                // Leaving the bootloader once block leaveAt is acknowledged makes every later
                // write of the update be refused.
                if (done == leaveAt) sensor.inBootloader = false;
                events.add(done + "/" + total);
            }
            public void onFail(String error) { events.add("fail " + error); }
        });
        await(() -> events.contains("success") || events.stream().anyMatch(e -> e.startsWith("fail")));
        return events;
    }

    @Test
    public void firmwareUpdate() throws Exception {
        // 200 code bytes in a varying pattern, so a misplaced byte in the stored firmware shows
        // up.
        byte[] code = new byte[200];
        for (int i = 0; i < code.length; i++) code[i] = (byte) (i * 7);
        assertEquals("ok 连接成功！", call(cb -> Rat.getInstance().connectDevice_Update(StandInSensor.SENSOR_MAC, cb)));
        Recipe recipe = Recipe.newInstance(Rat.getInstance().getFirstBleDevice());
        // The bad checksum is caught before any block is sent: no progress event comes before the
        // failure.
        assertEquals(Arrays.asList("fail 升级失败：文件校验失败"), update(recipe, firmware(code, new byte[]{9, 0, 3, 2}, false), 0));
        // Two blocks, then success; afterwards the sensor holds exactly the code and the header's
        // version, and it has left its bootloader.
        assertEquals(Arrays.asList("1/2", "2/2", "success"), update(recipe, firmware(code, new byte[]{9, 0, 3, 2}, true), 0));
        assertArrayEquals(code, sensor.firmware);
        assertArrayEquals(new byte[]{9, 0, 3, 2}, sensor.codeVersion);
        assertFalse(sensor.inBootloader);
    }

    @Test
    public void updateFailsWhenTheSensorLeavesItsBootloader() throws Exception {
        assertEquals("ok 连接成功！", call(cb -> Rat.getInstance().connectDevice_Update(StandInSensor.SENSOR_MAC, cb)));
        Recipe recipe = Recipe.newInstance(Rat.getInstance().getFirstBleDevice());
        File file = firmware(new byte[200], new byte[]{9, 0, 3, 2}, true);
        // Leaving after block 1 gets block 2 refused, so only 1/2 is reported; leaving after block
        // 2 lets both blocks through and fails the closing step.
        assertEquals(Arrays.asList("1/2", "fail 升级失败"), update(recipe, file, 1)); // the last block is refused
        assertEquals(Arrays.asList("1/2", "2/2", "fail 升级失败"), update(recipe, file, 2)); // the stop is refused
        // Neither failed run stores firmware on the sensor.
        assertNull(sensor.firmware);
    }

    @Test
    public void snModulusSpeedAndPowerDown() {
        sensor.speed = 2950f;
        Recipe recipe = connect(StandInSensor.SENSOR_MAC);
        assertEquals("ok 设置成功！", call(cb -> recipe.setSN("SN123456789".getBytes(), cb)));
        // getSN returns the written bytes as text.
        assertEquals("ok SN123456789", call(recipe::getSN));
        assertEquals("ok 写入成功！", call(cb -> recipe.setModulus(0.02f, cb)));
        AtomicReference<Float> f = new AtomicReference<>();
        recipe.getModulus(new Modulus_CB() {
            public void onModulus_UI(float m) { f.set(m); }
            public void onFail_UI(BleException e) { f.set(Float.NaN); }
        });
        await(() -> f.get() != null);
        assertEquals(0.02f, f.get(), 1e-7);
        f.set(null);
        recipe.getSpeed(new JustFloat_CB() {
            public void onValue_UI(float v) { f.set(v); }
            public void onFail_UI(BleException e) { f.set(Float.NaN); }
        });
        await(() -> f.get() != null);
        assertEquals(2950f, f.get(), 1e-3);
        // POWER_DOWN succeeds with an empty message and sets the sensor's poweredDown flag, the
        // same flag that makes it answer nothing.
        assertEquals("ok ", call(recipe::POWER_DOWN));
        assertTrue(sensor.poweredDown);
    }

    @Test
    public void skfValueStream() {
        sensor.amplitude = 6;
        sensor.temperature = 30f;
        Recipe recipe = connect(StandInSensor.SENSOR_MAC);
        AtomicReference<float[]> got = new AtomicReference<>();
        recipe.getSKFValue_Z_Tmp((byte) 0, new Value_SKF_CB() {
            // Keeps the first two values and the temperature; the other two values and the type
            // are ignored.
            public void onSKFValue(float a, float b, float c, float d, float t, byte type) { got.set(new float[]{a, b, t}); }
            public void onState_UI(int state) { }
            public void onFail_UI(BleException e) { }
        });
        BleDevice d = Rat.getInstance().getFirstBleDevice();
        sensor.streamSkf(d._Gatt, d._GattCallBack);
        await(() -> got.get() != null);
        // Amplitude 6 gives 6 as the first value and its rms 6/√2 ≈ 4.243 as the second, along
        // with the sensor's 30° temperature.
        assertArrayEquals(new float[]{6f, (float) (6 / Math.sqrt(2)), 30f}, got.get(), 1e-5f);
    }
}
