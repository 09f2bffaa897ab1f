/*
 * Replaces the contents of a folder with an unpacked zip and checks that an index.html sits at its
 * root.
 */
package com.prinorix.xintongyun.util;

import com.blankj.utilcode.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Unpacks the page bundle of the H5 hot update.
 */
public class ZipUtils {

    /**
     * Empties outDir, unpacks the zip into it and returns the absolute path of the bundle's
     * index.html (at the zip's root). Throws when the file holds no such bundle.
     */
    public static String unZipFolder(String zipPath, String outDir) throws Exception {
        // Clearing first keeps files of an earlier bundle from surviving next to the new one.
        FileUtils.delete(outDir);
        com.blankj.utilcode.util.ZipUtils.unzipFile(zipPath, outDir);
        File index = new File(outDir, "index.html");
        // The index must sit at the zip's root: a bundle nested in a subfolder fails here.
        if (!index.isFile()) {
            throw new FileNotFoundException("no index.html in " + zipPath);
        }
        return index.getAbsolutePath();
    }
}
