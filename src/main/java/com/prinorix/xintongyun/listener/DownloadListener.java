/*
 * Download lifecycle callbacks: start, integer progress, saved path on finish, or error text.
 */
package com.prinorix.xintongyun.listener;

public interface DownloadListener {
    void onStart();
    void onFinish(String savePath);
    void onProgress(int progress);
    void onFail(String errorInfo);
}
