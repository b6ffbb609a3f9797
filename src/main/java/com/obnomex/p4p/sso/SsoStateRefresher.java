/*
 * Asks the server for the current SSO state using the logout path template, and clears the local
 * SSO id when the reply reports none. It then asks the app to recheck its restored state and posts
 * the state-changed event. If the app reports a changed account and is not ready, state is
 * reloaded on the UI thread when an activity is showing, or directly otherwise.
 */
package com.obnomex.p4p.sso;

import com.obnomex.events.EventBus;
import com.obnomex.base.App;
import com.obnomex.base.AppStatus;
import com.obnomex.base.DeviceSettings;
import com.obnomex.util.NetUtil;
import com.obnomex.util.Result;

import org.json.JSONObject;

final class SsoStateRefresher implements Runnable
{
	final SsoConfig sso;

	SsoStateRefresher(SsoConfig config)
	{
		sso = config;
	}

	@Override
	public final void run()
	{
		try
		{
			String udid = DeviceSettings.getInstance().getStableDeviceId();
			String p4pssoId = DeviceSettings.getInstance().getValue(15, (String) null);

			// The {udid} and {p4pssoId} placeholders in the stored path are filled in before the
			// base URL is prepended.
			String logoutUrl = sso.baseUrl + sso.logoutPath.replace("{udid}", udid).replace("{p4pssoId}", p4pssoId);

			Result<String> result = NetUtil.fetchUrl(logoutUrl);
			if (result.isSuccessful())
			{
				JSONObject data = new JSONObject(result.getBody());

				// optString turns a JSON null into the text "null", which is why the check below
				// compares against that string.
				String appId = data.optString("appId");
				String ssoId = data.optString("p4pssoId");

				// Probably we are logged out
				if (appId.equals("null") && ssoId.equals("null"))
					DeviceSettings.getInstance().setSsoId(null);

				AppStatus status = App.get().handleRestoredState(true);
				EventBus.post("evSsoStateChanged", sso);

				// No status, or an app that is already ready, needs no reload.
				if (status == null)
					return;
				if (status.ready)
					return;
				if (status.appChanged)
				{
					if (App.get().getCurrentActivity() != null)
						App.get().getCurrentActivity().runOnUiThread(new AppRefreshTask(this, status));
					else
						App.get().reloadState();
				}
			}
		}
		catch (Throwable t)
		{
		}
	}
}
