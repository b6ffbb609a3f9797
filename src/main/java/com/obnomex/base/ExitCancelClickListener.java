/*
 * Negative button of the exit dialog. It ends the process with System.exit(0) while holding the
 * lock of App's initTask, so it first waits for any thread synchronized on that task. When
 * initTask is null, the click does nothing, and any throwable is swallowed.
 */
package com.obnomex.base;

import android.content.DialogInterface;

final class ExitCancelClickListener implements DialogInterface.OnClickListener
{
    final ExitConfirmDialog owner;

    ExitCancelClickListener(ExitConfirmDialog dialog)
    {
        this.owner = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInstance, int which)
    {
        try
        {
            CompatAsyncTask initTask = ((App)(owner.app)).initTask;
            if (initTask != null)
            {
                synchronized (initTask)
                {
                    System.exit(0);
                }
            }
        }
        catch (Throwable t)
        {
        }
    }
}
