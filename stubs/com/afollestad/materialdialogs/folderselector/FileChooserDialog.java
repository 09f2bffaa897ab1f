// Stand-in for afollestad material-dialogs commons 0.9 FileChooserDialog (built on android.support, which
// no registry here serves): lists the folders and the files with the given extensions under a path, opens
// folders, and hands the chosen file to the activity's FileCallback.
package com.afollestad.materialdialogs.folderselector;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileChooserDialog {
    public interface FileCallback {
        void onFileSelection(FileChooserDialog dialog, File file);

        void onFileChooserDismissed(FileChooserDialog dialog);
    }

    private final Builder builder;
    private FileCallback callback;
    private AlertDialog dialog;

    private FileChooserDialog(Builder builder) {
        this.builder = builder;
    }

    private void open(final Context context, final File dir) {
        final List<File> entries = new ArrayList<>();
        List<String> names = new ArrayList<>();
        if (dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            names.add("...");
        }
        File[] files = dir.listFiles();
        if (files != null) {
            // Sorting is by full path, so folders and files mix; material-dialogs lists folders
            // before files.
            Arrays.sort(files);
            for (File f : files) {
                if (f.isDirectory() || matches(f.getName())) {
                    entries.add(f);
                    names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
                }
            }
        }
        dialog = new AlertDialog.Builder(context).setTitle(dir.getAbsolutePath())
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        File f = entries.get(which);
                        dialog.setOnDismissListener(null);
                        if (f.isDirectory()) {
                            open(context, f);
                        } else {
                            callback.onFileSelection(FileChooserDialog.this, f);
                        }
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        callback.onFileChooserDismissed(FileChooserDialog.this);
                    }
                }).show();
    }

    private boolean matches(String name) {
        if (builder.extensions == null) return true;
        for (String ext : builder.extensions) {
            if (name.toLowerCase().endsWith(ext.toLowerCase())) return true;
        }
        return false;
    }

    public static class Builder {
        final Context context;
        String[] extensions;
        String initialPath = "/";

        public <T extends FragmentActivity & FileCallback> Builder(T context) {
            this.context = context;
        }

        public Builder extensionsFilter(String... extensions) {
            this.extensions = extensions;
            return this;
        }

        public Builder initialPath(String initialPath) {
            if (initialPath != null) this.initialPath = initialPath;
            return this;
        }

        public FileChooserDialog show(FragmentActivity activity) {
            FileChooserDialog d = new FileChooserDialog(this);
            d.callback = (FileCallback) activity;
            // on a device /sdcard is a link to the external storage
            d.open(activity, initialPath.startsWith("/sdcard")
                    ? new File(Environment.getExternalStorageDirectory(), initialPath.substring(7)) : new File(initialPath));
            return d;
        }
    }
}
