/*
 * Collects device, app and locale facts and attaches them to outgoing requests, either as query
 * parameters on a Uri or as entries in a map, and builds a semicolon-separated user agent. The
 * user agent, the device description and the version code are computed once and cached in fields,
 * while the other values are read fresh on each call. The app id and SSO id come from
 * DeviceSettings and also feed the tracking interface through addParams, while getName reports the
 * stable device id.
 */
package com.obnomex.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.obnomex.analytics.AnalyticsSource;
import com.obnomex.analytics.TrackingListener;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

public final class DeviceInfo implements TrackingListener, AnalyticsSource {
	/**
	 * -1 means not yet read; a failed lookup leaves it at -1, so getVersionCode tries again on the
	 * next call.
	 */
	protected int versionCodeCache = -1;
	/**
	 * Built on first use and never refreshed, so later locale changes don't reach it.
	 */
	protected volatile String userAgentCache;
	
	protected volatile String deviceInfoCache;
	
	DeviceInfo(){}

	/**
	 * 
	 * @return the platform name
	 */
	public static String getPlatform() {
		App.getInstance();
		App.getInstance();
		return "android";
	}
	public static String getAppId(){
		// Null when the setting is absent; appendDefaultParams and addDefaultParams then skip both
		// appid keys.
		String str = DeviceSettings.getInstance().getString(11, null);
		
		return str;
	}
	public static String getSsoId(){
		String str = DeviceSettings.getInstance().getString(15, null);
		
		return str;
	}
	public static String getCarrierCode(){
		Configuration config = App.getInstance().getResources().getConfiguration();
		
		// mcc 310 with mnc 26 gives "31026"; a leading zero in the mnc is lost because each part
		// is printed as a plain int.
		String carrierCode = Integer.toString(config.mcc) + Integer.toString(config.mnc);
		
		return carrierCode;
	}

