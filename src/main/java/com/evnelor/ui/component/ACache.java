/*
 * Wraps one CacheDiskUtils instance for a single folder: put stores a Serializable under a key and
 * getAsObject reads it back. Values go through Java serialization, so a stored class must stay
 * compatible to be read again.
 */
package com.evnelor.ui.component;

import com.blankj.utilcode.util.CacheDiskUtils;

import java.io.File;
import java.io.Serializable;

/**
 * File-backed object cache in a folder: blankj's disk cache under this API.
 */
public class ACache {
    private final CacheDiskUtils cache;

    public ACache(File dir) {
        cache = CacheDiskUtils.getInstance(dir);
    }

    public void put(String key, Serializable value) {
        cache.put(key, value);
    }

    /** The object stored under key, or null when there is none or it can't be read. */
    public Object getAsObject(String key) {
        return cache.getSerializable(key);
    }
}
