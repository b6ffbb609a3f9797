/*
 * Shows and later removes a two-button exit alert on the activity's UI thread. The first execute
 * builds the dialog, with the positive button wired to ExitConfirmClickListener and the negative
 * one to ExitCancelClickListener. cancel() sets dismissed and reposts this task, so the next
 * execute cancels the shown dialog. The dialog must have been shown before cancel; otherwise the
 * dismiss step meets a null dialog and the error is swallowed.
 */
package com.obnomex.base;

import android.app.AlertDialog;

import com.obnomex.resource.Strings;
import com.obnomex.util.gui.ActivityTask;

final class ExitConfirmDialog extends ActivityTask
{

    final App app;
    boolean dismissed = false;
    AlertDialog dialog;

    ExitConfirmDialog(App app)
    {
        this.app = app;
    }

    public final void cancel()
    {
        dismissed = true;
        // activity is supplied by ActivityTask; reposting runs execute again, which now takes the
        // dismiss branch.
        activity.runOnUiThread(this);
    }

    @Override
    protected final void execute()
    {
        try
        {

            // The show and dismiss branches are chosen only by this flag, so execute shows the
            // dialog at most once while dismissed is false.
            if (!dismissed)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(Strings.alertMessage);
                builder.setPositiveButton(Strings.alertConfirmLabel, new ExitConfirmClickListener(this));
                builder.setNegativeButton(Strings.alertCancelLabel, new ExitCancelClickListener(this));

                dialog = builder.create();

                dialog.setCanceledOnTouchOutside(false);
                // The dialog can be closed with Back but not by tapping outside it.
                dialog.setCancelable(true);
                dialog.show();
                return;
            }
        }
        catch (Throwable t)
        {
            return;
        }

        // now dismiss it
        try
        {
            // Reached only after cancel() has set dismissed.
            dialog.cancel();
            dialog = null;
        }
        catch (Throwable t)
        {
        }


    }
}
