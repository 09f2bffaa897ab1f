package com.prinorix.xintongyun.listener;

public interface DownFileListener {
    /**
     * Single callback carrying only a URL.
     */
    void download(String url);
}
