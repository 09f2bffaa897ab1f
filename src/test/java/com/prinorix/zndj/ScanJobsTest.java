package com.prinorix.zndj;

import static com.prinorix.zndj.Jobs.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evnelor.libskfandble.Rat;
import com.evnelor.standin.StandInSensor;
import com.prinorix.zndj.activity.ActivityBleScan;
import com.prinorix.zndj.fragment.ConnectedFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The scan screen: scan, connect, list connected devices and disconnect, FAQ, Bluetooth off. */
@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {

    @Test
    public void scansConnectsListsAndDisconnects() {
        // setup() takes the activity through create, start and resume, so the scan starts here.
        ViewPager vp = Robolectric.buildActivity(ActivityBleScan.class).setup().get().findViewById(R.id.vp);
        RecyclerView rv = scanList(vp);
        assertEquals(StandInSensor.SENSOR_MAC, ((android.widget.TextView) rv.getChildAt(0).findViewById(R.id.tv_mac)).getText().toString());

        // Tapping the row must both link the device and switch the pager to page 1, and the wait
        // needs both.
        rv.getChildAt(0).performClick();
        await(() -> Rat.getInstance().haveAnyConnect() && vp.getCurrentItem() == 1);
        RecyclerView connected = (RecyclerView) vp.getChildAt(1).findViewById(R.id.rv);
        assertEquals(1, connected.getAdapter().getItemCount());

        // A RecyclerView creates its row views only when measured and laid out. Without these two
        // calls getChildAt(0) gives null and the click below fails.
        connected.measure(0, 0);
        connected.layout(0, 0, 1000, 2000);
        // Tapping a connected row brings up an AlertDialog, and its positive button disconnects.
        connected.getChildAt(0).performClick();
        ((AlertDialog) Jobs.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The link must be gone and the connected list emptied, both driven by that one click.
        await(() -> !Rat.getInstance().haveAnyConnect() && connected.getAdapter().getItemCount() == 0);
    }

    @Test
    public void afterRecreationTheConnectedPageListsTheDevice() {
        Jobs.connect(false);
        // recreate() destroys and rebuilds the activity after the link exists, so the connected
        // page has to fill from Rat's state rather than from the old instance.
        ActivityBleScan a = Robolectric.buildActivity(ActivityBleScan.class).setup().recreate().get();
        ((ViewPager) a.findViewById(R.id.vp)).setCurrentItem(1);
        // A short idle lets the pager build the page just selected.
        Jobs.idle(10);
        RecyclerView connected = null;
        // The pages are fragments held by the first top-level fragment's child manager, so
        // ConnectedFragment is looked up there. If none is found, connected stays null and the
        // assertion throws.
        for (Fragment f : a.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments()) {
            if (f instanceof ConnectedFragment) connected = f.getView().findViewById(R.id.rv);
        }
        assertEquals(1, connected.getAdapter().getItemCount());
    }

    @Test
    public void connectsTheTemperatureGun() {
        RecyclerView rv = scanList(Robolectric.buildActivity(ActivityBleScan.class).setup().get().findViewById(R.id.vp));
        // Row 1 is the temperature gun, and tapping it must leave a gun linked.
        rv.getChildAt(1).performClick();
        await(() -> Rat.getInstance().haveAnyTemGun());
    }

    @Test
    public void bluetoothOffOffersToTurnItOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is turned off before the activity is built, so its startup check sees it off
        // and shows a dialog.
        shadowOf(adapter).setEnabled(false);
        Robolectric.buildActivity(ActivityBleScan.class).setup();
        await(() -> Jobs.latestDialog() != null);
        AlertDialog dialog = (AlertDialog) Jobs.latestDialog();
        // The positive button must read "打开", and clicking it must turn the shadow adapter back
        // on.
        assertEquals("打开", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(adapter::isEnabled);
    }

    @Test
    public void showsTheFaqPage() {
        ActivityBleScan activity = Robolectric.buildActivity(ActivityBleScan.class).setup().get();
        ViewPager vp = activity.findViewById(R.id.vp);
        assertEquals("有疑问？", vp.getAdapter().getPageTitle(2));
        vp.setCurrentItem(2);
        // The idle lets page 2 render before its view tree is searched for "连接失败".
        Jobs.idle(100);
        assertNotNull(Jobs.withText(vp, "连接失败"));
    }

    /** The scan page's list once the scan has found both stand-in devices, laid out. */
    private static RecyclerView scanList(ViewPager vp) {
        RecyclerView rv = (RecyclerView) vp.getChildAt(0).findViewById(R.id.rv);
        await(() -> rv.getAdapter().getItemCount() == 2);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv;
    }
}
