/*
 * Handles the positive button of the move confirmation dialog: it runs the owning task with
 * MOVE_OLD_TO_NEW, which opens a cancelable progress dialog and starts the copy, then dismisses
 * the dialog.
 */
package com.obnomex.base;

import android.content.DialogInterface;

final class MoveOldClickListener implements
        DialogInterface.OnClickListener {
    final ConfirmMoveRunnable parent;

    MoveOldClickListener(final ConfirmMoveRunnable parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        this.parent.task.runAction(OldDataAction.MOVE_OLD_TO_NEW);
        dialog.dismiss();
    }
}
