/*
 * Replaces the progress dialog with a final, non-cancelable result dialog for a finished
 * StorageMoveTask. Each MoveResult picks a title (canceled, done or failed) and a message
 * template. The task fills the template with the two volume labels, the formatted byte total and
 * the file count.
 */
package com.obnomex.base;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.resource.Strings;

final class ResultDialogRunnable implements Runnable {
    final StorageMoveTask task;
    final MoveResult result;

    ResultDialogRunnable(final StorageMoveTask task, final MoveResult result) {
        this.task = task;
        this.result = result;
    }

    @Override
    public final void run() {
        // The progress dialog may never have been created, for example when LEAVE_OLD_UNTOUCHED
        // ran without one.
        if (this.task.progressDialog != null)
            this.task.progressDialog.dismissDialog();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.task.getActivity());
        builder.setCancelable(false);
        // All seven enum constants have a case, so the title and message are always set.
        switch (this.result) {
        case CANCELED_CLEAN:
            builder.setTitle(Strings.storage_move_canceled_title);
            builder.setMessage(this.task.getFormattedString(Strings.storage_move_canceled_clean));
            break;
        case CANCELED_DIRTY:
            builder.setTitle(Strings.storage_move_canceled_title);
            builder.setMessage(this.task.getFormattedString(Strings.storage_move_canceled_dirty));
            break;
        case DELETE_OK:
            builder.setTitle(Strings.storage_move_done_title);
            builder.setMessage(this.task.getFormattedString(Strings.storage_delete_ok));
            break;
        case LEAVE_OK:
            builder.setTitle(Strings.storage_move_done_title);
            builder.setMessage(this.task.getFormattedString(Strings.storage_leave_ok));
            break;
        case MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET:
            builder.setTitle(Strings.storage_move_failed_title);
            builder.setMessage(this.task.getFormattedString(Strings.storage_move_low_space));
            break;
        case MOVE_OK:
            builder.setTitle(Strings.storage_move_done_title);
            builder.setMessage(this.task.getFormattedString(Strings.storage_move_ok));
            break;
        case NEW_STORAGE_COULD_NOT_BE_SELECTED:
            builder.setTitle(Strings.storage_move_failed_title);
            builder.setMessage(this.task.getFormattedString(Strings.storage_select_failed));
            break;
        }
        // A null listener means the button just closes the dialog.
        builder.setPositiveButton("Ok", null);
        final AlertDialog dialog = builder.create();
        // With setCancelable(false) above and outside touches disabled here, the Ok button is the
        // only way to close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
