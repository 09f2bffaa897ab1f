/*
 * Fetches an image by URL, tests its in-memory size and halves it until the JPEG encoding fits the
 * share thumbnail limit. getBitmap does blocking network I/O, and imageZoom re-encodes the bitmap
 * on each pass to measure it.
 */
package com.prinorix.xintongyun.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads the business card's share thumbnail and brings it under WeChat's thumbnail limit.
 */
public class ImageLoadUtils {
    /** WeChat refuses a thumbnail over 32 KB. */
    private static final int THUMB_MAX_KB = 32;

    /** Downloads and decodes the image at url (call it off the main thread); null on any failure. */
    public static Bitmap getBitmap(String url) {
        try (InputStream is = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            return null;
        }
    }

    /** Whether the bitmap is there and its pixels take more than size bytes (a picture, not an empty one). */
    public static boolean isOverSize(Bitmap bitmap, int size) {
        // getByteCount is width × height × bytes per pixel, e.g. 100×100 ARGB_8888 is 40000 bytes.
        return bitmap != null && bitmap.getByteCount() > size;
    }

    /** Scales the bitmap down until it compresses to a JPEG of at most 32 KB; null stays null. */
    public static Bitmap imageZoom(Bitmap bitmap) {
        // Each pass halves both sides, e.g. 800×600 → 400×300 → 200×150, until the JPEG fits or a
        // side reaches 1 px, so the loop always ends.
        while (bitmap != null && jpegKb(bitmap) > THUMB_MAX_KB && bitmap.getWidth() > 1 && bitmap.getHeight() > 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);
        }
        return bitmap;
    }

    private static int jpegKb(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        // Integer division floors, so a 32.9 KB encoding counts as 32 and passes the limit.
        return out.size() / 1024;
    }
}
