/*
 * Builds the app's startup AppState as a background task. It first waits for an account id from
 * PayLib and activates the account. It can then install a state rebuilt from cache, waits for the
 * network, fetches the remote config and each enabled content feed, and caches what it gets. A
 * feed is refetched only when the config URL changed or its remote update date is newer than the
 * cached date; otherwise the cached copy is reused. Failed fetches fall back to loadCachedState,
 * and exceptions lead to createErrorState. finishLoading installs the result on App and starts
 * follow-up work, and onPostExecute installs it again and notifies App.
 */
package com.obnomex.base;

import com.obnomex.p4p.account.ChapterTree;
import com.obnomex.p4p.account.CategoryList;
import com.obnomex.p4p.account.ContentCache;
import com.obnomex.p4p.account.CountryConfig;
import com.obnomex.p4p.account.IssueLinks;
import com.obnomex.p4p.account.ItemList;
import com.obnomex.p4p.account.ProductCatalog;
import com.obnomex.p4p.account.PublicationList;
import com.obnomex.p4p.account.SortedStrings;
import com.obnomex.p4p.account.VersionGate;
import com.obnomex.p4p.inappmsg.InappMessageService;
import com.obnomex.p4p.media.MediaCache;
import com.obnomex.paylib.PayLib;
import com.obnomex.util.FileUtil;
import com.obnomex.util.NetUtil;
import com.obnomex.util.Result;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class StartupLoader extends CompatAsyncTask {

    /**
     * Starts as the constructor argument. loadInBackground replaces it with PayLib's account uid
     * unless a reinitialize flag is given, and finishLoading passes it to initIssuesStorage.
     */
    protected String countryCode;

    /**
     * Flag to indicate whether the config changed during the last sync
     */
    protected boolean configChanged;
    /**
     * Set after a successful account activation, or taken from the reinitialize flag. Together
     * with configChanged, it forms the last argument to applyState.
     */
    protected boolean initialized;
    /**
     * When true, loadInBackground skips both the early cache-restored install and the
     * attachLifecycleHandler call.
     */
    protected boolean initialStateSent = false;

    public StartupLoader(String supportLibCountryCode, boolean initStatePassed) {
        super();
        this.countryCode = supportLibCountryCode;
        this.initialStateSent = initStatePassed;
    }

    /**
     * Rebuilds a state without the network. It tries ContentCache objects first, then the JSON
     * strings kept in DeviceSettings, and returns a STATUS_FATAL state if both fail. With
     * beforeFetch the result is a restored STATUS_OK state, otherwise a STATUS_CACHE state.
     */
    private AppState loadCachedState(boolean beforeFetch) {
        System.currentTimeMillis();

        final String localeCode = DeviceSettings.getInstance().getLanguage2();

        AppState aState;

        if (beforeFetch)
            aState = new AppState(AppState.STATUS_OK, true);
        else
            aState = new AppState(AppState.STATUS_CACHE);

        // If the cache cannot take the current language key, it is cleared and changeKey is asked
        // again. Cached objects are read only when that second call succeeds.
        if (!ContentCache.getInstance().changeKey(localeCode))
            ContentCache.getInstance().clear();

        if (ContentCache.getInstance().changeKey(localeCode)) {

            try {
                com.obnomex.p4p.account.AppConfig config;
                ProductCatalog pBundle;
                System.currentTimeMillis();
                config = ContentCache.getInstance().getSession();
                // Every required object that is missing throws. The catch below turns that into a
                // fall-through to the stored-settings path.
                if (config == null) {
                    throw new IllegalStateException();
                }
                System.currentTimeMillis();
                pBundle = ContentCache.getInstance().getLibrary();
                if (pBundle == null) {
                    throw new IllegalStateException();
                }

                // Account and bundle must be set before resetStateSource and adjustState run on
                // this state.
                aState.setAccount(config);
                aState.setBundle(pBundle);
                App.getInstance().resetStateSource(aState);

                // An optional feed is required only when its AppConfig flag is on. A null feed
                // aborts the whole cache path.
                if (AppConfig.categoriesEnabled) {
                    ChapterTree tree = ContentCache.getInstance().getPreferences();
                    if (tree == null) {
                        throw new IllegalStateException();
                    }
                    aState.setProductInfo(tree);

                }

                if (AppConfig.pdfCategoriesEnabled || AppConfig.onlineArchiveEnabled) {
                    CategoryList pLicenseInfo = ContentCache.getInstance().getCategoryList();
                    if (pLicenseInfo == null) {
                        throw new IllegalStateException();
                    }
                    aState.setLicenseInfo(pLicenseInfo);
                }

                if (AppConfig.avCategoriesEnabled) {
                    SortedStrings bill = ContentCache.getInstance().getSubscriptions();
                    if (bill == null) {
                        throw new IllegalStateException();
                    }
                    aState.setBill(bill);
                }

                App.getInstance().adjustState(aState);

                App.getInstance();
                if (AppConfig.advertisementsEnabled) {

                    IssueLinks pPaymentInfo = ContentCache.getInstance().getProductList();
                    if (pPaymentInfo == null) {
                        throw new IllegalStateException();
                    }
                    aState.setPaymentInfo(pPaymentInfo);
                }

                if (AppConfig.productsEnabled) {
                    // Subscription items are loaded against the bundle read above, so the bundle
                    // must already be present.
                    ItemList pSubInfo = ContentCache.getInstance().loadCached(pBundle);
                    if (pSubInfo == null) {
                        throw new IllegalStateException();
                    }
                    aState.setSubscription(pSubInfo);
                }

                // The publication list is not checked for null, so a missing list still yields a
                // usable state.
                PublicationList msgList = ContentCache.getInstance().getPublicationList();
                aState.setMessages(msgList);

                // finishLoading installs the state on App before it is returned.
                finishLoading(aState);

                // When the cache path succeeds, any leftover stored JSON settings are removed
                // through clearCache.
                if (DeviceSettings.getInstance().hasSetting(100))
                    clearCache();

                return aState;

            } catch (Throwable t) {
                // fall back to the stored settings
            }
        }

        // load cached data
        if (DeviceSettings.getInstance().hasSetting(100) && DeviceSettings.getInstance().hasSetting(101)) {
            // This fallback needs both the config JSON under key 100 and the bundle JSON under key
            // 101. Keys 103, 102 and 104 hold the tree, link and subscription JSON, and each is
            // parsed only when its flag is on.
            final String configJSON = DeviceSettings.getInstance().getSetting(100);
            final String bundleJSON = DeviceSettings.getInstance().getSetting(101);

            final String tree = DeviceSettings.getInstance().getSetting(103);
            final String prodDataJSON = DeviceSettings.getInstance().getSetting(102);

            final String subInfoJSON = DeviceSettings.getInstance().getSetting(104);

            try {
                com.obnomex.p4p.account.AppConfig config;
                ProductCatalog pBundle;
                System.currentTimeMillis();
                config = com.obnomex.p4p.account.AppConfig.fromJson(configJSON);
                // Each parsed object is also put into ContentCache, so a later call can take the
                // cache path.
                ContentCache.getInstance().put(config);
                System.currentTimeMillis();
                pBundle = ProductCatalog.fromJson(bundleJSON, DeviceSettings.getInstance().getLanguage2());
                ContentCache.getInstance().put(pBundle);
                aState.setAccount(config);
                aState.setBundle(pBundle);
                App.getInstance().resetStateSource(aState);

                // Unlike the cache path, this path restores neither the category list nor the
                // sorted strings.
                if (AppConfig.categoriesEnabled) {

                    ChapterTree chapterTree = ChapterTree.parse(tree);
                    ContentCache.getInstance().put(chapterTree);
                    aState.setProductInfo(chapterTree);

                }

                App.getInstance().adjustState(aState);

                App.getInstance();
                if (AppConfig.advertisementsEnabled) {
                    IssueLinks pPaymentInfo = IssueLinks.fromJson(prodDataJSON);
                    ContentCache.getInstance().put(pPaymentInfo);
                    aState.setPaymentInfo(pPaymentInfo);
                }
                if (AppConfig.productsEnabled) {
                    ItemList subInfo = ItemList.parse(subInfoJSON, pBundle);
                    ContentCache.getInstance().put(subInfo);
                    aState.setSubscription(subInfo);
                }

                // flush runs under the task's lock. When it returns true, the stored JSON settings
                // are removed.
                synchronized (this) {
                    if (ContentCache.getInstance().flush()) {
                        clearCache();
                    }
                }

                finishLoading(aState);

                return aState;
            } catch (Throwable t) {
                // A parse failure removes all stored JSON settings, and the method falls through
                // to a STATUS_FATAL state.
                clearCache();
            }
        }

        return new AppState(AppState.STATUS_FATAL);
    }

    /**
     * Produces the final state for doInBackground. A non-null first flag with a known countryCode
     * skips the account lookup and activation. Otherwise the account uid is polled and activated,
     * and a recent usable state may be returned without any fetch. Later, an unsuccessful fetch
     * usually leads to blockWithMessage and loadCachedState(false), while exceptions and missing
     * country configs lead to createErrorState.
     */
    private AppState loadInBackground(Boolean... reinitialize) {
        AppState aState;

        if (reinitialize.length > 0 && reinitialize[0] != null && countryCode != null) {
            initialized = reinitialize[0];
        } else {
            countryCode = PayLib.getInstance().getAccountUid();

            // 200 tries at 75 ms each add up to 15,000 ms, the 15 seconds noted.
            int attempts = 200; // 15sec max

            while (countryCode == null && attempts > 0) {
                try {
                    Thread.sleep(75);
                } catch (Exception e) {
                }
                countryCode = PayLib.getInstance().getAccountUid();
                attempts--;
            }

            // If there is still no uid after the wait, the run ends with an error state, which
            // also resets device settings.
            if (countryCode == null) {
                App.getInstance();
                return createErrorState();
            }

            // After a successful activation, the previous state is invalidated so that the
            // shortcut below no longer reuses it.
            if (DeviceSettings.activateAccount(App.getInstance().getApplicationContext(), countryCode)) {
                initialized = true;
                if (App.getInstance().getAppState() != null) {
                    App.getInstance().getAppState().invalidate();
                }
                App.getInstance().onAppReady();
            } else {
                // Registration failed => Use cached state
                aState = App.getInstance().getAppState();

                // When activation fails, a STATUS_OK state that is still valid and whose
                // getElapsedTime is below AppConfig.instance.timeoutSeconds is returned as is.
                if (aState != null && aState.getStatusCode() == AppState.STATUS_OK && aState.isValid() && aState.getElapsedTime() < AppConfig.instance.timeoutSeconds) {
                    return aState;
                }

                // A cache-built state is also returned while no network is available.
                if (aState != null && aState.getStatusCode() == AppState.STATUS_CACHE && !DeviceSettings.isNetworkAvailable()) {
                    return aState;
                }
            }
        }

        // check app config
        configChanged = false;
        // A config URL that differs from setting 3 sets configChanged, which forces the feed
        // refetches below regardless of dates. The new URL is then stored.
        if (!AppConfig.instance.companiesUrl.equalsIgnoreCase(DeviceSettings.getInstance().getSetting(3))) {
            configChanged = true;
            DeviceSettings.getInstance().setSetting(3, AppConfig.instance.companiesUrl);
        }

        // first try to load prefs from cache
        System.currentTimeMillis();

        // Before any fetch, a cache-restored state is installed and handleAppStateChange is
        // called, but only when it reaches STATUS_OK.
        if (!initialStateSent) {
            aState = loadCachedState(true);

            if (aState.getStatusCode() == AppState.STATUS_OK) {
                App.getInstance().setAppState(aState);
                App.getInstance().handleAppStateChange();
                initialStateSent = true;
            }

        }

        // Waits up to retrySeconds seconds, checking the network once per second, and stops as
        // soon as it is available.
        for (int i = AppConfig.retrySeconds; i > 0; i--) {

            // wait for the network
            if (DeviceSettings.isNetworkAvailable())
                break;

            try {
                Thread.sleep(1000);
            } catch (Throwable t) {
            }
        }

        // offline, use the cached state
        if (!DeviceSettings.isNetworkAvailable()) {
            return loadCachedState(false);
        }

        if (!initialStateSent) {
            // attachLifecycleHandler is called only when no cache-restored state was installed
            // above.
            App.getInstance().attachLifecycleHandler();
        }

        com.obnomex.p4p.account.AppConfig _config;
        try {

            final Result<String> fetchResult = NetUtil.fetchGet(AppConfig.instance.companiesUrl);
            // An unsuccessful config fetch blocks with a message for the URL and falls back to a
            // cached state.
            if (!fetchResult.isSuccessful()) {
                DeviceSettings.blockWithMessage(AppConfig.instance.companiesUrl);
                return loadCachedState(false);
            }

            // The config entry is picked from the fetched body by the secondary app id. Key 100,
            // the stored config JSON, is then removed because ContentCache receives the new
            // config.
            _config = com.obnomex.p4p.account.AppConfig.findByAppId(fetchResult.getBody(), AppConfig.instance.getSecondaryId());
            _config.setLastSyncDate(fetchResult.getLastModified());

            DeviceSettings.getInstance().removeSetting(100);
            ContentCache.getInstance().put(_config);
        } catch (Exception e) {
            // Any exception while fetching or reading the config yields an error state.
            return createErrorState();
        }

        aState = new AppState(AppState.STATUS_OK);
        aState.setAccount(_config);

        AppConfig newConfig = AppConfig.instance;

        App.getInstance().getApplicationContext();
        String ver = newConfig.getVersion();

        // The state is STATUS_INVALID if the version gate requires an update, or if getVersion()
        // does not start with the version field. No feeds are loaded in that case.
        if (new VersionGate(_config).isUpdateRequired(ver) || !ver.startsWith(newConfig.version)) {
            AppState _state = new AppState(AppState.STATUS_INVALID);
            _state.setAccount(_config);
            return _state;
        }
        final String localeCode = DeviceSettings.getInstance().getLanguage2();

        if (!ContentCache.getInstance().changeKey(localeCode))
            ContentCache.getInstance().clear();

        // Used for the icon, impressum and privacy modification strings. A string that fails to
        // parse becomes Date(0). For example, if the remote icon date fails to parse,
        // Date(0).after(anything) is false, so no icon download happens.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date lastDate;
        if (AppConfig.categoriesEnabled) {

            lastDate = _config.getCategoriesUpdateDate();
            Date pricesDate = ContentCache.getInstance().getPricesDate();
            // The tree is refetched when configChanged is set or the categories date is after the
            // cached prices date. setPricesDate then stores the value used for the next
            // comparison.
            if (configChanged || lastDate.after(pricesDate)) {
                // The country config for the device language is tried first, then the one for the
                // default language. If neither exists, the result is an error state.
                CountryConfig countryConfig = _config.getCountryConfig(localeCode);
                if (countryConfig == null)
                    countryConfig = _config.getCountryConfig(DeviceSettings.defaultLanguage);
                if (countryConfig == null) {
                    return createErrorState();
                }
                try {

                    String url = countryConfig.getChapterUrl();

                    Result<String> tRes = NetUtil.fetchGet(url);

                    if (!tRes.isSuccessful()) {
                        DeviceSettings.blockWithMessage(countryConfig.getChapterUrl());
                        return loadCachedState(false);
                    }

                    ChapterTree chapterTree = ChapterTree.parse(tRes.getBody());
                    aState.setProductInfo(chapterTree);
                    DeviceSettings.getInstance().removeSetting(103);
                    DeviceSettings.getInstance().removeSetting(7);
                    ContentCache.getInstance().put(chapterTree);
                    ContentCache.getInstance().setPricesDate(_config.getCategoriesJSONUpdate());
                } catch (Exception e) {
                    // cannot load tree
                    return createErrorState();
                }
            } else {
                // Without a refetch, the cached tree is mandatory.
                ChapterTree chapterTree = ContentCache.getInstance().getPreferences();
                if (chapterTree == null) {
                    return createErrorState();
                } else {
                    aState.setProductInfo(chapterTree);
                }
            }
        }

        if (AppConfig.pdfCategoriesEnabled || AppConfig.onlineArchiveEnabled) {

            lastDate = _config.getPdfCategoriesUpdateDate();
            Date archiveDate = ContentCache.getInstance().getArchiveDate();

            if (configChanged || lastDate.after(archiveDate)) {

                String catUrl = _config.getPdfCategoriesJSON();

                // With the online archive on, the country's categories URL replaces the config's
                // PDF categories URL.
                if (AppConfig.onlineArchiveEnabled) {
                    // take the categories url of the country
                    CountryConfig countryConfig = _config.getCountryConfig(localeCode);
                    if (countryConfig == null)
                        countryConfig = _config.getCountryConfig(DeviceSettings.defaultLanguage);
                    if (countryConfig == null) {
                        return createErrorState();
                    }
                    catUrl = countryConfig.getCategoriesUrl();
                }

                try {
                    Result<String> tRes = NetUtil.fetchGet(catUrl);
                    if (!tRes.isSuccessful()) {
                        DeviceSettings.blockWithMessage(catUrl);
                        return loadCachedState(false);
                    }
                    CategoryList categoryList = CategoryList.parse(tRes.getBody());
                    aState.setLicenseInfo(categoryList);
                    ContentCache.getInstance().put(categoryList);
                    ContentCache.getInstance().setArchiveDate(_config.getPdfCategoriesJSONUpdate());
                } catch (Exception e) {

                    return createErrorState();
                }
            } else {
                CategoryList pLicenseInfo = ContentCache.getInstance().getCategoryList();
                if (pLicenseInfo == null) {
                    return createErrorState();
                } else {
                    aState.setLicenseInfo(pLicenseInfo);
                }
            }
        }

        if (AppConfig.avCategoriesEnabled) {
            lastDate = _config.getAvCategoriesUpdateDate();
            Date productsDate = ContentCache.getInstance().getProductsDate();
            SortedStrings bill = ContentCache.getInstance().getSubscriptions();
            // A missing cached list also forces a fetch here.
            if (configChanged || lastDate.after(productsDate) || bill == null) {
                CountryConfig countryConfig = _config.getCountryConfig(localeCode);
                if (countryConfig == null)
                    countryConfig = _config.getCountryConfig(DeviceSettings.defaultLanguage);
                if (countryConfig == null) {
                    return createErrorState();
                }
                try {
                    Result<String> fetched = NetUtil.fetchGet(countryConfig.getSortedStringsUrl());
                    if (fetched.isSuccessful()) {
                        bill = new SortedStrings(fetched.getBody());

                        aState.setBill(bill);
                        ContentCache.getInstance().put(bill);
                        ContentCache.getInstance().setProductsDate(_config.getAvCategoriesJSONUpdate());
                    } else { // nothing is available, empty list
                        bill = new SortedStrings();

                        aState.setBill(bill);
                    }
                } catch (Exception e) {
                    return createErrorState();
                }

            } else if (bill == null) {
                return createErrorState();
            } else {
                aState.setBill(bill);
            }
        }

        Date iconLastMod;
        try {
            iconLastMod = dateFormat.parse(_config.getRichmediaIconsZipModified());
        } catch (Exception e) {
            iconLastMod = new Date(0);
        }

        Date localIconLastMod;
        try {
            localIconLastMod = dateFormat.parse(DeviceSettings.getInstance().getSetting(9));
        } catch (Exception e) {
            localIconLastMod = new Date(0);
        }

        // The zip is downloaded into the external cache dir and unzipped into the media icons dir.
        // Setting 9 records the remote date only after a successful unzip, so a failed unzip
        // leaves the remote date newer for the next run.
        if (iconLastMod.after(localIconLastMod)) {
            try {

                final File tmp = new File(App.getInstance().getExternalCacheDir(), "rmicons.zip");

                Result<Void> res = NetUtil.downloadFile(_config.getRichmediaIconsZipUrl(), tmp);

                if (res.isValid()) {
                    if (FileUtil.unzip(tmp, MediaCache.getInstance().getIconsDir(), true)) {
                        DeviceSettings.getInstance().setSetting(9, _config.getRichmediaIconsZipModified());
                    }
                }

            } catch (Throwable t) {
                // unable to fetch icon set
                DeviceSettings.getInstance().removeSetting(9);

            }
        }

        lastDate = _config.getPdfPlacesUpdateDate();
        Date catalogDate = ContentCache.getInstance().getCatalogDate();
        ProductCatalog catalog = ContentCache.getInstance().getLibrary();
        // A missing cached catalog also forces a fetch. Unlike the other feeds, this fetch uses
        // fetchUrl.
        if (configChanged || lastDate.after(catalogDate) || catalog == null) {
            CountryConfig countryConfig = _config.getCountryConfig(localeCode);
            if (countryConfig == null) {
                countryConfig = _config.getCountryConfig(DeviceSettings.defaultLanguage);
            }
            if (countryConfig == null) {
                return createErrorState();
            }

            try {
                Result<String> tRes = NetUtil.fetchUrl(countryConfig.getCatalogUrl());
                if (!tRes.isSuccessful()) {
                    DeviceSettings.blockWithMessage(countryConfig.getCatalogUrl());
                    return loadCachedState(false);
                }
                catalog = ProductCatalog.fromJson(tRes.getBody(), localeCode);

                // The new catalog becomes the bundle before resetStateSource and adjustState run.
                // Keys 101 and 2 are then removed and the catalog is cached with its date.
                aState.setBundle(catalog);
                App.getInstance().resetStateSource(aState);
                App.getInstance().adjustState(aState);
                App.getInstance();

                DeviceSettings.getInstance().removeSetting(101);
                DeviceSettings.getInstance().removeSetting(2);
                ContentCache.getInstance().put(catalog);
                ContentCache.getInstance().setCatalogDate(_config.getPdfPlacesJSONUpdate());
            } catch (Exception e) {
                return createErrorState();
            }
        } else if (catalog == null) {
            // catalog is missing
            return createErrorState();
        } else {
            // A cached catalog goes through the same resetStateSource and adjustState steps.
            aState.setBundle(catalog);
            App.getInstance().resetStateSource(aState);
            App.getInstance().adjustState(aState);
            App.getInstance();
        }

        lastDate = _config.getBundlesJsonModifiedDate();
        final Date oldLastDate = ContentCache.getInstance().getSettingsDate();
        PublicationList msgList = ContentCache.getInstance().getPublicationList();
        // Failures of this fetch are ignored, and the cached publication list is kept.
        if (configChanged || lastDate.after(oldLastDate)) {
            // download new
            try {
                Result<String> json = NetUtil.fetchGet(_config.getBundlesJsonUrl());
                if (json.isSuccessful()) {
                    msgList = PublicationList.parse(json.getBody());
                    ContentCache.getInstance().put(msgList);
                    ContentCache.getInstance().setSettingsDate(_config.getBundlesJsonModified());
                }
            } catch (Throwable t2) {
            }
        }
        if (msgList == null) {
            ContentCache.getInstance().setSettingsDate(null); // force attempt next time
        }
        aState.setMessages(msgList);

        // The in-app message URLs are built by appending fixed paths to the push server URL. The
        // service must be initialized before its first refresh.
        if (_config.isInAppMsg()) {
            final String msgUrl = _config.getPushServerUrl() + "/msg/inappmsg/get";
            final String confirmUrl = _config.getPushServerUrl() + "/msg/inappmsg/confirm";
            InappMessageService.initialize(msgUrl, confirmUrl, AppConfig.minLevel);

            InappMessageService.getInstance().refreshMessages();
        }

        if (AppConfig.advertisementsEnabled) {
            lastDate = _config.getAdvertisementsUpdateDate();
            Date lastAdvDate = ContentCache.getInstance().getCategoriesDate();
            // Cached links are used only when the config is unchanged and the advertisement date
            // is not after the cached date. A null cache entry becomes IssueLinks.fromJson(null).
            if (!configChanged && !lastDate.after(lastAdvDate)) {
                // load from cache if not empty
                IssueLinks pPaymentInfo;
                try {
                    pPaymentInfo = ContentCache.getInstance().getProductList();

                    if (pPaymentInfo == null) {
                        pPaymentInfo = IssueLinks.fromJson(null);
                    }

                    aState.setPaymentInfo(pPaymentInfo);
                } catch (Exception e) {
                    return createErrorState();
                }

            } else {
                // download new
                CountryConfig countryConfig = _config.getCountryConfig(localeCode);
                if (countryConfig == null)
                    countryConfig = _config.getCountryConfig(DeviceSettings.defaultLanguage);
                if (countryConfig == null) {
                    return createErrorState();
                }
                try {
                    Result<String> json = NetUtil.fetchGet(countryConfig.getLinksUrl());
                    if (json.isSuccessful()) {
                        IssueLinks pPaymentInfo = IssueLinks.fromJson(json.getBody());

                        aState.setPaymentInfo(pPaymentInfo);
                        DeviceSettings.getInstance().removeSetting(102);
                        DeviceSettings.getInstance().removeSetting(6);
                        ContentCache.getInstance().put(pPaymentInfo);
                        ContentCache.getInstance().setCategoriesDate(_config.getAdvertisementsJSONUpdate());
                    } else {
                        IssueLinks pPaymentInfo = IssueLinks.fromJson(null);
                        aState.setPaymentInfo(pPaymentInfo);
                        DeviceSettings.getInstance().removeSetting(102);
                        DeviceSettings.getInstance().removeSetting(6);
                        ContentCache.getInstance().put(pPaymentInfo);
                        ContentCache.getInstance().setCategoriesDate(_config.getAdvertisementsJSONUpdate());
                    }
                } catch (Exception e) {
                    return createErrorState();

                }
            }
        }

        if (AppConfig.productsEnabled) {
            lastDate = _config.getProductsUpdateDate();
            final Date oldDate = ContentCache.getInstance().getBookmarksDate();
            if (configChanged || lastDate.after(oldDate)) {
                final String subInfoUrl = _config.getProductsJSON();

                // A present products URL is fetched, and an unsuccessful fetch blocks and falls
                // back to a cached state. A null or empty URL gives a list parsed from an empty
                // string and stores an empty string under key 104.
                if (_config.getProductsJSON() != null && _config.getProductsJSON().length() > 0) {
                    try {
                        Result<String> json = NetUtil.fetchGet(subInfoUrl);
                        if (json.isSuccessful()) {
                            // Items are parsed against the catalog settled above, so this step
                            // must follow the catalog step.
                            ItemList subInfo = ItemList.parse(json.getBody(), catalog);
                            aState.setSubscription(subInfo);
                            ContentCache.getInstance().put(subInfo);
                            ContentCache.getInstance().setBookmarksDate(_config.getProductsJSONUpdate());
                            DeviceSettings.getInstance().removeSetting(104);
                            DeviceSettings.getInstance().removeSetting(10);
                        } else {
                            DeviceSettings.blockWithMessage(subInfoUrl);
                            return loadCachedState(false);
                        }
                    } catch (Exception e) {
                        return createErrorState();
                    }
                } else {
                    // no products url: init with empty subscription
                    try {
                        ItemList subInfo = ItemList.parse("", catalog);
                        aState.setSubscription(subInfo);
                        DeviceSettings.getInstance().setSetting(104, "");
                    } catch (Exception e) {
                        return createErrorState();
                    }
                }

            } else {
                // not modified, use the cache
                try {
                    // Without a refetch, the cached subscription is loaded against the current
                    // catalog.
                    ItemList subInfo = ContentCache.getInstance().loadCached(catalog);
                    aState.setSubscription(subInfo);
                } catch (Exception e) {
                    return createErrorState();
                }
            }
        }

        // fetch impressum
        final String impressumUrl = _config.getImpressumUrl();
        final String imprLastModStr = _config.getImpressumModified();
        Date imprLastMod;
        try {
            imprLastMod = dateFormat.parse(imprLastModStr);
        } catch (Exception e) {
            imprLastMod = new Date(0);
        }

        // The page is saved under its file name only when the cache manager reports it stale for
        // the parsed date. Fetch and save errors are ignored.
        if (impressumUrl != null && impressumUrl.length() > 0) {
            if (App.getInstance().getCacheManager().isStale("impressum.html", imprLastMod)) {
                try {
                    final Result<String> impr = NetUtil.fetchFixCharset(impressumUrl);
                    if (impr.isValid()) {
                        // save
                        App.getInstance().getCacheManager().saveText("impressum.html", impr.getBody(), imprLastMod);
                    }
                } catch (Throwable t2) {
                    // error saving impressum
                }
            }
        }

        final String privPolicyUrl = _config.getPrivacyUrl();
        final String privacyLastModStr = _config.getPrivacyModified();
        Date privacyLastMod;
        try {
            privacyLastMod = dateFormat.parse(privacyLastModStr);
        } catch (Exception e) {
            privacyLastMod = new Date(0);
        }

        // The privacy page follows the same staleness rule and ignores errors the same way.
        if (privPolicyUrl != null && privPolicyUrl.length() > 0) {
            if (App.getInstance().getCacheManager().isStale("privacy.html", privacyLastMod)) {
                try {
                    final Result<String> impr = NetUtil.fetchFixCharset(privPolicyUrl);
                    if (impr.isValid()) {
                        // save
                        App.getInstance().getCacheManager().saveText("privacy.html", impr.getBody(), privacyLastMod);
                    }
                } catch (Throwable t2) {
                    // error saving privacy policy
                }
            }
        }

        // finishLoading installs the state first. The stored JSON settings are then cleared and
        // ContentCache flushed under the task's lock, the same lock the settings fallback uses
        // around its flush.
        finishLoading(aState);

        synchronized (this) {
            clearCache();
            ContentCache.getInstance().flush();
            return aState;
        }
    }

    /**
     * Removes each stored JSON key this class reads (100 to 104), plus keys 2, 7, 6 and 10, which
     * are removed alongside them elsewhere, then commits once. Keys 3 and 9 are kept.
     */
    private static void clearCache() {
        DeviceSettings.getInstance().removeSetting(100);
        DeviceSettings.getInstance().removeSetting(101);
        DeviceSettings.getInstance().removeSetting(2);
        DeviceSettings.getInstance().removeSetting(103);
        DeviceSettings.getInstance().removeSetting(7);
        DeviceSettings.getInstance().removeSetting(102);
        DeviceSettings.getInstance().removeSetting(6);

        DeviceSettings.getInstance().removeSetting(104);
        DeviceSettings.getInstance().removeSetting(10);

        DeviceSettings.getInstance().commit();
    }

    /**
     * Installs the state on App, then applies PayLib's subscription config, refreshes the prices
     * asset and initializes issue storage, in that order. Restored states skip the template
     * updater and sync threads. Only non-restored states with network start downloads, handle
     * state restore and start PostLoadThread.
     */
    private void finishLoading(AppState aState) {
        try {
            // A null anywhere along this chain, or a country other than "ch", leaves the server
            // URL unchanged, because every throwable is swallowed.
            if (aState.getCurrentPage().getGroup().getProperties().getPrintAboCountry().equalsIgnoreCase("ch")) {
                DeviceSettings.getInstance().setServerUrl(AppConfig.instance.httpAltUrl);

            }
        } catch (Throwable t3) {

        }

        App.getInstance().setAppState(aState);

        System.currentTimeMillis();
        App.getInstance();
        // Every path that reaches here has set the account, so getAccount() is non-null.
        PayLib.applyConfig(aState.getAccount().getGoogleSubsConfig());
        App.getInstance().getCacheManager().refreshFromAsset("prices.csv");

        System.currentTimeMillis();

        App.getInstance().initIssuesStorage(countryCode);

        System.currentTimeMillis();

        if (!aState.isRestored()) {

            new AvHtmlTemplateUpdater(aState.getBundle().getGroups()).start();

            new ContentSyncThread().start();
        }

        if (!aState.isRestored() && DeviceSettings.isNetworkAvailable()) {
            App.getInstance().startDownloads(false);

            System.currentTimeMillis();

            // With state restore on, a null or unsuccessful result downgrades the state to
            // STATUS_CACHE. If the state is still STATUS_OK and the result reports appChanged, it
            // becomes STATUS_APP_CHANGE and the method returns before PostLoadThread starts.
            if (AppConfig.restoreStateEnabled) {
                aState.settings = App.getInstance().handleRestoredState(false);

                if (aState.settings == null || !aState.settings.success) {
                    aState.setStatusCode(AppState.STATUS_CACHE);
                }

                if (aState.settings != null && aState.getStatusCode() == AppState.STATUS_OK && aState.settings.appChanged) {
                    aState.setStatusCode(AppState.STATUS_APP_CHANGE);
                    return;
                }

            } else if (App.getInstance().getIssueManager().allItems().isEmpty()) {
                // Without state restore, applyState runs only when the issue manager holds no
                // items, and receives configChanged || initialized as its last argument.
                App.getInstance().applyState(aState, App.getInstance().getIssueManager(), App.getInstance().getArchStore(), false, (configChanged || initialized));
            }

            new PostLoadThread(this).start();
        }
    }

    // handle fetch error
    private synchronized AppState createErrorState() {
        // Runs under the task's lock, which the final cache flush also uses. Any failure of the
        // reset or commit is ignored.
        try {
            // reset session, re-register
            DeviceSettings.getInstance().reset();
            DeviceSettings.getInstance().commit();
        } catch (Throwable t) {
        }
        // The error state carries no account or content.
        AppState _state = new AppState(AppState.STATUS_ERROR);
        return _state;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        // The params array is cast to Boolean[] and used as the reinitialize flags.
        return loadInBackground((Boolean[]) params);
    }

    @Override
    protected final void onPostExecute(Object _result) {
        AppState result = (AppState) _result;
        super.onPostExecute(result);
        // The result is installed even when the task was cancelled, but handleAppStateChange runs
        // only if it was not.
        App.getInstance().setAppState(result);
        if (!this.isCancelled()) {
            App.getInstance().handleAppStateChange();
        }
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
    }
}
