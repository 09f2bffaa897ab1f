/*
 * Downloads a file over HTTP into app-specific storage on OkHttp's background thread, reporting
 * start, failure and the saved path as toasts. One shared client serves every download, and each
 * call is independent: nothing tracks downloads in flight.
 */
package com.prinorix.xintongyun.util;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import com.blankj.utilcode.util.FileIOUtils;
import com.blankj.utilcode.util.ToastUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a file that the page asks for into the app's Download folder.
 */
public class DownloadUtils {
    /**
     * Eager singleton, so every download reuses the same OkHttpClient and its connection pool.
     */
    private static final DownloadUtils INSTANCE = new DownloadUtils();
    private final OkHttpClient client = new OkHttpClient();

    public static DownloadUtils getInstance() {
        return INSTANCE;
    }

    /** Fetches url in the background and saves it under the name the server or the URL gives. */
    public void downLoadFile(Context context, String url) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir returns null when external storage is unavailable, so the file then
        // goes to a Download folder under internal files.
        File folder = dir != null ? dir : new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        ToastUtils.showShort("开始下载...");
        // enqueue returns at once; the callbacks below run on an OkHttp worker thread, not the
        // caller's.
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.showShort("下载失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any non-2xx status counts as failure; the response is closed here because its
                // body is never read.
                if (!response.isSuccessful()) {
                    response.close();
                    ToastUtils.showShort("下载失败");
                    return;
                }
                // The name comes from Content-Disposition when present, otherwise from the URL's
                // last segment, with the type used to pick an extension.
                String name = URLUtil.guessFileName(url, response.header("Content-Disposition"), response.header("Content-Type"));
                File file = new File(folder, name);
                if (!FileIOUtils.writeFileFromIS(file, response.body().byteStream())) {
                    throw new IOException("can't save " + file);
                }
                ToastUtils.showLong("文件已保存: " + file.getAbsolutePath());
            }
        });
    }
}
