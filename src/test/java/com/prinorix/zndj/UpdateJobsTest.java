package com.prinorix.zndj;

import static com.prinorix.zndj.Jobs.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evnelor.libskfandble.Rat;
import com.prinorix.zndj.activity.ActivityBleSet;
import com.prinorix.zndj.fragment.UpdateBleFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

/** Firmware update from the bundled asset: reset, relink, model, versions, progress, result. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
    ActivityBleSet activity;

    /** Settings → upgrade → confirm: the link is reset, the update page scans; tap the sensor, pick SU-100A. */
    @Before
    public void openUpdatePage() {
        // The order matters. Link the sensor, open settings, tap upgrade and confirm. Wait for
        // UpdateBleFragment and its list, then for both scan results. Lay the list out so row 0
        // exists, and tap it to link again. Finally pick the first RadioButton in the dialog that
        // follows and wait for the old version text.
        Jobs.connect(false);
        activity = Robolectric.buildActivity(ActivityBleSet.class).setup().get();
        activity.findViewById(R.id.iv_upgrade).performClick();
        Jobs.idle(600);
        ((AlertDialog) Jobs.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof UpdateBleFragment
                && activity.findViewById(R.id.rv) != null);
        RecyclerView rv = activity.findViewById(R.id.rv);
        await(() -> rv.getAdapter().getItemCount() == 2);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        rv.getChildAt(0).performClick();
        await(() -> Rat.getInstance().haveAnyConnect() && Jobs.find(Jobs.latestDialog().getWindow().getDecorView(), RadioButton.class) != null);
        Jobs.find(Jobs.latestDialog().getWindow().getDecorView(), RadioButton.class).performClick();
        await(() -> ((TextView) activity.findViewById(R.id.tv_old)).getText().length() > 0);
        assertEquals("型号：SU100A", ((TextView) activity.findViewById(R.id.tv_product)).getText().toString());
        assertEquals("1.1.2.0", ((TextView) activity.findViewById(R.id.tv_old)).getText().toString());
        // The new version shown must match the name of the bundled asset read in the test below.
        assertEquals("1.0.3.0", ((TextView) activity.findViewById(R.id.tv_new)).getText().toString());
    }

    @Test
    public void sendsTheBundledFirmwareWithProgress() throws Exception {
        activity.findViewById(R.id.btn_next).performClick();
        // The progress dialog is captured now, because the success dialog later becomes the latest
        // one. The progress dialog must be dismissed by then.
        AlertDialog progress = (AlertDialog) Jobs.latestDialog();
        assertTrue(progress.isShowing());
        await(() -> Jobs.withText(Jobs.latestDialog().getWindow().getDecorView(), "升级成功！") != null);
        assertTrue(!progress.isShowing());

        InputStream in = activity.getAssets().open("su100a/1.0.3.0_su100a.bin");
        byte[] file = in.readAllBytes();
        assertArrayEquals(Arrays.copyOfRange(file, 44, file.length), Jobs.sensor().firmware);
        ((AlertDialog) Jobs.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.idle(10);
        // Confirming the success dialog must finish the settings activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFileThatCannotBeReadFailsTheUpdate() throws Exception {
        File blocked = new File(Environment.getExternalStorageDirectory(), "tmp.bin");
        blocked.mkdirs();
        new FileOutputStream(new File(blocked, "x")).close();
        activity.findViewById(R.id.btn_next).performClick();
        Jobs.idle(100);
        assertEquals("升级文件复制失败！", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(null, Jobs.sensor().firmware);
    }
}
