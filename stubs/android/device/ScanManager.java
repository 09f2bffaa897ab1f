/*
 * Stand-in for Urovo's android.device.ScanManager, the PDA's infrared scan engine (a device, part
 * of the vendor's firmware, not a library). It has the members SCJObserver calls. A decoded code is
 * handed over as the engine does: a broadcast of the decode action with "barcode", "length" and
 * "barcodeType" extras, while decoding is on. deliver() is how a run or a test plays the scanner.
 */
package android.device;

import android.app.Application;
import android.content.Intent;

import java.nio.charset.StandardCharsets;

public class ScanManager {
    /** Parameter ids of the broadcast action name and of the barcode extra's name. */
    public static final int ACTION_PARAM = 200000, BARCODE_PARAM = 200002;
    public static final String DEFAULT_ACTION = "android.intent.ACTION_DECODE_DATA";

    private static boolean open, decoding;
    private static int outputMode = 1;

    public boolean openScanner() {
        open = true;
        return true;
    }

    public boolean closeScanner() {
        open = decoding = false;
        return true;
    }

    public boolean switchOutputMode(int mode) {
        outputMode = mode;
        return true;
    }

    public String[] getParameterString(int[] ids) {
        String[] values = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            values[i] = ids[i] == ACTION_PARAM ? DEFAULT_ACTION : ids[i] == BARCODE_PARAM ? "barcode" : "";
        }
        return values;
    }

    public boolean startDecode() {
        decoding = open;
        return decoding;
    }

    public boolean stopDecode() {
        decoding = false;
        return true;
    }

    /** The engine reads a code: broadcast to the app when it is decoding in intent output mode. */
    public static boolean deliver(Application app, String code) {
        if (!decoding || outputMode != 0) return false;
        byte[] bytes = code.getBytes(StandardCharsets.UTF_8);
        Intent intent = new Intent(DEFAULT_ACTION)
                .putExtra("barcode", bytes).putExtra("length", bytes.length).putExtra("barcodeType", (byte) 0);
        decoding = false;
        app.sendBroadcast(intent);
        return true;
    }
}
