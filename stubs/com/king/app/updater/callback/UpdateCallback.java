/*
 * Stand-in for AppUpdater 1.1.x (com.king.app.updater, served only from JitPack): the download
 * callback, with the members the app overrides. Every call comes on the main thread.
 */
package com.king.app.updater.callback;

import java.io.File;

public interface UpdateCallback {
    /** Before a download: true when the same URL is already downloading (nothing new starts). */
    void onDownloading(boolean isDownloading);

    void onStart(String url);

    /** isChanged: the whole percentage moved since the last call. */
    void onProgress(long progress, long total, boolean isChanged);

    void onFinish(File file);

    void onError(Exception e);

    void onCancel();
}
