/*
 * init builds a fresh config from the package name, the installed version, the app name string,
 * fixed cache names and the backend URL that readServerUrl returns. Only then does it publish the
 * config in the static instance, which stays null until init has run. The fields are consumed by
 * position, so their order and the value put into each must always change together.
 */
package com.obnomex.munchenmerkur;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnomex.base.App;
import com.obnomex.base.AppConfig;

import de.wr.epaper.android.R;

/**
 * Settings of the e-paper app. MMApp.getSettings passes the first fourteen fields by position
 * into the AppConfig constructor, so each field holds the value of the AppConfig member named in
 * its comment. The backend base URL is the setting "serverUrl" of the app preferences, or the
 * string resource server_url when that is not set.
 */
public final class EpaperConfig {

    /**
     * Replaced as a whole on every init call; readers get the object built by the latest call.
     */
    public static EpaperConfig instance;

    /** AppConfig.packageName: fallback primary id and suffix of the device hash. */
    public String appName;
    /** AppConfig.version: version name of the installed app. */
    public String appId;
    /** AppConfig.appName: name in the user agent. */
    public String serverUrl;
    /** AppConfig.hKey: key material of the account caches. */
    public String apiUrl;
    /** AppConfig.baseUrl: user name of the digest login. */
    public String shopUrl;
    /** AppConfig.alternateUrl: password of the digest login. */
    public String productCode;
    /** AppConfig.companiesBaseUrl: backend base URL; the app list is read below it. */
    public String publisherId;
    /** AppConfig timeout in seconds: how long a fetched state is reused when the account check fails. */
    public int appVersion;
    /** AppConfig.iKey: key material of the purchase records. */
    public String pushSenderId;
    /** AppConfig.jKey: key material of the issue archive, the push cache and the cloud store. */
    public String trackingId;
    /** AppConfig.restoredPrefix; null keeps the default. */
    public String aboUrl;
    /** AppConfig companies path; null keeps /pdf/companies_v2.json. */
    public String imprintUrl;

    /** Id of this app in the backend's app list (AppConfig.getPrimaryId). */
    public String primaryId;
    public String token;
    /** Public key of the store purchases; empty, so no purchase verifies. */
    public String billingKey;
    /** Key of the crash and analytics reporting; empty, so it is not started. */
    public String configKey;

    /**
     * Needs App.getInstance to return a context, since every context lookup below goes through it.
     */
    public static void init() {
        final Context context = App.getInstance();
        final EpaperConfig config = new EpaperConfig();

        config.appName = context.getPackageName();
        config.appId = AppConfig.getAppVersion(context);
        config.serverUrl = context.getString(R.string.app_name);
        config.apiUrl = "epaper-account";
        config.shopUrl = "";
        config.productCode = "";
        // publisherId, not serverUrl, receives the backend base URL; serverUrl holds the app's
        // display name.
        config.publisherId = readServerUrl(context);
        // The integer slot gets a fixed value here, not one read from the package.
        config.appVersion = 300;
        config.pushSenderId = "epaper-purchases";
        config.trackingId = "epaper-archive";
        config.aboUrl = null;
        config.imprintUrl = null;

        // primaryId repeats the package name, the same value appName got.
        config.primaryId = context.getPackageName();
        config.token = "";
        config.billingKey = "";
        config.configKey = "";

        instance = config;
    }

    private static String readServerUrl(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(AppConfig.preferencesName, Context.MODE_PRIVATE);
        // A missing and an empty stored value both fall back to the resource.
        String url = prefs.getString("serverUrl", null);
        if (url == null || url.length() == 0) {
            // looked up by name, so a build without the resource still starts (and finds no backend)
            final int resId = context.getResources().getIdentifier("server_url", "string", context.getPackageName());
            url = resId != 0 ? context.getString(resId) : "";
        }
        // the app list path is appended with its own slash
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
