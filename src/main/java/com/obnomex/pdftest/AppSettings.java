/*
 * Builds one settings object for the test app from the package name, the installed label and
 * version, fixed names and a backend URL, then publishes it in the static current field. load must
 * run before anything reads current, which stays null until then. Every call replaces the whole
 * object instead of changing fields in place. The backend URL is the only value not fixed in code.
 */
package com.obnomex.pdftest;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnomex.base.App;
import com.obnomex.base.AppConfig;

/**
 * Settings of the PDF test app. PdfTestApp.getSettings passes the first thirteen fields by
 * position into the AppConfig constructor, so each field holds the value of the AppConfig member
 * named in its comment. The backend base URL is the setting "serverUrl" of the app preferences,
 * or the string resource server_url when that is not set.
 */
final class AppSettings {

    /**
     * Assigned as the last step of load, after every field has been filled.
     */
    static AppSettings current;

    /** AppConfig.packageName: fallback primary id and suffix of the device hash. */
    String accountId;
    /** AppConfig.version: version name of the installed app. */
    String publicationId;
    /** AppConfig.appName: name in the user agent. */
    String shortName;
    /** AppConfig.hKey: key material of the account caches. */
    String appCharset;
    /** AppConfig.baseUrl: user name of the digest login. */
    String twitterCfg;
    /** AppConfig.alternateUrl: password of the digest login. */
    String storeUrl;
    /** AppConfig.companiesBaseUrl: backend base URL; the app list is read below it. */
    String defaultDomain;
    /** AppConfig timeout in seconds: how long a fetched state is reused when the account check fails. */
    int pagePadding;
    /** AppConfig.httpUrl */
    String wcId;
    /** AppConfig.httpAltUrl */
    String hockeyId;
    /** AppConfig.iKey: key material of the purchase records. */
    String tagRoot;
    /** AppConfig.jKey: key material of the issue archive, the push cache and the cloud store. */
    String packageId;
    /** AppConfig.restoredPrefix; null keeps the default. */
    String flavor;

    /** Id of this app in the backend's app list; null uses the package name. */
    String primaryId;
    /**
     * Set to an empty string by load; nothing in this class gives it another value.
     */
    String token;
    /** AppConfig.enabled: registers push as a newsstand app. */
    boolean active;

    static void load() {
        final Context context = App.getInstance();
        final AppSettings settings = new AppSettings();

        settings.accountId = context.getPackageName();
        settings.publicationId = AppConfig.getAppVersion(context);
        // loadLabel returns the manifest label and falls back to the package name when there is
        // none.
        settings.shortName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        settings.appCharset = "pdftest-account";
        settings.twitterCfg = "";
        settings.storeUrl = "";
        // The only setting read at run time; readServerUrl gives the order of its sources.
        settings.defaultDomain = readServerUrl(context);
        settings.pagePadding = 300;
        settings.wcId = "";
        settings.hockeyId = "";
        settings.tagRoot = "pdftest-purchases";
        settings.packageId = "pdftest-archive";
        settings.flavor = null;

        settings.primaryId = null;
        settings.token = "";
        settings.active = false;

        current = settings;
    }

    private static String readServerUrl(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(AppConfig.preferencesName, Context.MODE_PRIVATE);
        // A saved empty value counts as unset, the same as a missing one.
        String url = prefs.getString("serverUrl", null);
        if (url == null || url.length() == 0) {
            // looked up by name, so a build without the resource still starts (and finds no backend)
            final int resId = context.getResources().getIdentifier("server_url", "string", context.getPackageName());
            // A found resource is used as written; an unknown name leaves an empty URL.
            url = resId != 0 ? context.getString(resId) : "";
        }
        // the app list path is appended with its own slash
        while (url.endsWith("/")) {
            // Cuts one slash per pass, so "host/api//" ends as "host/api" and a value made only of
            // slashes ends empty.
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    private AppSettings() {
    }
}
