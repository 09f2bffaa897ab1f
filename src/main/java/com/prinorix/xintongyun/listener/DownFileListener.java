package com.prinorix.xintongyun.listener;

public interface DownFileListener {
    /**
     * Single callback carrying only a file path.
     */
    void download(String path);
}
