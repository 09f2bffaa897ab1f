/*
 * Creates one ACache on first use, in BleDemoTest/cache under the external storage root;
 * synchronized, so two threads can't build two instances.
 */
package com.evnelor.ui.component;

import android.os.Environment;

import java.io.File;

/**
 * The shared file cache, in the app's folder on external storage beside the saved collections; it
 * needs no init call.
 */
public class ACacheC {
    private static ACache file;

    public static synchronized ACache getFile() {
        if (file == null) {
            file = new ACache(new File(Environment.getExternalStorageDirectory(), "BleDemoTest/cache"));
        }
        return file;
    }
}
