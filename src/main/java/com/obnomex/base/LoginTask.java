/*
 * Logs in by e-mail in the background and reports the payment status on the UI thread.
 * doInBackground posts the e-mail and the stable device id to the account's reset-app-id URL. On a
 * successful payload it saves the returned app id and applies the returned payments to the current
 * app state. The callback receives the payload, or null when the request itself failed.
 */
package com.obnomex.base;

public final class LoginTask extends CompatAsyncTask
{
    private LoginCallback callback;
    private String email;

    public LoginTask(String address, LoginCallback resultCallback)
    {
        super();

        this.callback = resultCallback;
        this.email = address;
    }

    @Override
    protected final Object doInBackground(Object[] dummy)
    {
        Result<PaymentStatusResult> result = PaymentApi.fetchPayments(App.getInstance().getAppState().getAccount().getResetAppIdUrl(), email, DeviceSettings.getInstance().getStableDeviceId());

        if (!result.success)
        {
            return null;
        }

        // A payload that reports failure is still returned to the callback, but without storing an
        // id or applying payments.
        if (result.payload.success)
        {
            // Saving the id can trigger App.onAppIdChanged before the payments are applied.
            DeviceSettings.getInstance().setAccountId(result.payload.appId);
            App.getInstance().applyStateItems(result.payload.payments, App.getInstance().getAppState(), App.getInstance().getIssueManager(), App.getInstance().getArchStore(), false, true);
        }

        return result.payload;
    }

    @Override
    protected final void onPostExecute(Object data)
    {
        PaymentStatusResult result = (PaymentStatusResult) data;
        callback.onLoginResult(result);
    }


}
