/*
 * Unregisters the device in the background and reports the outcome on the UI thread.
 * doInBackground posts the token and the stable device id to the account's unregister URL. When
 * the payload reports success, it clears the account id and restores the app state. onPostExecute
 * reports true only when that restored status is ready. A non-ready status reports false and
 * reloads the state.
 */
package com.obnomex.base;

public final class LogoutTask extends CompatAsyncTask
{
    private LogoutCallback callback;
    private String token;

    public LogoutTask(String oldToken, LogoutCallback runOnFinished)
    {
        super();

        this.callback = runOnFinished;
        this.token = oldToken;
    }

    @Override
    protected final Object doInBackground(Object[] dummy)
    {
        Result<UdidResult> result = PaymentApi.fetchUdidStatus(App.getInstance().getAppState().getAccount().getUnregisterDeviceUrl(), token, DeviceSettings.getInstance().getStableDeviceId());

        if (!result.success)
        {
            return null;
        }

        if (result.payload.success)
        {
            // Clearing to null never calls App.onAppIdChanged, as setAccountId notifies only for
            // non-null ids.
            DeviceSettings.getInstance().setAccountId(null);

            AppStatus status = App.getInstance().handleRestoredState(false);

            return status;
        }
        else
        {
            return null;
        }
    }

    @Override
    protected final void onPostExecute(Object data)
    {
        AppStatus status = (AppStatus) data;

        // Null stands for both a failed request and a rejected unregister, so both report false
        // without reloading.
        if (status == null)
        {
            callback.onLogoutResult(false);
        }
        else if (status.ready)
        {
            callback.onLogoutResult(true);
        }
        else
        {
            callback.onLogoutResult(false);

            App.getInstance().reloadState();
        }


    }
}
