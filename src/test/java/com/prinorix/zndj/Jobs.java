package com.prinorix.zndj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Dialog;
import java.io.File;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnelor.libskfandble.Rat;
import com.evnelor.libskfandble.interfaces.SucFail;
import com.evnelor.standin.StandInSensor;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Test helpers: run the main looper until a condition holds, link a stand-in device, find views. */
final class Jobs {
    static StandInSensor sensor() {
        return StandInSensor.find(StandInSensor.SENSOR_MAC);
    }

    static StandInSensor gun() {
        return StandInSensor.find(StandInSensor.GUN_MAC);
    }

    /**
     * The condition is checked before any idling, so one that is already true returns at once.
     * Each round then advances the looper by 50 ms, which runs whatever is posted in that window.
     * The 5 ms real sleep lets background threads make progress between rounds.
     */
    static void await(BooleanSupplier done) {
        // The 20 s deadline is wall-clock time, not looper time, so a condition that never holds
        // fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * Each test has its own external storage: the collect screens' folder (a static, set once per
     * class loader) is pointed there, empty.
     */
    static void freshFolder() {
        // The folder sits under Robolectric's external storage. Both collect activities get the
        // same path, so a file saved by either is seen by the same counts.
        String dir = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/BleDemoTest/bulk";
        com.prinorix.zndj.activity.ActivityBleCollect.BULK_DIR = dir;
        com.prinorix.zndj.activity.ActivityTemCollect.BULK_DIR = dir;
        File[] old = new File(dir).listFiles();
        // listFiles gives null when the folder does not exist yet, and then there is nothing to
        // empty. Only entries directly inside the folder are deleted.
        if (old != null) for (File f : old) f.delete();
    }

    /** Links the sensor (or, for the gun, the temperature gun) as the scan screen does. */
    static void connect(boolean gun) {
        // Holds null until a callback runs, then "ok" or "fail " plus the message, so a failed
        // link shows its error in the assertion below.
        AtomicReference<String> r = new AtomicReference<>();
        SucFail cb = new SucFail() {
            public void onSucceed_UI(String v) { r.set("ok"); }
            public void onFailed_UI(String e) { r.set("fail " + e); }
        };
        // The gun is linked with connTmp and the sensor with connectDevice_Normal, both with false
        // as the first argument.
        if (gun) Rat.getInstance().connTmp(false, StandInSensor.GUN_MAC, cb);
        else Rat.getInstance().connectDevice_Normal(false, StandInSensor.SENSOR_MAC, cb);
        await(() -> r.get() != null);
        assertEquals("ok", r.get());
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The first view under root whose text contains this text. */
    static View withText(View root, String text) {
        // Depth-first and pre-order: the root is checked before its children, and children are
        // checked in index order. The first view whose text contains the substring wins, and null
        // means no view matched.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The first view under root of this type. */
    static <T extends View> T find(View root, Class<T> type) {
        // Uses the same order as withText. isInstance also matches subclasses of the type, and
        // null means no view matched.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T v = find(((ViewGroup) root).getChildAt(i), type);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Taps the options menu item at this position, as its android:onClick names it. */
    static void menu(android.app.Activity a, int position) {
        // A new RoboMenu is filled by the activity's own onCreateOptionsMenu, so position counts
        // items in the order that method adds them.
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        ((RoboMenuItem) menu.getItem(position)).click();
    }
}
