/*
 * Posts the credentials, device id and app id to the login endpoint. When the first entry of the
 * JSON reply carries an app id, SSO id and token, it stores all three and reapplies the app state.
 * The state-changed event is posted whether or not login worked, so listeners have to check the
 * stored state themselves.
 */
package com.obnomex.p4p.sso;

import com.obnomex.events.EventBus;
import com.obnomex.base.App;
import com.obnomex.base.DeviceSettings;
import com.obnomex.util.NetUtil;
import com.obnomex.util.Result;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class SsoLoginTask implements Runnable
{
	final SsoConfig sso;
	final String email, password;

	SsoLoginTask(SsoConfig config, String email, String password)
	{
		sso = config;
		this.email = email;
		this.password = password;
	}

	@Override
	public final void run()
	{
		try
		{
			HashMap<String, String> args = new HashMap<String, String>();
			args.put("udid", DeviceSettings.getInstance().getStableDeviceId());
			args.put("application_id", App.get().getAppState().getAccount().getAppId());
			args.put("email", email);
			args.put("password", password);
			args.put("forceLogin", "1");

			Result<String> result = NetUtil.postForm(sso.loginEndpoint, args);
			if (result.isSuccessful())
			{
				JSONArray data = new JSONArray(result.getBody());
				if (data.length() > 0)
				{
					JSONObject acc = data.getJSONObject(0);
					final String appId = acc.optString("appId");
					final String ssoId = acc.optString("ssoId");
					final String p4pssoToken = acc.optString("token");
					// optString gives an empty string for a missing key, so all three values must
					// be non-empty or nothing is stored.
					if (!appId.isEmpty() && (!ssoId.isEmpty()) && !p4pssoToken.isEmpty())
					{
						DeviceSettings.getInstance().setAccountId(appId);
						DeviceSettings.getInstance().setSsoId(ssoId);
						DeviceSettings.getInstance().setDeviceCode(p4pssoToken);

						// This runs on the executor thread, not the UI thread.
						App.get().applyState(App.get().getAppState(), App.get().getIssueManager(), App.get().getArchStore(), false, true);
					}
				}
			}
		}
		catch (Throwable t)
		{
		}
		// The post sits outside the try, so failed or rejected logins still notify listeners.
		EventBus.post("evSsoStateChanged", sso);
	}
}
