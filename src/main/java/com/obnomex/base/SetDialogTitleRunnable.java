/*
 * Sets the task's progress dialog title. StorageMoveTask posts this with runOnUiThread so the view
 * is changed on the UI thread.
 */
package com.obnomex.base;

final class SetDialogTitleRunnable implements
        Runnable {
    final StorageMoveTask task;
    final String title;

    SetDialogTitleRunnable(final StorageMoveTask task,
            final String title) {
        this.task = task;
        this.title = title;
    }

    @Override
    public final void run() {
        this.task.progressDialog.setTitle(this.title);
    }
}