	/**
	 * Returns {shorter side in dp, longer side in dp, densityDpi}; if anything throws, the entries
	 * not yet set stay 0.
	 */
	private static int[] getScreenMetrics(){
		int[] size = new int[3];
		try {
			Display display = ((WindowManager) App.getInstance().getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			DisplayMetrics displayMetrics = new DisplayMetrics();
			display.getMetrics(displayMetrics);
			// From API 17 the real metrics overwrite the first ones, so the size covers the whole
			// display rather than only the app's area.
			if (android.os.Build.VERSION.SDK_INT >= 17) {
				display.getRealMetrics(displayMetrics);
			}

			int width = displayMetrics.widthPixels;
			int height = displayMetrics.heightPixels;

			Resources resources = App.getInstance().getResources();
			DisplayMetrics metrics = resources.getDisplayMetrics();
			float density = metrics.density;

			// 1080x1920 px at density 3.0 gives 360 and 640 dp.
			int dpHeight = Math.round(height / density);
			int dpWidth = Math.round(width / density);


			// Sorting the two sides makes the result the same in portrait and landscape.
			if (dpWidth > dpHeight) {
				size[0] = dpHeight;
				size[1] = dpWidth;
			}else{
				size[0] = dpWidth;
				size[1] = dpHeight;
			}

			size[2] = displayMetrics.densityDpi;

		}catch(Throwable ignored){}

		return size;
	}
	/**
	 * Appends each default parameter only if the original Uri lacks it, except p4p_api, which has
	 * no presence check and is always appended. The Uri is built outside the try block, so it is
	 * returned even when a step throws.
	 */
	public final Uri appendDefaultParams(Uri uri){
		Uri.Builder builder;
		builder = uri.buildUpon();
		
		try{
			String udid = DeviceSettings.getInstance().getStableDeviceId();
			// Every value is encoded before anything is appended, so a throw here (for example a
			// null id) returns the Uri unchanged.
			String udidEncoded = URLEncoder.encode(udid, "utf-8");
					
			//appId
			String appId = getAppId();
			String appIdEncoded = null;
			if(appId != null){
				appIdEncoded = URLEncoder.encode(getAppId(), "utf-8");
			}
			
			String ssoId = getSsoId();
			String ssoIdEncoded = null;
			if(ssoId != null){
				ssoIdEncoded = URLEncoder.encode(getSsoId(), "utf-8");
			}
			
			String appSecondary = AppConfig.instance.getSecondaryId();
			String appSecondaryEncoded = URLEncoder.encode(appSecondary, "utf-8");
			
				
			//sys
			String sys = getPlatform();
			String sysEncoded = URLEncoder.encode(sys, "utf-8");
			
			//language
			String language = getLanguage3();
			String languageEncoded = URLEncoder.encode(language, "utf-8");
				
				 			 
			//country
			String country = getCountry2();
			String countryEncoded = URLEncoder.encode(country, "utf-8");
				
			//os
			String os = android.os.Build.VERSION.RELEASE;
			String osEncoded = URLEncoder.encode(os, "utf-8");
			
			//device info
			String model = getDeviceInfo();
			model = URLEncoder.encode(model, "utf-8");
					
			//app version
			String appVersion = AppConfig.instance.version;
			String appVersionEnc = URLEncoder.encode(appVersion, "utf-8");
			
			//carrier
			String carrierCode = getCarrierCode();
			String carrierCodeEncoded = URLEncoder.encode(carrierCode, "utf-8");
			
				
			//add params
			builder.appendQueryParameter("p4p_api", "1");
			
			// The check reads the original uri, not the builder, so a key the caller already set
			// keeps its single value.
			if(uri.getQueryParameter("udid") == null){
				builder.appendQueryParameter("udid", udidEncoded);
			}
			
			if(appIdEncoded != null){
				if(uri.getQueryParameter("appid") == null){
					builder.appendQueryParameter("appid", appIdEncoded);
				}
				if(uri.getQueryParameter("appId") == null){
					builder.appendQueryParameter("appId", appIdEncoded);
				}
			}
			if(ssoIdEncoded != null){
				if(uri.getQueryParameter("p4pssoId") == null){
					builder.appendQueryParameter("p4pssoId", ssoIdEncoded);
				}
				if(uri.getQueryParameter("ssoId") == null){
					builder.appendQueryParameter("ssoId", ssoIdEncoded);
				}
			}
			
			
			if(uri.getQueryParameter("application_id") == null) {
				builder.appendQueryParameter("application_id", appSecondaryEncoded);
			}
			if(uri.getQueryParameter("applicationId") == null) {
				builder.appendQueryParameter("applicationId", appSecondaryEncoded);
			}
			
			if(uri.getQueryParameter("sys") == null){
				builder.appendQueryParameter("sys", sysEncoded);
			}
			if(uri.getQueryParameter("os_type") == null){
				builder.appendQueryParameter("os_type", sysEncoded);
			}
			if(uri.getQueryParameter("language") == null){
				builder.appendQueryParameter("language", languageEncoded);
			}
			
			//os
			if(uri.getQueryParameter("os") == null){
				builder.appendQueryParameter("os", osEncoded);
			}
			if(uri.getQueryParameter("os_version") == null){
				builder.appendQueryParameter("os_version", osEncoded);
			}
			
			if(uri.getQueryParameter("device_version") == null){
				builder.appendQueryParameter("device_version", model);
			}
			
			if(uri.getQueryParameter("country") == null){
				builder.appendQueryParameter("country", countryEncoded);
			}
			
			//app version
			if(uri.getQueryParameter("app_version") == null){
				builder.appendQueryParameter("app_version", appVersionEnc);
			}
			if(uri.getQueryParameter("app") == null){
				builder.appendQueryParameter("app", appVersionEnc);
			}
			
			if(uri.getQueryParameter("carrier") == null){
				builder.appendQueryParameter("carrier", carrierCodeEncoded);
			}
			
		}catch(Throwable e){}
		
		uri = builder.build();
		
		return uri;
	}
	
	/**
	 * Lowercased platform;release;package;version;language;country; with a trailing semicolon,
	 * ending in "...;en;us;" for an en_US locale.
	 */
	public final String getUserAgent(){
		if(userAgentCache == null){
			String platform = getPlatform();
			String osVersion = android.os.Build.VERSION.RELEASE;
			String appIdentifier = App.getInstance().getPackageName();
			String appVersion = AppConfig.instance.version;
			String languageCode = getLanguage3();
			String countryCode = getCountry2();
			
			userAgentCache = String.format("%1$s;%2$s;%3$s;%4$s;%5$s;%6$s;", platform, osVersion, appIdentifier, appVersion, languageCode, countryCode).toLowerCase();
		}
		return userAgentCache;
	}
	
	
	/**
	 * Puts the URL-encoded default device parameters into the given map.
	 * @param params map to fill
	 * @return the same map
	 */
	public final Map<String,String> addDefaultParams(Map<String,String> params){
		// Unlike appendDefaultParams, this overwrites keys already in the map. Encoding runs
		// before any put, so a throw returns the map unchanged.
		try{
			String udid = DeviceSettings.getInstance().getStableDeviceId();
			String udidEncoded = URLEncoder.encode(udid, "utf-8");
					
			//appId
			String appId = getAppId();
			String appIdEncoded = null;
			if(appId != null){
				appIdEncoded = URLEncoder.encode(getAppId(), "utf-8");
			}
			
			String ssoId = getSsoId();
			String ssoIdEncoded = null;
			if(ssoId != null){
				ssoIdEncoded = URLEncoder.encode(getSsoId(), "utf-8");
			}
			
			String appSecondary = AppConfig.instance.getSecondaryId();
			String appSecondaryEncoded = URLEncoder.encode(appSecondary, "utf-8");
			
				
			//sys
			String sys = getPlatform();
			String sysEncoded = URLEncoder.encode(sys, "utf-8");
			
			//language
			String language = getLanguage3();
			String languageEncoded = URLEncoder.encode(language, "utf-8");
				
				 			 
			//country
			String country = getCountry2();
			String countryEncoded = URLEncoder.encode(country, "utf-8");
				
			//os
			String os = android.os.Build.VERSION.RELEASE;
			String osEncoded = URLEncoder.encode(os, "utf-8");
			
			//device info
			String model = getDeviceInfo();
			model = URLEncoder.encode(model, "utf-8");
					
			//app version
			String appVersion = AppConfig.instance.version;
			String appVersionEnc = URLEncoder.encode(appVersion, "utf-8");
			
			//carrier
			String carrierCode = getCarrierCode();
			String carrierCodeEncoded = URLEncoder.encode(carrierCode, "utf-8");
			
				
			//add params
			params.put("p4p_api", "1");
			params.put("udid", udidEncoded);
			
			if(appIdEncoded != null){
				
				params.put("appid", appIdEncoded);
				params.put("appId", appIdEncoded);
				
			}
			if(ssoIdEncoded != null){
				params.put("p4pssoId", ssoIdEncoded);
				params.put("ssoId", ssoIdEncoded);
			}
			
			params.put("application_id", appSecondaryEncoded);
			params.put("applicationId", appSecondaryEncoded);
			
			
			params.put("sys", sysEncoded);
			params.put("os_type", sysEncoded);
			
			params.put("language", languageEncoded);
			
			//os
			params.put("os", osEncoded);
			params.put("os_version", osEncoded);
			
			params.put("device_version", model);
			
			params.put("country", countryEncoded);
			
			//app version
			params.put("app_version", appVersionEnc);
			params.put("app", appVersionEnc);
			
			params.put("carrier", carrierCodeEncoded);
		}catch(Throwable e){}
		
		return params;
	}
	
	/**
	 * @return the device manufacturer
	 */
	public final String getVendor(){
		return Build.MANUFACTURER;
	}

	/**
	 * @return shorter x longer side of the screen in dp, for example "360x640"
	 */
	public final String getScreenSize(){
		int[] screenSize = getScreenMetrics();
		return screenSize[0] + "x" + screenSize[1];
	}

	public final int getVersionCode(){
		if(versionCodeCache >= 0){
			return versionCodeCache;
		}else{
			try{
				PackageInfo info = null;
				info = App.getInstance().getPackageManager().getPackageInfo(
						App.getInstance().getPackageName(),
						PackageManager.GET_META_DATA);
				
				versionCodeCache = info.versionCode;
			}catch(Throwable e){}
			
			return versionCodeCache;
		}
		
	}
	
	/**
	 * Read from the default locale on every call, e.g. "en".
	 */
	public final String getLanguage3() {
		return Locale.getDefault().getLanguage();
		

	}

	
	/**
	 * For example "US"; empty when the default locale has no country.
	 */
	public final String getCountry2() {
		return Locale.getDefault().getCountry();

	}
	
	/**
	 * 
	 * @return manufacturer;model;widthxheight in dp;density dpi
	 */
	public final String getDeviceInfo(){
		if(deviceInfoCache == null){
			String manufacturer = android.os.Build.MANUFACTURER;
			String model = Build.MODEL;
			int[] screenSize = getScreenMetrics();

			// Gives e.g. "Maker;Model;360x640;480"; it is cached after the first call, so later
			// display changes don't alter it.
			deviceInfoCache = manufacturer + ";" + model + ";" + screenSize[0] + "x" + screenSize[1] + ";" + screenSize[2];
		}
		return deviceInfoCache;
	}

	/**
	 * The tracker's device: its udid.
	 */
	@Override
	public final String getName(){
		return DeviceSettings.getInstance().getStableDeviceId();
	}

	/**
	 * The tracker's control parameters: the app id and SSO id of this installation, when it has them.
	 */
	@Override
	public final void addParams(Map<String,Object> params){
		// Both keys are put even when the value is null.
		params.put("appid", getAppId());
		params.put("p4pssoId", getSsoId());
	}
}
