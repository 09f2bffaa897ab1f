/*
 * Stand-in for AppUpdater 1.1.x (com.king.app.updater, served only from JitPack): the OkHttp
 * downloader. It streams the file to disk on OkHttp's thread and reports start, progress, the file
 * or the error.
 */
package com.king.app.updater.http;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Enqueues a GET and, on OkHttp's callback thread, copies a successful body to the file in 8 KB
 * chunks with progress after each; failures, non-2xx codes and I/O errors go to onError.
 */
public class OkHttpManager {
    private static final OkHttpManager INSTANCE = new OkHttpManager();
    private final OkHttpClient client = new OkHttpClient();

    public static OkHttpManager getInstance() {
        return INSTANCE;
    }

    public interface DownloadCallback {
        void onStart(String url);

        void onProgress(long progress, long total);

        void onFinish(File file);

        void onError(Exception e);
    }

    public void download(String url, File file, DownloadCallback callback) {
        callback.onStart(url);
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        throw new IOException("HTTP " + r.code());
                    }
                    long total = r.body().contentLength();
                    long progress = 0;
                    file.getParentFile().mkdirs();
                    try (InputStream is = r.body().byteStream(); OutputStream os = Files.newOutputStream(file.toPath())) {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = is.read(buffer)) != -1) {
                            os.write(buffer, 0, len);
                            progress += len;
                            callback.onProgress(progress, total);
                        }
                    }
                    callback.onFinish(file);
                } catch (IOException e) {
                    callback.onError(e);
                }
            }
        });
    }
}
