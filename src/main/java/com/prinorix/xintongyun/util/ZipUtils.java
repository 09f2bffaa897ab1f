package com.prinorix.xintongyun.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks the page bundle of the H5 hot update.
 */
public class ZipUtils {

    /**
     * Empties outDir, unpacks the zip into it and returns the absolute path of the bundle's
     * index.html (at the zip's root). Throws when the file holds no such bundle.
     */
    public static String UnZipFolder(String zipPath, String outDir) throws Exception {
        File out = new File(outDir);
        delete(out);
        out.mkdirs();
        byte[] buffer = new byte[8192];
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File file = new File(out, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(file)) {
                    int len;
                    while ((len = zis.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                }
            }
        }
        File index = new File(out, "index.html");
        if (!index.isFile()) {
            throw new FileNotFoundException("no index.html in " + zipPath);
        }
        return index.getAbsolutePath();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
