/*
 * Handles the neutral button of the move confirmation dialog: it runs the owning task with
 * LEAVE_OLD_UNTOUCHED, which switches storage without a progress dialog, then dismisses the
 * dialog.
 */
package com.obnomex.base;

import android.content.DialogInterface;

final class LeaveOldClickListener implements
        DialogInterface.OnClickListener {
    final ConfirmMoveRunnable parent;

    LeaveOldClickListener(final ConfirmMoveRunnable parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        this.parent.task.runAction(OldDataAction.LEAVE_OLD_UNTOUCHED);
        dialog.dismiss();
    }
}
