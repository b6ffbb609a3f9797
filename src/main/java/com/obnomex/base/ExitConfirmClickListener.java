/*
 * Positive button of the exit dialog; it asks the current activity to run App's lifecycle handler
 * in the background with the configured timeout.
 */
package com.obnomex.base;

import android.content.DialogInterface;

final class ExitConfirmClickListener implements DialogInterface.OnClickListener
{
    final ExitConfirmDialog owner;

    ExitConfirmClickListener(ExitConfirmDialog owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        try
        {
            // Runs App's lifecycleHandler in the background on the current activity with
            // AppConfig.timeoutMillis; any failure, such as having no current activity, is
            // swallowed.
            owner.app.getCurrentActivity().runInBackground(((App)(owner.app)).lifecycleHandler, AppConfig.timeoutMillis);
        }
        catch (Throwable t)
        {
        }
    }
}
