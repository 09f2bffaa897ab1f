/*
 * Keeps one lazily built Gson that pretty-prints and writes null fields, and offers a JSON
 * validity check and a typed parse. getGson builds the instance on first use, so calling init is
 * needed only to replace it.
 */
package com.evnelor.libskfandble.util;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

public class GsonC {
    private static Gson mGSon;

    public static void init() {
        GsonBuilder gb = new GsonBuilder();
        gb.setPrettyPrinting();
        gb.serializeNulls();

        mGSon = gb.create();
    }

    public static Gson getGson() {
        if (mGSon == null) {
            init();
        }
        return mGSon;
    }

    public static boolean isBadJson(String jsonMaybe) {
        return !isGoodJson(jsonMaybe);
    }

    public static boolean isGoodJson(String json) {
        // Null and empty strings count as bad before any parsing. A parse failure logs the full
        // text and also counts as bad.
        if (json == null || json.isEmpty()) return false;
        try {
            JsonParser parser = new JsonParser();
            parser.parse(json);
        } catch (JsonParseException e) {
            Log.i("test", " isGoodJson bad json: " + json);
            return false;
        }
        return true;
    }

    public static <T> T fromJson(String jsonStr, Class<T> classOfT) {
        // Parse errors from Gson reach the caller; isGoodJson can test the text first.
        return getGson().fromJson(jsonStr, classOfT);
    }

}
