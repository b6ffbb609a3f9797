/*
 * Wraps an AlertDialog that shows a title, a progress bar and a file-count line for a running
 * StorageMoveTask. The dialog is built once in the constructor, and showDialog rebuilds it only if
 * it is null. The setters update the inflated views directly, so they must run on the UI thread.
 * The optional Cancel button forwards to the task's cancel. Its Button is captured in onShow, so
 * setPositiveEnabled works only after the dialog has been shown.
 */
package com.obnomex.base;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.resource.Ids;
import com.obnomex.resource.Layouts;
import com.obnomex.resource.Strings;

final class CopyProgressDialog implements DialogInterface.OnClickListener,
        DialogInterface.OnDismissListener, DialogInterface.OnShowListener {
    /**
     * Null until onShow runs.
     */
    protected Button positiveButton;
    protected StorageMoveTask task;
    protected AlertDialog dialog;
    protected String title;
    /**
     * When false, no positive button is added, so the move cannot be cancelled from this dialog.
     */
    protected boolean cancelable;
    protected TextView titleView, detailView;
    protected ProgressBar progressBar;

    protected CopyProgressDialog(final StorageMoveTask task,
            final String title, final boolean cancelable) {
        super();
        this.task = task;
        this.title = title;
        this.cancelable = cancelable;
        this.buildDialog();
    }

    private void buildDialog() {
        // The throwaway FrameLayout only supplies layout parameters to the inflated root. With
        // attachToRoot false, the view is not added to it; setView places it in the dialog
        // instead.
        final View root = LayoutInflater.from(task.getActivity()).inflate(
                Layouts.storage_move_progress, new FrameLayout(task.getActivity()), false);
        titleView = (TextView) root.findViewById(Ids.progress_title);
        titleView.setText(this.title);
        progressBar = (ProgressBar) root.findViewById(Ids.progress_bar);
        detailView = (TextView) root.findViewById(Ids.progress_detail);

		final AlertDialog.Builder builder = new AlertDialog.Builder(this.task.getActivity());
		builder.setView(root);
		builder.setTitle(Strings.storage_move_progress_title);
		// Back presses and outside touches cannot close the dialog. It closes only through
		// dismissDialog or its button.
		builder.setCancelable(false);
		if (cancelable)
			builder.setPositiveButton(Strings.storage_move_cancel, this);
        builder.setOnDismissListener(this);
		dialog = builder.create();
        dialog.setOnShowListener(this);
        dialog.setCanceledOnTouchOutside(false);
    }

    public final void dismissDialog() {
        if (this.dialog != null && this.dialog.isShowing())
            this.dialog.dismiss();
    }

    /**
     * Switches the bar to determinate mode and makes it visible. Values are in whatever units the
     * caller uses: KiB for copies and file counts for reverts.
     */
    public final void setProgress(final int progress, final int max) {
        progressBar.setMax(max);
        progressBar.setProgress(progress);
        progressBar.setIndeterminate(false);
        if (progressBar.getVisibility() != View.VISIBLE)
            progressBar.setVisibility(View.VISIBLE);
    }

    public final void setTitle(final String title) {
        titleView.setText(title);
    }

    public final void setPositiveEnabled(final boolean enabled) {
        positiveButton.setEnabled(enabled);
    }

    /**
     * Calls show only when the dialog is not already visible, so callers can invoke this on every
     * progress event.
     */
    public final void showDialog() {
        if (dialog != null) {
            if (!dialog.isShowing())
                dialog.show();
        } else {
            this.buildDialog();
            dialog.show();
        }
    }

    public final void setCountText(final int currentFiles, final int totalFiles) {
        detailView.setText(detailView.getContext().getString(
                Strings.storage_move_file_count, currentFiles, totalFiles));
    }

    public final void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    public final void showIndeterminate() {
        progressBar.setIndeterminate(true);
        if (progressBar.getVisibility() != View.VISIBLE)
            progressBar.setVisibility(View.VISIBLE);
    }

    // DialogInterface.OnClickListener

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            this.task.cancel();
        }
    }

    @Override
    public final void onDismiss(final DialogInterface dialog) {}

    @Override
    public final void onShow(final DialogInterface dialog) {
        positiveButton = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    }
}
