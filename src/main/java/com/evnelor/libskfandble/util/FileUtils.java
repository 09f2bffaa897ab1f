/*
 * Stateless file helpers. getFiles gathers the plain files of a folder tree into the caller's
 * list, which listFileSortByModifyTime can then order; the others read or write UTF-8 text, stream
 * bytes into a file, or pack an int little-endian. Errors on the text paths are absorbed, while
 * the stream copy passes them to the caller.
 */
package com.evnelor.libskfandble.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileUtils {
    /**
     * Adds every file under dir (recursively) to files and returns it; null when dir can't be
     * listed.
     */
    public static List<File> getFiles(String dir, List<File> files) {
        File[] list = new File(dir).listFiles();
        // Only the top-level null reaches the caller; a subfolder that can't be listed is skipped,
        // as the recursive call's result is ignored.
        if (list == null) return null;
        for (File f : list) {
            if (f.isDirectory()) getFiles(f.getPath(), files);
            else files.add(f);
        }
        return files;
    }

    /**
     * Newest first.
     */
    public static List<File> listFileSortByModifyTime(List<File> files) {
        List<File> sorted = new ArrayList<>(files);
        // Compares b to a to get descending order: a file modified at 2000 ms sorts before one at
        // 1000 ms.
        Collections.sort(sorted, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return sorted;
    }

    /**
     * The file's text, or "" when it can't be read.
     */
    public static String getStringFromFile(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    public static void writeStringToFile(String content, File file) {
        try {
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static byte[] Int2Bytes_LE(int value) {
        // Least significant byte first: 0x01020304 gives 04 03 02 01, and each cast keeps only the
        // low 8 bits of its shift.
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static void writeBytesToFile(InputStream in, File file) throws IOException {
        // Both streams are closed on exit, including the caller's in.
        try (InputStream is = in; FileOutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            // Copies until read reports the end of the stream (-1).
            for (int n; (n = is.read(buf)) > 0; ) out.write(buf, 0, n);
        }
    }
}
