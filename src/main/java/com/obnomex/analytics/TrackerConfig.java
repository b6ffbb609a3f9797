package com.obnomex.analytics;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.obnomex.base.BillingStrings;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Builder for the analytics setup. Setters only take effect before start(); after that they return
 * this unchanged, so configuration is frozen once built.
 */
public final class TrackerConfig {

    // current tracker config
    protected Application application;
    protected boolean logging = false;
    protected boolean built = false;
    protected boolean staging;

    /**
     * Held here and passed on to Analytics through this config.
     */
    protected AnalyticsSource castHelper;

    // paths
    protected File queueFile;
    protected File cacheFile;

    // config
    protected String appKey = null;
    protected String configUrl;
    protected String packageName = null;
    protected String appVersion = null;

    /**
     * When still null at start(), deviceInfoDefault is used instead; the default is computed only
     * once per instance.
     */
    protected String deviceInfo = null;
    protected String deviceInfoDefault = null;

    protected boolean tracking = true;

    // extra params
    protected Map<String, String[]> extraParams;

    protected String lastConfig;

    /**
     * Creates a new configuration instance.
     *
     * @param application the application to track
     * @param platform the analytics source
     * @param staging use default server or staging server
     */
    protected TrackerConfig(Application application, AnalyticsSource platform, boolean staging) {
        // The tracking manager singleton is created here only if none exists yet, so an earlier
        // init keeps its state.
        this.application = application;
        if (TrackingManager.getInstance() == null) {
            TrackingManager.init(this.application);
        }
        this.castHelper = platform;
        // Both file names depend on staging, so live and staging data are kept in separate files.
        this.queueFile = new File(application.getFilesDir(), staging ? "p4plife.anq" : "p4plife-sta.anq");
        this.cacheFile = new File(application.getFilesDir(), staging ? "p4plife.anc" : "p4plife-sta.anc");
        this.extraParams = new HashMap<String, String[]>();
        this.lastConfig = null;
        this.staging = staging;
    }

    /**
     * Returns {short side in dp, long side in dp, densityDpi}; on any failure the remaining
     * entries stay 0. Example: 1080x1920 px at density 3.0 gives {360, 640, dpi}.
     */
    private int[] getScreenSize() {

        final int[] info = new int[3];
        try {
            WindowManager wm = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            // Real metrics include system decorations and need API 17; older devices keep the
            // getMetrics values.
            if (Build.VERSION.SDK_INT >= 17) {
                display.getRealMetrics(metrics);
            }
            float density = application.getResources().getDisplayMetrics().density;
            int heightInDP = Math.round(metrics.heightPixels / density);
            int widthInDP = Math.round(metrics.widthPixels / density);
            // Sorting the two sides makes the result the same in portrait and landscape.
            if (widthInDP > heightInDP) {
                info[0] = heightInDP;
                info[1] = widthInDP;
            } else {
                info[0] = widthInDP;
                info[1] = heightInDP;
            }
            info[2] = metrics.densityDpi;
        } catch (Throwable e) {
        }
        return info;
    }

    /**
     * With this method you set the tracking key. If this method was not
     * used, Analytics will use the app package name as tracking key.
     *
     * @param appKey the tracking 'appKey'
     * @return this
     */
    public final TrackerConfig setAppKey(String appKey) {
        if (this.built)
            return this;
        this.appKey = appKey;
        return this;
    }

    /**
     * With this method you can set custom parameter. You can pass
     * one or more custom parameter, e.g. setExtraParams("ch", "search");
     *
     * @param key the key name of the custom parameter
     * @param values the value(s) of the custom parameter
     *
     * @return this
     */
    public final TrackerConfig setExtraParams(String key, String... values) {
        if (this.built)
            return this;
        // A repeated key replaces the earlier values.
        this.extraParams.put(key, values);
        return this;
    }

    public final TrackerConfig setLogging(boolean logging) {
        if (this.built)
            return this;
        this.logging = logging;
        return this;
    }

    public final void start() {
        // Runs at most once; the first call sets built and freezes all setters.
        if (this.built)
            return;
        this.built = true;

        // initialize server configuration (live or staging)
        if (BillingStrings.instance == null) {
            // The base URLs come from BillingStrings, so it must be initialized before configUrl
            // is read.
            BillingStrings.init();
        }
        configUrl = staging ? BillingStrings.instance.stagingBaseUrl : BillingStrings.instance.defaultBaseUrl;

        // fallback for the package name
        if (packageName == null) {
            packageName = application.getPackageName();
        }

        // fallback for the app key
        if (appKey == null) {
            // Without an explicit key the package name is used, so the config URL becomes base +
            // package + ".config.json".
            appKey = application.getPackageName();
        }

        // create the ConfigURL
        configUrl += appKey + ".config.json";

        if (appVersion == null) {
            // Fallback kept when the package info cannot be read.
            this.appVersion = "0.0.0(0)";
            try {
                PackageInfo _packageInfo = application.getPackageManager().getPackageInfo(application .getPackageName(), 0);
                this.appVersion = _packageInfo.versionName + "(" + _packageInfo.versionCode + ")";
            } catch (Throwable t) {
            }
        }

        if (this.deviceInfo == null) {
            if (this.deviceInfoDefault == null) {
                String manufacturer = android.os.Build.MANUFACTURER;
                String model = android.os.Build.MODEL;
                final int[] dimensions = getScreenSize();
                // Format is "manufacturer;model;WxH;dpi", e.g. "X;Y;360x640;480".
                this.deviceInfoDefault = manufacturer + ";" + model + ";" + dimensions[0] + "x" + dimensions[1] + ";" + dimensions[2];
            }
            this.deviceInfo  = this.deviceInfoDefault;
        }

        // On API 15 and up the tracker is fully initialized with this config; below that a bare
        // Analytics instance is installed.
        if (Build.VERSION.SDK_INT >= 15) {
            Analytics.init(this);
        } else {
            Analytics.instance = new Analytics();
        }
    }

    /**
     * With this method you can disable all tracking.
     *
     * @return this
     */
    public final TrackerConfig disableTracking() {
        if (this.built)
            return this;
        this.tracking = false;
        return this;
    }
}
