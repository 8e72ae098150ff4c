package com.renvolia.framework.controller.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Dialog fragment showing an indeterminate progress indicator with a title and a message.
 */
public class ProgressDialogFragment extends DialogFragment {

    private static final int STYLE_HORIZONTAL = 1;

    private String title;
    private String message;
    private int style;

    public ProgressDialogFragment() {
    }

    /** Sets the title, message and style used when the dialog is created. */
    public void init(String title, String message, int style) {
        this.title = title;
        this.message = message;
        this.style = style;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Style 1 is a horizontal bar (as ProgressDialog.STYLE_HORIZONTAL), anything else a spinner.
        ProgressBar progressBar = style == STYLE_HORIZONTAL
                ? new ProgressBar(requireContext(), null, android.R.attr.progressBarStyleHorizontal)
                : new ProgressBar(requireContext());
        progressBar.setIndeterminate(true);
        int padding = (int) (16 * getResources().getDisplayMetrics().density + 0.5f);
        progressBar.setPadding(padding, padding, padding, padding);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext()).setView(progressBar);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        return builder.create();
    }

    /** Dismisses without failing when the activity state has already been saved. */
    @Override
    public void dismiss() {
        dismissAllowingStateLoss();
    }
}
