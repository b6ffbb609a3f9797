/*
 * Fetches the list of PDF places in the background and delivers the Result on the UI thread.
 * onPreExecute calls the optional dialog's onRecycle, and onPostExecute calls its onReset before
 * passing the result to the listener. A successful, non-empty list is also handed to
 * App.processPurchaseUpdates while still on the background thread. Failed results are passed on as
 * they are.
 */
package com.obnomex.base;

import com.obnomex.util.gui.PictureCallbacks;

import java.util.Vector;

public final class ListLoadTask extends CompatAsyncTask
{
    private PictureCallbacks dialog;
    private ListLoadListener listener;



    public ListLoadTask(PictureCallbacks dialog, ListLoadListener listener)
    {
        super();
        this.dialog = dialog;
        this.listener = listener;
    }

    @Override
    protected final Object doInBackground(Object[] parameters)
    {
        // Expects a String as the first parameter, which is passed to the fetch.
        final Result result = PaymentApi.fetchPdfPlaces((String) parameters[0]);

        if (result.success)
        {
            // Only successful, non-empty lists update purchases; empty or failed results are still
            // returned to the listener.
            if (((Vector) result.payload).size() > 0)
            {
                App.getInstance().processPurchaseUpdates((Vector) result.payload);
            }
        }

        return result;
    }

    @Override
    protected final void onPreExecute()
    {
        if (dialog != null)
        {
            dialog.onRecycle();
        }
    }

    @Override
    protected final void onPostExecute(Object res)
    {
        final Result result = (Result) res;

        // The dialog is reset before the listener runs, so the listener sees it in its reset
        // state.
        if (dialog != null)
        {
            dialog.onReset();
        }

        if (listener != null)
        {
            listener.onListLoaded(result);
        }
    }


}
