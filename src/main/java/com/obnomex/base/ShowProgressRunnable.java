/*
 * Builds a new CopyProgressDialog for the task, stores it as the task's progressDialog and shows
 * it. StorageMoveTask.showDialogOnUi posts it to the UI thread.
 */
package com.obnomex.base;

final class ShowProgressRunnable implements
        Runnable {
    final StorageMoveTask task;
    final String title;
    final boolean cancelable;

    ShowProgressRunnable(final StorageMoveTask task,
            final String title, final boolean cancelable) {
        this.task = task;
        this.title = title;
        this.cancelable = cancelable;
    }

    @Override
    public final void run() {
        this.task.progressDialog = new CopyProgressDialog(this.task,
                this.title, this.cancelable);
        this.task.progressDialog.showDialog();
    }
}
