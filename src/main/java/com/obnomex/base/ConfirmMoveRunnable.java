package com.obnomex.base;

import android.text.Html;

import androidx.appcompat.app.o;

import com.obnomex.resource.Strings;

/**
 * Asks the user whether to move, delete or leave data on the old volume.
 */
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
        final o builder = new o(this.task.getActivity());
        builder.a(App.getInstance().getString(Strings.storage_change_title));
        // The message is HTML with the old and new labels filled in.
        builder.b(Html.fromHtml(String.format(App.getInstance().getString(Strings.storage_change_message),
                this.oldStorage.label, this.newStorage.label)));
        builder.a(this.task.getActivity().getString(Strings.storage_change_move),
                new MoveOldClickListener(this));
        builder.b(this.task.getActivity().getString(Strings.storage_change_delete),
                new DeleteOldClickListener(this));
        builder.c(this.task.getActivity().getString(Strings.storage_change_leave),
                new LeaveOldClickListener(this));
        // The dialog is built and shown each time this runs.
        builder.b().show();
    }
}
