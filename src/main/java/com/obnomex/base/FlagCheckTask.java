/*
 * Checks a server-side flag in the background and reports it on the UI thread. doInBackground
 * sends the key and the stable device id to the account's set/reset flag URL. The result is true
 * only when the request succeeds and its payload reports success. DeviceSettings must already be
 * activated.
 */
package com.obnomex.base;

public final class FlagCheckTask extends CompatAsyncTask
{

    private FlagCheckCallback callback;
    private String key;

    public FlagCheckTask(String toCheck, FlagCheckCallback resultCallback)
    {
        super();

        this.callback = resultCallback;
        this.key = toCheck;
    }

    @Override
    protected final Object doInBackground(Object[] dummy)
    {
        Result<PurchaseResult> result = PaymentApi.checkSubscription(App.getInstance().getAppState().getAccount().getSetResetFlagUrl(), key, DeviceSettings.getInstance().getStableDeviceId());

        if (!result.success)
        {
            return false;
        }
        else if (result.payload.success)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    protected final void onPostExecute(Object data)
    {
        Boolean result = (Boolean) data;
        // data is always a Boolean from doInBackground, so the unboxing cannot meet null.
        callback.onFlagChecked(result);
    }


}
