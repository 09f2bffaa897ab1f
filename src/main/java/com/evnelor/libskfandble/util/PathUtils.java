/*
 * Fixes a set of app folders under the external storage root, then creates or empties them. The
 * static block computes every path once, at class load. init makes the base folder and then its
 * six subfolders. clearData deletes the files inside those six subfolders but keeps the folders
 * themselves and the base folder.
 */
package com.evnelor.libskfandble.util;

import android.os.Environment;

import java.io.File;

public class PathUtils {
    public static String ROOT_DIR;
    public static String EVNELOR_DIR;
    public static String PIC_DIR;
    public static String AUDIO_DIR;



    public static String BULK_DIR;
    public static String TAG_STATUS;
    public static String APK_DIR;
    public static String CACHE;

    static {
        // The storage root is read once at class load, so the paths do not follow later changes to
        // it.
        ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
        EVNELOR_DIR = ROOT_DIR + "/SyTestLibSKF100A";

        AUDIO_DIR = EVNELOR_DIR + "/audio";
        PIC_DIR = EVNELOR_DIR + "/picture";
        BULK_DIR = EVNELOR_DIR + "/bulk";
        APK_DIR = EVNELOR_DIR + "/apk";
        CACHE = EVNELOR_DIR + "/cache";
        TAG_STATUS = EVNELOR_DIR + "/status";
    }

    /**
     * mkdir creates only one level, so EVNELOR_DIR must be made before its subfolders, and the
     * storage root must already exist. Failures are printed, not thrown.
     */
    public void init() {
        try {
            File file = new File(EVNELOR_DIR);
            if (!file.exists()) {
                file.mkdir();
            }

            File fileAudio = new File(AUDIO_DIR);
            if (!fileAudio.exists()) {
                fileAudio.mkdir();
            }
            File file1 = new File(PIC_DIR);
            if (!file1.exists()) {
                file1.mkdir();
            }
            File file2 = new File(BULK_DIR);
            if (!file2.exists()) {
                file2.mkdir();
            }
            File fileApk = new File(APK_DIR);
            if (!fileApk.exists()) {
                fileApk.mkdir();
            }
            File fileCache = new File(CACHE);
            if (!fileCache.exists()) {
                fileCache.mkdir();
            }
            File fileStatus = new File(TAG_STATUS);
            if (!fileStatus.exists()) {
                fileStatus.mkdir();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the six subfolders are emptied; files placed directly in the base folder stay.
     */
    public static void clearData() {
        deleteDir(BULK_DIR);
        deleteDir(AUDIO_DIR);
        deleteDir(PIC_DIR);
        deleteDir(APK_DIR);
        deleteDir(CACHE);
        deleteDir(TAG_STATUS);
    }

    /**
     * Only direct children are deleted. A child directory that is not empty stays, because
     * File.delete fails on it and every result is ignored. A missing path or a plain file is left
     * untouched.
     */
    public static void deleteDir(String dir) {
        File dirFile = new File(dir);
        if (dirFile.exists() && dirFile.isDirectory()) {
            File[] files = dirFile.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            }
        }
    }
}
