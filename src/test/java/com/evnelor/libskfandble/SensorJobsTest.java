package com.evnelor.libskfandble;

import com.evnelor.libskfandble.easy.Recipe;
import com.evnelor.libskfandble.exception.BleException;
import com.evnelor.libskfandble.interfaces.Battery_CB;
import com.evnelor.libskfandble.interfaces.SucFail;
import com.evnelor.standin.StandInSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class SensorJobsTest {
    final StandInSensor sensor = StandInSensor.find(StandInSensor.SENSOR_MAC);

    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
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

    static SucFail into(AtomicReference<String> r) {
        return new SucFail() {
            public void onSucceed_UI(String v) { r.set("ok " + v); }
            public void onFailed_UI(String e) { r.set("fail " + e); }
        };
    }

    Recipe connect() {
        AtomicReference<String> r = new AtomicReference<>();
        Rat.getInstance().connectDevice_Normal(false, StandInSensor.SENSOR_MAC, into(r));
        await(() -> r.get() != null);
        assertEquals("ok 连接成功！", r.get());
        return Recipe.newInstance(Rat.getInstance().getFirstBleDevice());
    }

    @Test
    public void battery() {
        sensor.battery = 0.42f;
        AtomicReference<Float> got = new AtomicReference<>();
        connect().getBattery(new Battery_CB() {
            public void onBattery_UI(float b) { got.set(b); }
            public void onFail_UI(BleException e) { got.set(-1f); }
        });
        await(() -> got.get() != null);
        assertEquals(0.42f, got.get(), 1e-6);
    }
}
