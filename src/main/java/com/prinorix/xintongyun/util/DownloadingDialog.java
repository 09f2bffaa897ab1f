/*
 * Progress dialog whose bar and percent label can be set before or after it is shown.
 */
package com.prinorix.xintongyun.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prinorix.xintongyun.R;

/**
 * The progress dialog of the APK download.
 */
public class DownloadingDialog extends Dialog {
    /**
     * Both views stay null until onCreate inflates the layout.
     */
    private ProgressBar progressBar;
    private TextView progressText;

    public DownloadingDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_downloading);
        progressBar = findViewById(R.id.progress);
        progressText = findViewById(R.id.tv_progress);
    }

    /** Shows the download's progress in percent. */
    public void setProgress(int progress) {
        // Before show() onCreate has not run yet, so create() is called to inflate the layout and
        // bind the views; without it the next line would hit null.
        if (progressBar == null) {
            create();
        }
        progressBar.setProgress(progress);
        // e.g. 42 gives the label "42%".
        progressText.setText(progress + "%");
    }
}
