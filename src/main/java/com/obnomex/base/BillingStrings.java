/*
 * Keeps one shared set of string settings that values, current and defaults all point to, so a
 * write through any of them shows in all. init() takes the backend host and a slash-ended tracker
 * base from the companies base URL, copies the message client URL and sets the cloud app name.
 * Only after that does it publish the shared object as instance.
 */
package com.obnomex.base;

import android.net.Uri;

/**
 * Central holder of the strings the billing check, the TLS pinning, the tracker and the in-app
 * messages read. Only the host and URL members and the cloud app name are filled, by init() from
 * the app settings; all other members stay unset, so checks that need them fail.
 */
public final class BillingStrings {

    /** Set by init(). */
    public static BillingStrings instance;

    /**
     * The only object of this class ever created; the two aliases below refer to this same object.
     */
    public static final BillingStrings values = new BillingStrings();
    public static final BillingStrings current = values;
    public static final BillingStrings defaults = values;

    // signature check of store purchases
    public String signatureAlgorithm;
    public String keyAlgorithm;
    public String signatureClassName;
    public String publicKeyClassName;
    public String byteArrayClassName;
    public String getInstanceMethodName;
    public String initVerifyMethodName;
    public String updateMethodName;
    public String verifyMethodName;

    // store billing service
    public String billingServiceAction;
    public String billingServicePackage;

    // TLS pinning
    public String pinnedHost;
    public String host;
    public String primaryPin;
    public String secondaryPin;
    public String backupPin;

    // products
    public String premiumProductCode;
    public String premiumProductCodeAlt;

    // tracker configuration
    public String defaultBaseUrl;
    public String stagingBaseUrl;

    // cloud store
    public String appName;

    /**
     * Login of the in-app message client.
     */
    public static final class Endpoints {
        public static String url;
        public static String cacheName;

        private Endpoints() {
        }
    }

    private BillingStrings() {
    }

    /**
     * Fills the host and URL members and the cloud app name from AppConfig.instance.
     */
    public static synchronized void init() {
        final AppConfig config = AppConfig.instance;
        // Without a config nothing is written and instance keeps its previous value, which is null
        // if no earlier call got this far.
        if (config == null) {
            return;
        }

        final String baseUrl = config.companiesBaseUrl;
        final String backendHost = baseUrl == null ? null : Uri.parse(baseUrl).getHost();
        values.pinnedHost = backendHost;
        values.host = backendHost;

        // Adds a slash only when it is missing, so ".../api" becomes ".../api/" and ".../api/"
        // stays as it is; staging and default then share that value.
        final String trackerBase = baseUrl == null ? null : (baseUrl.endsWith("/") ? baseUrl : baseUrl + "/");
        values.defaultBaseUrl = trackerBase;
        values.stagingBaseUrl = trackerBase;

        // The message client URL comes from baseUrl, not from the companies URL; cacheName is
        // never set here.
        Endpoints.url = config.baseUrl;

        // the app's name at the cloud service: its id in the backend's app list
        values.appName = config.getSecondaryId();

        // Set after every field above has been written.
        instance = values;
    }
}
