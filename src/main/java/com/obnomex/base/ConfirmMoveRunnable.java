/*
 * Builds and shows, on whatever thread runs it, a three-way dialog asking what to do with the data
 * on the old volume when the primary volume changes. Each button's listener hands the chosen
 * OldDataAction back to the owning StorageMoveTask.
 */
package com.obnomex.base;

import android.text.Html;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.resource.Strings;

final class ConfirmMoveRunnable implements
        Runnable {
    final StorageMoveTask task;
    final StorageVolume oldStorage;
    final StorageVolume newStorage;

    ConfirmMoveRunnable(final StorageMoveTask task,
            final StorageVolume oldStorage, final StorageVolume newStorage) {
        this.task = task;
        this.oldStorage = oldStorage;
        this.newStorage = newStorage;
    }

    @Override
    public final void run() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.task.getActivity());
        builder.setTitle(App.getInstance().getString(Strings.storage_change_title));
        // The message template is filled with the old label and then the new label, and parsed as
        // HTML so that markup in the string resource renders as styling.
        builder.setMessage(Html.fromHtml(String.format(App.getInstance().getString(Strings.storage_change_message),
                this.oldStorage.label, this.newStorage.label)));
        builder.setPositiveButton(this.task.getActivity().getString(Strings.storage_change_move),
                new MoveOldClickListener(this));
        builder.setNegativeButton(this.task.getActivity().getString(Strings.storage_change_delete),
                new DeleteOldClickListener(this));
        builder.setNeutralButton(this.task.getActivity().getString(Strings.storage_change_leave),
                new LeaveOldClickListener(this));
        builder.create().show();
    }
}
