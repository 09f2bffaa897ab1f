// Stand-in for afollestad material-dialogs 0.9 (built on android.support, which no registry here serves):
// an AlertDialog with title, content, buttons, a progress bar, a text input or a single-choice list, as
// the Builder sets them.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class MaterialDialog extends AlertDialog {
    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    public interface InputCallback {
        void onInput(MaterialDialog dialog, CharSequence input);
    }

    public interface ListCallbackSingleChoice {
        boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    private ProgressBar progressBar;
    private EditText input;

    protected MaterialDialog(final Builder b) {
        super(b.context);
        if (b.title != null) setTitle(b.title);
        setCancelable(b.cancelable);
        LinearLayout box = new LinearLayout(b.context);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * b.context.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad / 2, pad, 0);
        if (b.content != null) {
            TextView content = new TextView(b.context);
            content.setText(b.content);
            if (b.contentGravity != null) content.setGravity(b.contentGravity.gravity);
            box.addView(content);
        }
        if (b.progress) {
            progressBar = b.indeterminate ? new ProgressBar(b.context)
                    : new ProgressBar(b.context, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setIndeterminate(b.indeterminate);
            progressBar.setMax(b.maxProgress);
            box.addView(progressBar);
        }
        if (b.inputCallback != null) {
            input = new EditText(b.context);
            input.setHint(b.inputHint);
            input.setText(b.inputPrefill);
            if (b.inputType != -1) input.setInputType(b.inputType);
            if (b.inputMax > 0) input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(b.inputMax)});
            box.addView(input);
        }
        if (b.items != null) {
            RadioGroup group = new RadioGroup(b.context);
            for (int i = 0; i < b.items.length; i++) {
                final int which = i;
                final RadioButton rb = new RadioButton(b.context);
                rb.setText(b.items[i]);
                rb.setChecked(i == b.selectedIndex);
                rb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (b.singleChoiceCallback.onSelection(MaterialDialog.this, rb, which, b.items[which])
                                && b.positiveText == null) {
                            dismiss();
                        }
                    }
                });
                group.addView(rb);
            }
            box.addView(group);
        }
        setView(box);
        if (b.positiveText != null) {
            setButton(BUTTON_POSITIVE, b.positiveText, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (input != null) {
                        CharSequence text = input.getText();
                        // An input outside inputRange, or an empty one without allowEmpty, only
                        // skips onInput here, and the dialog still closes; material-dialogs keeps
                        // the positive button disabled until the input fits.
                        if (text.length() >= b.inputMin && (b.inputAllowEmpty || text.length() > 0)) {
                            b.inputCallback.onInput(MaterialDialog.this, text);
                        }
                    }
                    if (b.onPositive != null) b.onPositive.onClick(MaterialDialog.this, DialogAction.POSITIVE);
                }
            });
        }
        if (b.negativeText != null) setButton(BUTTON_NEGATIVE, b.negativeText, (OnClickListener) null);
    }

    public void setMaxProgress(int max) {
        if (progressBar != null) progressBar.setMax(max);
    }

    public void setProgress(int progress) {
        if (progressBar != null) progressBar.setProgress(progress);
    }

    public static class Builder {
        final Context context;
        CharSequence title, content, positiveText, negativeText, inputHint, inputPrefill;
        CharSequence[] items;
        SingleButtonCallback onPositive;
        InputCallback inputCallback;
        ListCallbackSingleChoice singleChoiceCallback;
        GravityEnum contentGravity;
        boolean cancelable = true, progress, indeterminate, inputAllowEmpty;
        int maxProgress, inputType = -1, inputMin, inputMax, selectedIndex = -1;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder contentGravity(GravityEnum gravity) {
            this.contentGravity = gravity;
            return this;
        }

        public Builder positiveText(CharSequence text) {
            this.positiveText = text;
            return this;
        }

        public Builder negativeText(CharSequence text) {
            this.negativeText = text;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            this.onPositive = callback;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder progress(boolean indeterminate, int max) {
            this.progress = true;
            this.indeterminate = indeterminate;
            this.maxProgress = max;
            return this;
        }

        public Builder progress(boolean indeterminate, int max, boolean showMinMax) {
            // showMinMax is ignored here; in material-dialogs, true shows labels with the current
            // progress beside the bar.
            return progress(indeterminate, max);
        }

        public Builder progressIndeterminateStyle(boolean horizontal) {
            // The argument is ignored here; in material-dialogs it picks a horizontal bar instead
            // of the circular one for indeterminate progress.
            return this;
        }

        public Builder inputType(int type) {
            this.inputType = type;
            return this;
        }

        public Builder inputRange(int min, int max) {
            this.inputMin = min;
            this.inputMax = max;
            return this;
        }

        public Builder input(CharSequence hint, CharSequence prefill, boolean allowEmpty, InputCallback callback) {
            this.inputHint = hint;
            this.inputPrefill = prefill;
            this.inputAllowEmpty = allowEmpty;
            this.inputCallback = callback;
            return this;
        }

        public Builder items(CharSequence... items) {
            this.items = items;
            return this;
        }

        public Builder itemsCallbackSingleChoice(int selectedIndex, ListCallbackSingleChoice callback) {
            this.selectedIndex = selectedIndex;
            this.singleChoiceCallback = callback;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
