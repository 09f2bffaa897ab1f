/*
 * Builds a folder of empty .bin files whose names carry a time, a point, a slot, a product and a
 * reading. It then checks that BleFileUtils picks the newest point of one product and reads each
 * slot's value back from the file name.
 */
package com.evnelor.libskfandble;

import com.evnelor.libskfandble.util.BleFileUtils;
import com.evnelor.ui.easy.BleFileData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** A point's saved values are found again from the file names, newest first, as the collect screens load them. */
@RunWith(RobolectricTestRunner.class)
public class SavedPointFilesTest {
    @Test
    public void newestPointAndItsValuesPerSlot() throws Exception {
        File dir = Files.createTempDirectory("bulk").toFile();
        String[] names = {"1000_P1_0_SU100A_1234.bin", "2000_P2_0_SU100A_5678.bin", "2500_P2_1_SU100A_250.bin", "notes.bin", "3000_P2_ST_3650.bin"};
        for (int i = 0; i < names.length; i++) {
            File f = new File(dir, names[i]);
            Files.write(f.toPath(), new byte[0]);
            // Each later name gets a later modification time, so 3000_P2_ST_3650.bin is newest
            // overall; its product ST keeps it out of the SU100A queries.
            f.setLastModified(1_000_000L * (i + 1));
        }
        assertEquals("P2", BleFileUtils.getLastPointName(dir.getPath(), "SU100A"));
        BleFileData[] slots = BleFileUtils.loadSavedPointInfo(dir.getPath(), 3, "P2", "SU100A");
        // The reading field comes back with two decimals: 5678 gives 56.78 and 250 gives 2.50.
        assertEquals(56.78, slots[0].getMathValue(), 1e-9);
        assertEquals(2.50, slots[1].getMathValue(), 1e-9);
        // P2 has no slot-2 file, so that entry of the array stays null.
        assertNull(slots[2]);
        assertEquals(36.50, BleFileUtils.loadSavedPointInfo(dir.getPath(), "P2", "ST").getMathValue(), 1e-9);
        // A point with no file still yields an object, marked by the value -1, rather than null.
        assertEquals(-1, BleFileUtils.loadSavedPointInfo(dir.getPath(), "P9", "ST").getMathValue(), 0);
    }
}
