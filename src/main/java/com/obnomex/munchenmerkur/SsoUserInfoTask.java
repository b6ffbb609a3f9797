/*
 * Fetches the signed-in user's email from the SSO user-info endpoint in the background and stores
 * it in app preferences. onPostExecute posts evSsoUserInfoUpdated whatever the result, so
 * listeners such as the settings menu refresh either way.
 */
package com.obnomex.munchenmerkur;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.obnomex.base.BackgroundTask;
import com.obnomex.base.DeviceSettings;
import com.obnomex.events.EventBus;
import com.obnomex.util.NetUtil;
import com.obnomex.util.Result;

public class SsoUserInfoTask extends BackgroundTask {

	@Override
	protected Boolean doInBackground() {
		try {
			String url = MMApp.getInstance2().getAppState().getAccount().getSettings()
				.getSetting("SSO", "userInfo", null);

			// The endpoint comes from the account's SSO settings and the token and id from device
			// settings; if any of the three is missing or empty, the task returns false before any
			// request.
			String ssoToken = DeviceSettings.getInstance().getString(16,null);
			String tmpOnID = DeviceSettings.getInstance().getString(15, null);

			//Get user info from SSO API
			if (url == null || url.isEmpty()) return false;
			if (ssoToken == null || ssoToken.isEmpty()) return false;
			if (tmpOnID == null || tmpOnID.isEmpty()) return false;
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("ssoId", tmpOnID);
			params.put("token", ssoToken);				
			try {

				if (url != null) {
					Result<String> rs = NetUtil.postForm(url, params);
					if (rs.isSuccessful()) {
						String invoicesString = rs.getBody();
						// The body must be a JSON array whose first element is the customer
						// object; an empty array or a non-JSON body throws and yields false.
						JSONArray invoices = new JSONArray(invoicesString);
						JSONObject customerInfo = new JSONObject(invoices.get(0).toString());
						String ssoMail = customerInfo.optString("email","");
						// A missing or empty email leaves the stored value unchanged, yet the task
						// still returns true.
						if (ssoMail != null && !ssoMail.isEmpty()) {
							MMApp.getInstance2().getAppPreferencesEditor()
							.putString("prefSsoUserEmail", ssoMail).commit();
						}				
					} else {
						return false;
					}
				}


			}catch (Exception e) {
				return false;
			}
		}catch (Exception e) { return false; }
		return true;
	} 

	@Override
	protected void onPostExecute(Object m) {
		super.onPostExecute((Boolean)m);
		EventBus.post("evSsoUserInfoUpdated", null);
	}

}
