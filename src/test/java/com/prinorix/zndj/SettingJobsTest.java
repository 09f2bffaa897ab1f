package com.prinorix.zndj;

import static com.prinorix.zndj.Jobs.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prinorix.zndj.activity.ActivityBleSet;
import com.prinorix.zndj.fragment.SettingFragment;
import com.prinorix.zndj.fragment.SleepFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Device settings: battery, rename, sleep and shutdown times, about, envelope calibration. */
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {
    ActivityBleSet activity;

    @Before
    public void openSettings() {
        Jobs.connect(false);
        activity = Robolectric.buildActivity(ActivityBleSet.class).setup().get();
    }

    Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * 600 ms of looper time lets the dialog or fragment change posted by the tap appear before the
     * test looks for it.
     */
    void tap(int icon) {
        activity.findViewById(icon).performClick();
        Jobs.idle(600);
    }

    @Test
    public void showsTheBatteryAndRenamesTheSensor() {
        await(() -> "80 %".contentEquals(((TextView) activity.findViewById(R.id.tv_percent)).getText()));
        tap(R.id.iv_rename);
        AlertDialog dialog = (AlertDialog) Jobs.latestDialog();
        Jobs.find(dialog.getWindow().getDecorView(), EditText.class).setText("Pump-A");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "Pump-A".equals(Jobs.sensor().name));
    }

    @Test
    public void getsAndSetsTheSleepTimesAndBackReturnsToSettings() {
        tap(R.id.iv_sleep);
        assertTrue(shown() instanceof SleepFragment);
        // The page first shows the times read from the sensor: 10 in tvX_name and 1 in tvY_name.
        await(() -> "10".contentEquals(((TextView) activity.findViewById(R.id.tvX_name)).getText())
                && "1".contentEquals(((TextView) activity.findViewById(R.id.tvY_name)).getText()));
        ((SeekBar) activity.findViewById(R.id.seekBar1)).setProgress(15);
        ((SeekBar) activity.findViewById(R.id.seekBar2)).setProgress(5);
        activity.findViewById(R.id.btn_update).performClick();
        await(() -> Jobs.sensor().sleepSeconds == 900 && Jobs.sensor().shutdownSeconds == 5 * 3600);

        // Back on the sleep page must return to SettingFragment and keep the activity open, rather
        // than finishing it.
        activity.getOnBackPressedDispatcher().onBackPressed();
        Jobs.idle(10);
        assertFalse(activity.isFinishing());
        assertTrue(shown() instanceof SettingFragment);
    }

    @Test
    public void aboutShowsTheVersions() {
        tap(R.id.iv_about);
        AlertDialog dialog = (AlertDialog) Jobs.latestDialog();
        // Waits until both version fields are filled, then checks the soft and rom texts; the hard
        // text only has to be non-empty.
        await(() -> ((TextView) dialog.findViewById(R.id.tv_soft)).getText().length() > 0
                && ((TextView) dialog.findViewById(R.id.tv_hard)).getText().length() > 0);
        assertEquals("1.1.2.0", ((TextView) dialog.findViewById(R.id.tv_soft)).getText().toString());
        assertEquals("1.1.2.0", ((TextView) dialog.findViewById(R.id.tv_rom)).getText().toString());
    }

    @Test
    public void calibratesTheEnvelope() {
        tap(R.id.iv_fix_e);
        await(() -> Jobs.sensor().envelopeCalibrated);
    }
}
