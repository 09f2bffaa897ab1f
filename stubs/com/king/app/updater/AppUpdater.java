/*
 * Stand-in for AppUpdater 1.1.x (com.king.app.updater, served only from JitPack), with the members
 * the app calls: it downloads the APK with OkHttp into the app's cache, reports progress and the
 * file to the UpdateCallback on the main thread, then starts the package installer on the file
 * through the app's FileProvider (authority <package>.fileProvider).
 */
package com.king.app.updater;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.king.app.updater.callback.UpdateCallback;
import com.king.app.updater.http.OkHttpManager;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads the configured URL through the shared OkHttpManager into an apk folder under the app
 * cache, named by the package name plus .apk unless a file name is set. A static set of URLs in
 * flight makes a repeated start for one URL only report onDownloading(true). Download events are
 * posted to the main looper, and on finish the file is opened with the package installer unless
 * installApk is false.
 */
public class AppUpdater {
    private static final Set<String> DOWNLOADING = new HashSet<>();
    private final Context context;
    private final UpdateConfig config;
    private final Handler main = new Handler(Looper.getMainLooper());
    private OkHttpManager httpManager = OkHttpManager.getInstance();
    private UpdateCallback callback;

    public AppUpdater(Context context, UpdateConfig config) {
        this.context = context.getApplicationContext();
        this.config = config;
    }

    public AppUpdater setHttpManager(OkHttpManager httpManager) {
        this.httpManager = httpManager;
        return this;
    }

    public AppUpdater setUpdateCallback(UpdateCallback callback) {
        this.callback = callback;
        return this;
    }

    public void start() {
        String url = config.getUrl();
        if (DOWNLOADING.contains(url)) {
            if (callback != null) callback.onDownloading(true);
            return;
        }
        if (callback != null) callback.onDownloading(false);
        DOWNLOADING.add(url);
        String name = config.getFilename() != null ? config.getFilename() : context.getPackageName() + ".apk";
        File file = new File(new File(context.getCacheDir(), "apk"), name);
        httpManager.download(url, file, new OkHttpManager.DownloadCallback() {
            private int percent = -1;

            @Override
            public void onStart(String url) {
                post(() -> callback.onStart(url));
            }

            @Override
            public void onProgress(long progress, long total) {
                int now = total > 0 ? (int) (progress * 100 / total) : -1;
                boolean changed = now != percent;
                percent = now;
                post(() -> callback.onProgress(progress, total, changed));
            }

            @Override
            public void onFinish(File file) {
                main.post(() -> {
                    DOWNLOADING.remove(url);
                    if (callback != null) callback.onFinish(file);
                    if (config.isInstallApk()) install(file);
                });
            }

            @Override
            public void onError(Exception e) {
                main.post(() -> {
                    DOWNLOADING.remove(url);
                    if (callback != null) callback.onError(e);
                });
            }
        });
    }

    private void post(Runnable runnable) {
        if (callback != null) main.post(runnable);
    }

    private void install(File file) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    public static class Builder {
        private final Context context;
        private final UpdateConfig config = new UpdateConfig();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setUrl(String url) {
            config.setUrl(url);
            return this;
        }

        public Builder setFilename(String filename) {
            config.setFilename(filename);
            return this;
        }

        public Builder setInstallApk(boolean installApk) {
            config.setInstallApk(installApk);
            return this;
        }

        public AppUpdater build() {
            return new AppUpdater(context, config);
        }
    }
}
