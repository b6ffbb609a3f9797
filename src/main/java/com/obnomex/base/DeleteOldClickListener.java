/*
 * Handles the delete button of the move confirmation dialog: it runs the owning task with
 * DELETE_OLD, which opens a cancelable progress dialog and starts the background work, then
 * dismisses the dialog.
 */
package com.obnomex.base;

import android.content.DialogInterface;

final class DeleteOldClickListener implements
        DialogInterface.OnClickListener {
    final ConfirmMoveRunnable parent;

    DeleteOldClickListener(final ConfirmMoveRunnable parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        this.parent.task.runAction(OldDataAction.DELETE_OLD);
        dialog.dismiss();
    }
}
