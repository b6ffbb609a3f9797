/*
 * Parses the status response, a JSON array whose first object holds appId, new/reset flags, status
 * and optional SSO ids and currentDate, into public fields. It also decides whether the app is
 * ready to use. The no-argument constructor leaves every flag false and every id null;
 * fetchAppStatus uses it as the payload when the request fails.
 */
package com.obnomex.base;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppStatus {

	public boolean ready = false;
	public String appId = null;
	public String ssoId = null;
	public String p4pSsoId = null;

	//@formatter:off
	public boolean isNew = false;
	public boolean isReset = false;
	public boolean appChanged = false;
	public boolean success = false;
	//@formatter:on

	public AppStatus() {

	}

	@SuppressWarnings("boxing")
	public AppStatus(String response) throws ParseException, JSONException {

		// parse response
		JSONArray array = new JSONArray(response);
		// An empty array, a missing appId/new/reset/status key or a non-integer flag throws
		// JSONException to the caller.
		JSONObject object = array.getJSONObject(0);

		// read

		appId = object.getString("appId");

		//@formatter:off
		isNew = object.getInt("new") == 1;
		isReset = object.getInt("reset") == 1;
		success = object.getString("status").equalsIgnoreCase("ok");
		//@formatter:on

		ssoId = object.optString("sso_id", null);
		p4pSsoId = object.optString("p4pssoId", null);

		// A non-ok status leaves ready and appChanged false. A new or reset app is ready at once;
		// otherwise readiness depends on the stored app id.
		if (success) {

			// new or reset defaults
			if (isNew || isReset) {
				ready = true;

				appChanged = false;
			} else {
				// compare with stored app id
				String storedAppId = DeviceSettings.getInstance().getString(11, (String) null);
				// The comparison ignores case, so a stored "ABC" and a received "abc" count as the
				// same app and give ready true. A missing stored id counts as a change, so ready
				// is false.
				boolean noSameApp = !(storedAppId != null && storedAppId.equalsIgnoreCase(appId));

				// remember
				appChanged = noSameApp;

				// only ready if not changed
				ready = !appChanged;
			}
		}

		// store server time
		final String cDate = "currentDate";
		if (object.has(cDate)) {
			String dateStr = object.optString(cDate, "");
			if (!dateStr.isEmpty()) {
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				df.setTimeZone(TimeZone.getTimeZone("GMT"));
				// The string is read as GMT and stored as epoch milliseconds. A malformed value
				// throws ParseException out of the constructor, so no AppStatus is built.
				Date serverTime = df.parse(dateStr);
				if (serverTime != null) {
					App.getAppPreferences().edit().putLong("currServerTime", serverTime.getTime()).apply();
				}
			}
		}
	}

}
