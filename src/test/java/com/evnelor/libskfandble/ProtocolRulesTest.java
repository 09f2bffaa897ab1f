/*
 * Protocol tests against StandInSensor over Robolectric: frame length and CRC layout, reply
 * validation, stray notifications, replies split over notifications, lost-packet retries, refused
 * requests and timeouts. The sensor's fields are set before connect or while a job runs, and
 * sensor.written records every frame sent, so tests count frames by command byte.
 */
package com.evnelor.libskfandble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.evnelor.libskfandble.component.Crc8;
import com.evnelor.libskfandble.data.B1_Retry;
import com.evnelor.libskfandble.data.B1_SampleData_Ex;
import com.evnelor.libskfandble.data.iap.B1_IapRestart;
import com.evnelor.libskfandble.data.iap.BB_IapAck;
import com.evnelor.libskfandble.data.power.B1_Power;
import com.evnelor.libskfandble.data.sn.B1_SnSet;
import com.evnelor.libskfandble.easy.Recipe;
import com.evnelor.libskfandble.exception.BleException;
import com.evnelor.libskfandble.exception.DataWrongException;
import com.evnelor.libskfandble.exception.TimeOutException;
import com.evnelor.libskfandble.handler.IapHandler;
import com.evnelor.libskfandble.handler.base.BaseCheckHandler;
import com.evnelor.libskfandble.interfaces.MBP_CB;
import com.evnelor.libskfandble.interfaces.Value_CB;
import com.evnelor.libskfandble.util.ByteUtil;
import com.evnelor.standin.StandInSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.evnelor.libskfandble.SensorJobsTest.await;
import static com.evnelor.libskfandble.SensorJobsTest.bulk;
import static com.evnelor.libskfandble.SensorJobsTest.connect;
import static com.evnelor.libskfandble.SensorJobsTest.peak;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on: frames and their CRC, replies across notifications, lost packets, timeouts. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {
    /**
     * Looked up by MAC; each test sets its behaviour fields before connecting.
     */
    final StandInSensor sensor = StandInSensor.find(StandInSensor.SENSOR_MAC);

    @Test
    public void framesCarryTheirLengthAndCrc() {
        // The CRC of the ASCII digits "123456789" is the standard check value for the polynomial.
        assertEquals((byte) 0xF4, Crc8.calcCrc8("123456789".getBytes(StandardCharsets.US_ASCII)));
        for (byte[] f : new byte[][]{new B1_SnSet("SN123456789".getBytes()).toBytes(), new B1_Retry((short) 290).toBytes(), new B1_Power((byte) 1).toBytes()}) {
            // Byte 2 of every frame holds the frame's total length.
            assertEquals(f.length, f[2]);
            byte[] c = f.clone();
            // The CRC is computed over the frame with its own CRC byte replaced by the length
            // byte, then stored in byte 3.
            c[3] = c[2];
            assertEquals(f[3], Crc8.calcCrc8(c));
        }
        // 290 = 0x0122 is written low byte first: 22 01.
        assertArrayEquals(new byte[]{0x22, 0x01}, java.util.Arrays.copyOfRange(new B1_Retry((short) 290).toBytes(), 4, 6));

        byte[] reply = {(byte) 0xBB, (byte) 0xD5, 8, 8, 0, 0, (byte) 0x80, 0x3F};
        // reply[3] already holds the length 8, so this is the same CRC rule as above.
        reply[3] = Crc8.calcCrc8(reply);
        // Each check gets its own copy of the frame.
        assertTrue(ByteUtil.check_packageRight(reply.clone()));
        byte[] badCrc = reply.clone();
        badCrc[3]++;
        byte[] badLength = reply.clone();
        badLength[2] = 9;
        byte[] badHead = reply.clone();
        badHead[0] = (byte) 0xB1;
        // Rejected: a wrong CRC, a length byte that disagrees with the real size, a wrong head
        // byte, and a 3-byte frame too short to hold the header.
        for (byte[] bad : new byte[][]{badCrc, badLength, badHead, {(byte) 0xBB, 1, 3}}) assertFalse(ByteUtil.check_packageRight(bad));

        B1_SampleData_Ex su100p = B1_SampleData_Ex.instance_SU100P((byte) 0, (byte) 0);
        su100p.setParamEx((byte) 1, (byte) 7, (byte) 4, (byte) 5, (short) 10, (short) 1);
        assertArrayEquals(new byte[]{1, 1, 0, 7, 4, 5}, java.util.Arrays.copyOfRange(su100p.toBytes(), 4, 10));

        byte[] iapAck = {(byte) 0xBB, (byte) 0xB3, 5, 5, 0};
        iapAck[3] = Crc8.calcCrc8(iapAck);
        List<Byte> state = new ArrayList<>();
        new IapHandler(new B1_IapRestart()) {
            @Override
            public void onAck(BB_IapAck ack) { state.add(ack.getState()); }
        }.handle(ByteUtil.bytesToHexString(iapAck));
        // onAck fires exactly once, with state 0.
        assertEquals(java.util.Arrays.asList((byte) 0), state);
    }

    @Test
    public void chunkWithNoJobInFlightIsDropped() {
        Recipe recipe = connect(StandInSensor.SENSOR_MAC);
        BleDevice d = Rat.getInstance().getFirstBleDevice();
        BluetoothGattCharacteristic ch = d._Gatt.getService(StandInSensor.SERVICE).getCharacteristic(StandInSensor.NOTIFY);
        // A notification arrives while no job is waiting for a reply.
        ch.setValue(new byte[]{(byte) 0xBB, (byte) 0xAF}); // late, after its reply was handled
        d._GattCallBack.onCharacteristicChanged(d._Gatt, ch);
        // The next request still gets its full reply, so the stray bytes were not prefixed to it.
        assertEquals("ok 01000002", SensorJobsTest.call(recipe::getHardVersion));
    }

    @Test
    public void replyAcrossNotificationsAndTheSu100tSpectrum() {
        // The longer product string makes the 35-byte C1 reply arrive in two notifications.
        sensor.product = "SU-100T vibration sensor, rev B"; // a C1 reply of 35 bytes: two notifications
        sensor.frequency = 100;
        sensor.amplitude = 4;
        Recipe recipe = connect(StandInSensor.SENSOR_MAC);
        assertEquals(Product.SU100T, Rat.getInstance().getFirstBleDevice().getProduct());
        Map<String, Object> got = bulk(recipe, (byte) 0, false, false, true);
        float[] spectrum = (float[]) got.get("pinpu z");
        assertEquals(401, spectrum.length); // 1024 points at 2560 Hz
        // 2560 Hz / 1024 points is 2.5 Hz per bin, so the 100 Hz tone peaks at bin 40.
        assertEquals(40, peak(spectrum));
        assertEquals(4, (Float) got.get("value z"), 0.1);
    }

    @Test
    public void lostPacketIsAskedForByItsSixteenBitIndex() {
        sensor.frequency = 300;
        // The sensor skips packet 290, which the job must request again.
        sensor.dropPacket = 290;
        Map<String, Object> got = bulk(connect(StandInSensor.SENSOR_MAC), (byte) 0, false, false, true);
        assertEquals(48, peak((float[]) got.get("pinpu z")));
        List<String> asked = new ArrayList<>();
        // substring(8) drops the 4-byte header, leaving the requested packet index.
        for (byte[] f : sensor.written) if (f[1] == (byte) 0xC3) asked.add(ByteUtil.bytesToHexString(f).substring(8));
        // "2201" is 290 low byte first, the same layout as the B1_Retry frame above.
        assertEquals(java.util.Arrays.asList("2201"), asked);
    }

    /**
     * Counts written frames whose byte 1 is cmd and, unless dataType is negative, whose byte 5 is
     * dataType. It locks sensor.written because frames are appended from another thread.
     */
    int sent(int cmd, int dataType) {
        int n = 0;
        synchronized (sensor.written) {
            for (byte[] f : sensor.written) if (f[1] == (byte) cmd && (dataType < 0 || f[5] == dataType)) n++;
        }
        return n;
    }

    @Test
    public void unansweredRetryIsSentAgainWithoutReadingTheBlockAgain() {
        sensor.frequency = 300;
        sensor.dropPacket = 7;
        Recipe recipe = connect(StandInSensor.SENSOR_MAC);
        BleDevice d = Rat.getInstance().getFirstBleDevice();
        new Thread(() -> { // the sensor falls silent once the raw AD comes, until the retry was sent twice
            try {
                while (sent(0xC0, 7) == 0 || d._sb.length() == 0) Thread.sleep(5);
                sensor.poweredDown = true;
                while (sent(0xC3, -1) < 2) Thread.sleep(5);
                Thread.sleep(500);
                sensor.poweredDown = false;
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }).start();
        // Peaks here are 6.25 Hz per bin: 300 Hz → 48, and 150 Hz → 24 below.
        assertEquals(48, peak((float[]) bulk(recipe, (byte) 0, false, false, true).get("pinpu z")));
        // Still one C0 request: the block was not read again.
        assertEquals(1, sent(0xC0, 7));
        // Three C3 frames: two unanswered and one answered.
        assertEquals(3, sent(0xC3, -1));
    }

    @Test
    public void axesYAndZWithXOff() {
        sensor.frequency = 150;
        Recipe recipe = connect(StandInSensor.SENSOR_MAC);
        List<Float> set = new CopyOnWriteArrayList<>();
        // Arguments x=false, y=true, z=true configure the channels before the bulk read.
        recipe.SU100T_getValue_XYZ((byte) 0, true, false, true, true, new Value_CB() { // sets the channels: Y, Z
            public void onValue_UI(float x, float y, float z) { set.add(y); set.add(z); }
            public void onFail_UI(BleException e) { set.add(Float.NaN); }
        });
        await(() -> set.size() == 2);
        Map<String, Object> got = bulk(recipe, (byte) 0, false, true, true);
        assertEquals(24, peak((float[]) got.get("pinpu y")));
        assertEquals(24, peak((float[]) got.get("pinpu z")));
        // The Y waveform holds 2048 samples.
        assertEquals(2048, ((float[]) got.get("box y")).length);
    }

    @Test
    public void refusedRawAdFailsTheWaveformOnceAfterTheRetries() throws Exception {
        // Battery this low makes the sensor refuse raw AD requests with ack 07.
        sensor.battery = 0.01f; // the sensor then answers raw AD requests with ack 07 (low power)
        List<Object> got = new CopyOnWriteArrayList<>();
        connect(StandInSensor.SENSOR_MAC).getBulk_MbpByRaw((byte) 0, false, false, true, new MBP_CB() {
            public void onMathValue_UI(float v, XYZ a) { got.add(v); }
            public void onBoxing_UI(float[] v, XYZ a) { got.add(v); }
            public void onPinpu_UI(float[] v, XYZ a) { got.add(v); }
            public void onPinpu_Complex_UI(byte[] v, XYZ a) { got.add(v); }
            public void onCompleted_UI() { got.add("done"); }
            public void onFail_UI(BleException e) { got.add(e); }
        }, null);
        await(() -> !got.isEmpty());
        // Waits 700 ms past the first callback so any late second callback would be caught.
        Thread.sleep(700);
        await(() -> true);
        assertEquals(1, got.size());
        assertTrue(got.get(0) instanceof DataWrongException);
        // The request is sent three times, the first try and two retries, before a single
        // DataWrongException fails the job.
        assertEquals(3, sent(0xC0, 7));
    }

    @Test
    public void timeoutResendsOnceThenRetriesTwiceKeepingItsTimeout() {
        Recipe recipe = connect(StandInSensor.SENSOR_MAC);
        // After POWER_DOWN replies, the sensor answers nothing more, so every later job times out.
        assertEquals("ok ", SensorJobsTest.call(recipe::POWER_DOWN)); // the sensor answers no more
        BleDevice device = Rat.getInstance().getFirstBleDevice();
        // Runs two jobs to show that each gets its own resend and retries.
        for (int job = 0; job < 2; job++) { // each job gets its own resend
            List<BleException> failures = new CopyOnWriteArrayList<>();
            int before = sensor.written.size();
            long start = System.currentTimeMillis();
            device.addJob(BleJob.builder().handler(new BaseCheckHandler(new B1_Power((byte) 1)) {
                @Override
                public void onErrorUI(BleException e) {
                    failures.add(e);
                }
            }).timeoutWrite(150).build());
            await(() -> !failures.isEmpty());
            assertTrue(failures.get(0) instanceof TimeOutException);
            // Six frames per job: two sends, then two retries of two sends each.
            assertEquals(6, sensor.written.size() - before); // 2 sends, then 2 retries of 2 sends
            // Six waits of 150 ms stay well under 2 s, so the retries keep the job's 150 ms
            // timeout.
            assertTrue(System.currentTimeMillis() - start < 2000);
        }
    }
}
