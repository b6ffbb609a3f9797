/*
 * Checks a PDF place for a product group in the background and hands the Result to the listener on
 * the UI thread. The constructor stores the group itself when its parent id is negative, and
 * otherwise stores its parent. The dialog argument is not kept, so the field stays null and the
 * dialog hooks in onPreExecute and onPostExecute do nothing. The product id comes from the first
 * execute parameter.
 */
package com.obnomex.base;

import com.obnomex.p4p.account.ProductGroup;
import com.obnomex.util.gui.PictureCallbacks;

public final class SessionLoadTask extends CompatAsyncTask
{
    private SessionLoadListener listener;
    private PictureCallbacks dialog;
    private ProductGroup request;

    public SessionLoadTask(ProductGroup request, PictureCallbacks dialog, SessionLoadListener listener)
    {
        super();
        this.listener = listener;
        this.dialog = null;

        // Example: a group with parent id -1 is used itself, while one with parent id 5 is
        // replaced by getParent().
        if (request.getParentId() < 0)
        {
            this.request = request;
        }
        else
        {
            this.request = request.getParent();
        }
    }

    @Override
    protected final Object doInBackground(Object[] parameters)
    {
        // Expects a String (the product id) as the first parameter; no parameter throws here.
        Result result = PaymentApi.checkPdfPlace(request.getId(), (String) parameters[0]);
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

        // The listener runs before the dialog reset, the reverse of the order in ListLoadTask.
        if (listener != null)
        {
            listener.onLoaded(result);
        }

        if (dialog != null)
        {
            dialog.onReset();
        }
    }


}
