/*
 * Wraps a settings JSON object and answers lookups for the Android platform. It falls back from
 * the platform section to a shared forAll section.
 */
package com.obnomex.p4p.account;

import com.obnomex.base.App;

import org.json.JSONObject;

public final class PlatformSettings {
	private String platform;
	private JSONObject settingsJson;

	public static PlatformSettings parse(String sjson) {
		try {

			PlatformSettings p=new PlatformSettings();

			App.getInstance();
			App.getInstance();
			p.platform="Android";
			p.settingsJson=new JSONObject(sjson);

			return p;

		} catch (Throwable err) {
			err.printStackTrace();
		}
		return null;
	}

	/**
	 * If the feature object is missing, the default object is used. A missing section or key
	 * yields null.
	 */
	public final String getSetting(String featureCode, String keyCode, String def) {
		JSONObject pjson=settingsJson.optJSONObject(platform);
		if (pjson==null) pjson=settingsJson.optJSONObject("forAll");
		if (pjson==null) return null;

		JSONObject fjson=pjson.optJSONObject(featureCode);
		if(fjson==null) fjson=pjson.optJSONObject("default");
		if(fjson==null) return null;
		return fjson.optString(keyCode, null);


	}
}
