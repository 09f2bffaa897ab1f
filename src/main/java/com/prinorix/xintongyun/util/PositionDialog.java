/*
 * Dialog with two buttons that each dismiss it and then report the user's choice to the listener.
 */
package com.prinorix.xintongyun.util;

import android.app.Activity;
import android.app.Dialog;

import com.prinorix.xintongyun.databinding.PositionDialogLayoutBinding;

/**
 * Tells that location services are off and offers their settings page.
 */
public class PositionDialog extends Dialog {

    public interface AccessBackgroundLocationListener {
        void openBackgroundLocation();

        void onCancel();
    }

    public PositionDialog(Activity activity, AccessBackgroundLocationListener listener) {
        super(activity);
        PositionDialogLayoutBinding binding = PositionDialogLayoutBinding.inflate(activity.getLayoutInflater());
        setContentView(binding.getRoot());
        // Touches outside are ignored, so a button is the way to close it.
        setCanceledOnTouchOutside(false);
        binding.cancel.setOnClickListener(v -> {
            // The dialog is dismissed before the listener runs, so whatever the listener opens is
            // not covered by it.
            dismiss();
            listener.onCancel();
        });
        binding.go2Open.setOnClickListener(v -> {
            dismiss();
            listener.openBackgroundLocation();
        });
    }
}
