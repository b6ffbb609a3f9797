/*
 * Activates a stored app state in the background and then installs it as the current state.
 * doInBackground runs first and does four things in order: it records the state's app id as the
 * account id, applies the state through App with the issue manager and archive store, refreshes
 * reminders and starts the purchase flow. It then hands the same state to onPostExecute. On the UI
 * thread, onPostExecute sets status code 1, makes the state current and calls
 * App.handleAppStateChange.
 */
package com.obnomex.base;

public final class ActivateItemTask extends CompatAsyncTask
{
    private AppState item;

    public ActivateItemTask(AppState appState)
    {
        super();

        this.item = appState;
    }

    @Override
    protected final Object doInBackground(Object[] dummy)
    {
        // Saving the id first can call App.onAppIdChanged (see DeviceSettings.setAccountId) before
        // the state is applied. DeviceSettings.getInstance() must already be set.
        DeviceSettings.getInstance().setAccountId(item.settings.appId);
        App.getInstance().applyState(item, App.getInstance().getIssueManager(), App.getInstance().getArchStore(), false, true);

        App.getInstance().getIssueManager().refreshReminders(item);

        App.getInstance().startPurchaseFlow();

        return item;
    }

    @Override
    protected final void onPostExecute(Object data)
    {
        AppState state = (AppState) data;
        if (state != null)
        {
            // The status is set before setAppState, so listeners reached through
            // handleAppStateChange already see code 1.
            state.setStatusCode(1);

            App.getInstance().setAppState(state);
            App.getInstance().handleAppStateChange();
        }
    }


}
