/*
 * Stand-in for AppUpdater 1.1.x (com.king.app.updater, served only from JitPack): what to download
 * and whether to install it.
 */
package com.king.app.updater;

public class UpdateConfig {
    private String url;
    private String filename;
    private boolean installApk = true;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public boolean isInstallApk() {
        return installApk;
    }

    public void setInstallApk(boolean installApk) {
        this.installApk = installApk;
    }
}
