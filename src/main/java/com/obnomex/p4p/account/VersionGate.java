/*
 * Decides whether the running app version forces an update. isUpdateRequired parses the config's
 * settings JSON and reads "Android", then "minVersion", an object keyed by OS-version prefixes. It
 * keeps entries whose values are non-empty and contain no letters, then picks the longest key that
 * is a string prefix of the device OS version, else "default". Missing, unparseable or unmatched
 * settings fall back to the config's getMinAndroidAppVersion. buildReport runs the same lookup for
 * a fixed set of OS versions, against the live settings and a built-in test table.
 */
package com.obnomex.p4p.account;

import android.text.TextUtils;

import com.obnomex.base.App;
import com.obnomex.util.VersionComparator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class VersionGate
{
	// longest matching prefix of the given os version, else "default"
	private static String getRequiredVersion(final String sVersion, final HashMap<String, String> min) {

		String key;

		// Tries the whole string, then drops one trailing character at a time down to one
		// character, so "10.1.0" checks "10.1.0", "10.1.", "10.1", "10." and "10". Prefixes are
		// counted in characters, not version parts, and an empty version goes straight to
		// "default".
		for (int i = 0; i < sVersion.length(); ++i)	{

			key = sVersion.substring(0, sVersion.length() - i);
			if (min.containsKey(key)) {
				return min.get(key);
			}
		}

		if (min.containsKey("default")) {
			return min.get("default");
		}
		return null;
	}

	/**
	 * Same lookup as getRequiredVersion, applied to the OS version from
	 * com.obnomex.base.AppConfig.
	 */
	private static String getRequiredVersionForThisDevice(final HashMap<String, String> min) {

		String sVersion = com.obnomex.base.AppConfig.getOsVersion();
		String key;
		String requiredVersion;

		// check settings coming from back-end
		for (int i = 0; i < sVersion.length(); ++i)	{

			key = sVersion.substring(0, sVersion.length() - i);
			if (min.containsKey(key)) {
				requiredVersion = min.get(key);

				return requiredVersion;
			}
		}

		if (min.containsKey("default")) {
			requiredVersion = min.get("default");

			return requiredVersion;
		}
		return null;
	}
	
	private final AppConfig config;
	
	public VersionGate(final AppConfig config) {
		this.config = config;
	}

	private boolean isBelowMinVersion(final JSONObject platformSettings, final String currentVersion) {
		 
		if (platformSettings == null) {
			return isBelowCurrent(currentVersion);
		}

		JSONObject minVersions = platformSettings.optJSONObject("minVersion");

		if (minVersions ==  null) {
			return isBelowCurrent(currentVersion);
		}

			/*
			 * parse settings
			 */

			String requiredVersion;
			HashMap<String, String> min = new HashMap<String, String>();
			String key, val;

			Iterator<String> it = minVersions.keys();

			// keep only non-empty values without letters
			while (it.hasNext()) {

				boolean minVerCorrect = true;

				key = it.next();
				val = minVersions.optString(key);

				// Dropped entries cannot match, so the lookup moves on to a shorter prefix or
				// "default".
				if (val == null || val.length() == 0) {
					minVerCorrect = false;
				}
				else if (Pattern.matches(".*[a-zA-Z].*", val)) {   // has letters?
					minVerCorrect = false;
				}

				if (minVerCorrect) {
					min.put(key, val);
				}
			}

			/*
			 * process settings
			 */

			requiredVersion = getRequiredVersionForThisDevice(min);
			if (requiredVersion == null || requiredVersion.length() == 0) {
				return isBelowCurrent(currentVersion);
			}
			// True only when compareVersions returns exactly -1; any other result means no update
			// is forced.
			return VersionComparator.compareVersions(requiredVersion, currentVersion) == -1;
	}
	
	private boolean isBelowCurrent(final String currentVersion) {
		App.getInstance();
		App.getInstance();
		// Fallback path: the same comparison, against the minimum version stored in the config.
		return VersionComparator.compareVersions(this.config.getMinAndroidAppVersion(), currentVersion) == -1;
	}

	public final boolean isUpdateRequired(final String currentVersion) {
		String jsonStr;
		JSONObject	obj;

		jsonStr = this.config.getSettingsJson();
		if(jsonStr == null) {
			return isBelowCurrent(currentVersion);
		}

		try {
			obj = new JSONObject(jsonStr);
		} catch (JSONException e) {
			return isBelowCurrent(currentVersion);
		}

		App.getInstance();
		App.getInstance();
	    return isBelowMinVersion(obj.optJSONObject("Android"), currentVersion);
	}

	
	public final static ArrayList<String> buildReport(final AppConfig config) {
		ArrayList<String> report = new ArrayList<String>();

		String[] androidOsVer = new String[]{"test", "1.0.1", "1.1.0", "10.1.0", "2.0.1", "2", "2.3.3", "4.0.3", "4.0.4", "4.1.11", "4.1.1", "4.1", "4.1.100", "4.2", "4.2.1", "4.3", "4.4.4", "5"};

		report.add("Results are presented as: \n\"os version --> minVersion for this os\"\n null in minVersion means no settings found for this os - it would check old parameters ");
		report.add("This dialog shows results of ForceUpdateCheck for os versions: ");
		report.add(TextUtils.join(", ", androidOsVer) + "\n");

		// check current settings
		try {

			// Unlike isBelowMinVersion, live entries are listed and looked up without filtering. A
			// missing "Android" or "minVersion" makes optString return an empty string, and
			// parsing that throws and skips this whole section.
			JSONObject obj = new JSONObject(config.getSettingsJson());
			JSONObject androidObj = new JSONObject(obj.optString("Android"));
			JSONObject minObj = new JSONObject(androidObj.optString("minVersion"));

			Iterator<String> iter = minObj.keys();
			String key, val;
			HashMap<String, String> min = new HashMap<String, String>();

			// The headers appear only when minVersion has at least one entry.
			if (iter.hasNext()) {
				report.add("This results come from current settings on platform: ");
				report.add("Platform settings: ");
			}

			while (iter.hasNext()) {

				key = iter.next();
				val = minObj.optString(key);

				min.put(key, val);

				report.add("OS: " + key + " minVersion:  " + val);
			}

			for (String ver : androidOsVer) {
				report.add(ver + " --> " + getRequiredVersion(ver, min));
			}

			report.add("");

		} catch (JSONException e) {
			e.printStackTrace();
		}


		// check test settings

		HashMap<String, String> min = new HashMap<String, String>();

		// add test settings
		min.put("2.8", "2.8.0");
		min.put("3.0.2", "3.0.2");
		min.put("4", "4.0.0");
		min.put("4.1", "4.1.0");
		min.put("4.1.1", "4.1.1");
		min.put("4.1.10", "4.1.10");
		min.put("4.1.15", "4.1.15");
		min.put("4.1/2.3", "4.1.3");
		min.put("4.2.11", "4.2.11");
		min.put("4.3", "4.3.0");
		min.put("4.3.1.1", "4.3.1");
		min.put("5.", "5.0.0");
		min.put("10", "10.0.0");
		min.put("42.1.1", "42.0.0");

		report.add("This results come from test cases set in ForceUpdateCheck class: ");
		report.add("Test settings: ");

		// HashMap order, so the test entries are listed in no fixed order.
		for (String ver : min.keySet()) {
			report.add("OS: " + ver + " minVersion:  " + min.get(ver));
		}
		report.add("");

		// With this table, "4.1.11" maps to "4.1.1" because that is the first character prefix
		// present, "10.1.0" maps to "10.0.0", and "5" maps to null, since "5." is longer than "5"
		// and there is no "default".
		for (String ver : androidOsVer) {
			report.add(ver + " --> " + getRequiredVersion(ver, min));
		}

		return report;
	}

}
