/*
 * Stores the app id and SSO id taken from a WebView redirect, reapplies the app state with them,
 * then posts the state-changed event, all on the executor thread.
 */
package com.obnomex.p4p.sso;

import com.obnomex.events.EventBus;
import com.obnomex.base.App;
import com.obnomex.base.DeviceSettings;

final class SsoSwitchTask implements Runnable
{
	final SsoConfig sso;
	final String appId, ssoId;

	SsoSwitchTask(SsoConfig config, String appId, String ssoId)
	{
		this.sso = config;
		this.appId = appId;
		this.ssoId = ssoId;
	}

	@Override
	public final void run()
	{
		DeviceSettings.getInstance().setAccountId(appId);
		DeviceSettings.getInstance().setSsoId(ssoId);

		App.get().applyState(App.get().getAppState(), App.get().getIssueManager(), App.get().getArchStore(), false, true);

		EventBus.post("evSsoStateChanged", sso);
	}
}
