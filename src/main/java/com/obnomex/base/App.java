/*
 * Acts as the process-wide singleton that other parts reach through getInstance or get, holding
 * one AppState that the startup loader replaces and handleAppStateChange publishes. Purchases
 * reach the ScheduleCache records from three sides: the server's purchase list (applyState), store
 * purchases confirmed through PaymentApi (processItem) and server grants (processDownloadList).
 * Each change is saved and followed by an evDocAccessUpdated post so screens recheck access.
 * Downloads are made as ZipEntry2 entries from a document's URLs, recorded in the IssueStore and
 * reported back through onDownloadUpdate. Preferences keep the first start time, the trial flag
 * and the auto-delete settings.
 */
package com.obnomex.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.obnomex.analytics.Analytics;
import com.obnomex.analytics.TrackerConfig;
import com.obnomex.events.EventBus;
import com.obnomex.p4p.account.ContentCache;
import com.obnomex.p4p.account.IssueStore;
import com.obnomex.p4p.account.LabelSet;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.p4p.account.ProductGroup;
import com.obnomex.p4p.account.PurchaseRecord;
import com.obnomex.p4p.account.ScheduleCache;
import com.obnomex.p4p.account.Bookmark;
import com.obnomex.p4p.account.Transaction;
import com.obnomex.p4p.cloud.CloudStore;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageService;
import com.obnomex.p4p.sso.SsoConfig;
import com.obnomex.p4p.tracking.AnalyticsTracker;
import com.obnomex.pdf.PdfDownloadListener;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.ProductItem;
import com.obnomex.paylib.PurchaseListener;
import com.obnomex.pushlib.PushManager;
import com.obnomex.analytics.TrackingManager;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.ProcessUtil;
import com.obnomex.util.TextAssetStore;
import com.obnomex.util.download.DownloadListener;
import com.obnomex.util.download.DownloadManager;
import com.obnomex.util.download.DownloadTask;
import com.obnomex.util.download.ZipEntry2;
import com.obnomex.util.thumbs.ThumbsManager;

import de.wr.epaper.android.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Application base of the reader apps. It holds the current AppState, the purchase records
 * (issue manager) and the stored issues (archive store), the shared helpers and executors, and
 * tracks the activity in front. Startup order: onCreate reads the configuration (getSettings),
 * initializeApp then starts the billing library (initPaylib) and the startup sync (StartupLoader),
 * which calls back resetStateSource, adjustState, setAppState and handleAppStateChange.
 */
public abstract class App extends Application implements DownloadListener {

    /**
     * Set at the start of onCreate. Static helpers such as getAppPreferences and
     * resumeStalledDownloads dereference it, so they must not run before that.
     */
    private static App instance;

    /**
     * A cached pool, a scheduled pool of two threads and one scheduled thread, shared by the whole
     * process. Nothing here ever shuts them down.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final ScheduledExecutorService backgroundExecutor = Executors.newScheduledThreadPool(2);
    private static final ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();

    private static final String PREF_AUTO_DELETE_ENABLED = "autoDeleteOldIssuesEnabled";
    private static final String PREF_AUTO_DELETE_DAYS = "autoDeleteOldIssuesDays";
    private static final String PREF_FIRST_START = "firstStartTime";
    private static final String PREF_PROBE_ABO_USED = "probeAboUsed";

    /**
     * Default used while no day count is stored. The bounds below are applied only when a value is
     * written.
     */
    private static final int AUTO_DELETE_DAYS_DEFAULT = 7;
    private static final int AUTO_DELETE_DAYS_MIN = 1;
    private static final int AUTO_DELETE_DAYS_MAX = 365;

    /**
     * The startup sync currently running, or the last one. Exiting from the wait dialog holds its
     * lock.
     */
    CompatAsyncTask initTask;

    /**
     * Wait dialog shown when the first sync takes longer than AppConfig.timeoutMillis.
     */
    ExitConfirmDialog lifecycleHandler;

    /**
     * Default for the auto-delete switch while the user has not set it.
     */
    protected boolean autoDeleteOldIssuesDefault = true;

    /**
     * Downloads of issues carry the device and app ids, so the server decides the access.
     */
    protected boolean secureDownload = true;

    /**
     * Volatile because the loader thread writes it and the main thread reads it. Methods copy it
     * into a local first, so one call works on one state.
     */
    private volatile AppState appState;
    /**
     * Both stores stay null until initIssuesStorage opens them for an account. Most purchase
     * methods return early while the records are null.
     */
    private ScheduleCache issueManager;
    private IssueStore archStore;

    private TextAssetStore cacheManager;
    private HttpRequestFactory lazyManager;
    private DeviceInfo lazyHelper;
    private AnalyticsTracker statsLogger;
    private SsoConfig ssoSession;

    private P4PActivity currentActivity;
    private Class<?> mainActivityClass;

    /**
     * Makes sure initPaylib runs once, whether initializeApp or refreshState gets there first.
     */
    private boolean paylibStarted = false;
    /**
     * True when no first start time was stored before this onCreate. onAppReady clears it once a
     * sync has finished.
     */
    private boolean firstStartOnDevice = false;
    /**
     * Lets onSyncFinished run once per state cycle. resetAppState clears it.
     */
    private boolean syncFinished = false;
    /**
     * Account whose stores are open. Later loaders are started with it, and initDeviceSettings
     * prefers it.
     */
    private String accountUid;

    public static App getInstance() {
        return instance;
    }

    public static App get() {
        return instance;
    }

    /**
     * Needs instance, so calling it before onCreate throws a NullPointerException.
     */
    public static SharedPreferences getAppPreferences() {
        return instance.getSharedPreferences(AppConfig.preferencesName, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getAppPreferencesEditor() {
        return getAppPreferences().edit();
    }

    public static Executor getExecutor() {
        return executor;
    }

    public static ScheduledExecutorService getBackgroundExecutor() {
        return backgroundExecutor;
    }

    public static ScheduledExecutorService getScheduledExecutor() {
        return scheduledExecutor;
    }

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Truncates: 1,999 ms gives 1.
     */
    public static long getCurrentTimeSeconds() {
        return getCurrentTimeMillis() / 1000L;
    }

    public static Date getCurrentDate() {
        return new Date(getCurrentTimeMillis());
    }

    /**
     * Address used when the account config names no feedback address for the language; the mail
     * then opens without a recipient.
     */
    public static String getDefaultFeedbackEmail() {
        return "";
    }

    /**
     * Restarts every download that is not complete.
     */
    public static void resumeStalledDownloads() {
        final DownloadManager manager = DownloadManager.getInstance();
        // Null while no download manager was initialized, in which case there is nothing to
        // resume.
        if (manager == null) {
            return;
        }
        for (ZipEntry2 entry : manager.listDownloads()) {
            // Entries in state 3 are skipped. Every other one gets a new loader with this App as
            // listener, so progress reaches onDownloadUpdate.
            if (entry.getState() != 3) {
                final DownloadTask task = entry.openLoader(true);
                task.setListener(instance);
                task.start();
            }
        }
    }

    /**
     * Starts the store purchase of one product; the listener gets onPurchaseResult. Without a
     * store item or an active billing library it is told at once that nothing was bought.
     */
    public static void startPurchase(Activity activity, PurchaseListener listener, Bookmark product, ProductItem item, PurchaseRecord record) {
        // The listener is called synchronously on the caller's thread in this case, before any
        // store screen appears.
        if (item == null || product == null || !AppConfig.isPaylibActive()) {
            listener.onPurchaseResult(item, false, record);
            return;
        }
        PayLib.getInstance().startPurchase(activity, listener, item, record);
    }

    // --------------------
    // lifecycle
    // --------------------

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: getAppPreferences and the static helpers used below read instance.
        instance = this;

        // configuration runs first
        AppConfig.instance = getSettings();
        BillingStrings.init();

        // The seven dialog labels go to fixed message slots in order, from primary to septenary.
        final LabelSet labels = getDialogStrings();
        AppConfig.settings = labels;
        AppConfig.Messages.noPeriod = labels.primary;
        AppConfig.Messages.probeSingle = labels.secondary;
        AppConfig.Messages.probeDays = labels.tertiary;
        AppConfig.Messages.periodDays = labels.quaternary;
        AppConfig.Messages.monthly = labels.quinary;
        AppConfig.Messages.months = labels.senary;
        AppConfig.Messages.yearly = labels.septenary;

        final SharedPreferences prefs = getAppPreferences();
        // Uses contains rather than a stored value, so any earlier write, even of 0, counts as a
        // previous start.
        firstStartOnDevice = !prefs.contains(PREF_FIRST_START);
        if (firstStartOnDevice) {
            // apply writes in the background. The flag in memory is already set for this run.
            prefs.edit().putLong(PREF_FIRST_START, getCurrentTimeMillis()).apply();
        }

        cacheManager = new TextAssetStore(this);
        lazyManager = new HttpRequestFactory();
        lazyHelper = new DeviceInfo();
        // with the sizes getSettings chose
        ThumbsManager.init3(this, getExternalFilesDir(null));

        // Until the storage listener of the first activity picks a volume, downloads are not kept.
        if (DownloadManager.getInstance() == null) {
            DownloadManager.initWithPrimaryStorage2(this, null);
        }

        // the own tracker: the main process queues and sends the events, the others hand theirs on to it
        final TrackerConfig tracker = Analytics.builder(this, lazyHelper, AppConfig.debug);
        if (!isMainProcess()) {
            tracker.disableTracking();
        }
        tracker.start();

        NetworkMonitor.init(this);
        TrackingManager.init(this);
        // The global monitor and the stats logger exist only in the main process. getStatsLogger
        // still creates the logger lazily elsewhere when asked.
        if (isMainProcess()) {
            GlobalAppMonitor.init(this);
            getStatsLogger();
        }
    }

    /**
     * Starts billing and the startup sync once; later calls only refresh a missing state.
     */
    public void initializeApp() {
        if (!paylibStarted) {
            paylibStarted = true;
            initPaylib();
        }
        // The first call starts a loader with no account id. A later call starts a new one with
        // the known account only when the previous loader has finished without leaving a state.
        if (initTask == null) {
            startLoader(null, false, new Boolean[0]);
        } else if (appState == null && initTask.getStatus() == AsyncTask.Status.FINISHED) {
            startLoader(accountUid, false, new Boolean[0]);
        }
    }

    /**
     * Returns true when a sync is running or was started now. Without force a valid fresh state is
     * kept.
     */
    public boolean refreshState(boolean force) {
        // A running loader counts as a refresh, so no second loader is started.
        if (initTask != null && initTask.getStatus() != AsyncTask.Status.FINISHED) {
            return true;
        }
        final AppState state = appState;
        // For example, a valid state with STATUS_OK that is not restored stays and false is
        // returned, unless force is set.
        if (!force && state != null && state.isValid() && state.getStatusCode() == AppState.STATUS_OK && !state.isRestored()) {
            return false;
        }
        if (!paylibStarted) {
            paylibStarted = true;
            initPaylib();
        }
        // stateShown is true when some state already exists, and the loader gets a single FALSE
        // flag as its parameter.
        startLoader(accountUid, state != null, new Boolean[]{Boolean.FALSE});
        return true;
    }

    private void startLoader(String uid, boolean stateShown, Boolean[] reinitialize) {
        final StartupLoader loader = new StartupLoader(uid, stateShown);
        // initTask points to the new loader before it starts, so refreshState and resetAppState
        // see it at once.
        initTask = loader;
        // The Boolean array is handed on as it is, since the loader reads its parameters as one.
        loader.executeParallel((Object[]) reinitialize);
    }

    /**
     * Arms the wait dialog for a first sync that runs longer than AppConfig.timeoutMillis.
     */
    public void attachLifecycleHandler() {
        final P4PActivity activity = currentActivity;
        // Needs an activity to post on, and arms at most one handler until releaseLifecycleHandler
        // clears the field.
        if (activity == null || lifecycleHandler != null) {
            return;
        }
        final ExitConfirmDialog handler = new ExitConfirmDialog(this);
        lifecycleHandler = handler;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Called on the main thread with the handler and the delay, so the wait dialog
                // appears only when the sync outlasts timeoutMillis.
                activity.runInBackground(handler, AppConfig.timeoutMillis);
            }
        });
    }

    private void releaseLifecycleHandler() {
        final ExitConfirmDialog handler = lifecycleHandler;
        // The field is cleared before the handler is touched, so a new attach can arm another one.
        lifecycleHandler = null;
        if (handler == null) {
            return;
        }
        // A shown dialog is cancelled, while a pending one is only flagged so its later run ends
        // without showing.
        if (handler.dialog != null) {
            handler.cancel();
        } else {
            // not shown yet: the pending run only cancels
            handler.dismissed = true;
        }
    }

    /**
     * Publishes the current state: the activity in front shows it (a state the app cannot run
     * with, its message dialog) and listeners of evAppInitDone are told.
     */
    public void handleAppStateChange() {
        // The wait dialog is released for every call, even when no state exists.
        releaseLifecycleHandler();

        final AppState state = appState;
        if (state == null) {
            return;
        }
        // An app change does not publish this state: onStateChanged reloads it, and no
        // evAppInitDone is posted.
        if (state.getStatusCode() == AppState.STATUS_APP_CHANGE) {
            onStateChanged(true);
            return;
        }

        // Only a fresh state, with STATUS_OK and not restored, counts as a finished sync or
        // rebuilds the cloud store.
        if (state.getStatusCode() == AppState.STATUS_OK && !state.isRestored()) {
            if (AppConfig.cloudSyncEnabled) {
                // the bookmarks of this installation's account: the store is made with the first
                // state, and each later state syncs it (a new one when the app or SSO id changed)
                CloudStore.rebuild();
            }
            if (!syncFinished) {
                syncFinished = true;
                onSyncFinished();
            }
        }

        final P4PActivity activity = currentActivity;
        final int status = state.getStatusCode();
        // For example, STATUS_INVALID shows the account's update text with its store link,
        // STATUS_FATAL shows update_check_error and STATUS_ERROR shows network_error, both without
        // a link.
        if (activity != null && (status == AppState.STATUS_INVALID || status == AppState.STATUS_FATAL || status == AppState.STATUS_ERROR)) {
            // an update is required, or no state could be loaded (nor taken from the cache)
            final String message = status == AppState.STATUS_INVALID ? state.getAccount().getUpdateText()
                    : getString(status == AppState.STATUS_FATAL ? R.string.update_check_error : R.string.network_error);
            final String link = status == AppState.STATUS_INVALID ? state.getAccount().getAndroidStoreLink() : null;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.showMessageDialog(null, message, link);
                }
            });
        } else if (activity != null) {
            // Every other status, including restored states, goes to the activity through
            // ShowIssueTask on the UI thread.
            final ShowIssueTask task = new ShowIssueTask(activity, state);
            task.setActivity(activity);
            activity.runOnUiThread(task);
        }
        if (status == AppState.STATUS_OK && !state.isRestored()) {
            showInappMessages();
        }

        // Posted for every state that reaches this point, including error states and calls with no
        // activity in front.
        EventBus.post("evAppInitDone", state);
    }

    /**
     * After a sync that fetched the in-app messages: coupon messages are rendered (they show once
     * rendered), then the activity in front shows the new ones.
     */
    private void showInappMessages() {
        // Nothing is shown when the message service was never initialized.
        if (!InappMessageService.isInitialized()) {
            return;
        }
        for (InappMessage message : InappMessageService.getInstance().getPendingMessages()) {
            if (message.getType().equals("COUPON")) {
                runOnMainThread(new InappShowRunnable(this, message));
            }
        }
        // Each runOnMainThread posts to the same main looper queue, so this runs after the coupon
        // runnables posted above.
        runOnMainThread(new InappMessageRunnable(this));
    }

    public AppState getAppState() {
        return appState;
    }

    public void setAppState(AppState state) {
        this.appState = state;
        // The SSO config is built once, from the first non-null state. onStateReset clears it so a
        // later state builds a new one, and a throwing constructor leaves it null.
        if (state != null && ssoSession == null) {
            try {
                ssoSession = new SsoConfig(state);
            } catch (Throwable t) {
                // no SSO in this account
            }
        }
    }

    /**
     * Asks the server for the status of this installation (app id, reset, app changed).
     * Returns null when the request fails.
     */
    public AppStatus handleRestoredState(boolean fromUser) {
        final AppState state = appState;
        if (state == null || state.getAccount() == null) {
            return null;
        }
        // Opens the device settings first, because the steps below write to
        // DeviceSettings.getInstance().
        initDeviceSettings();
        final Result<AppStatus> result = PaymentApi.fetchAppStatus(state.getAccount().getAppIdUrl());
        // A failed request, an empty answer or an answer without success all give null, and
        // nothing is stored.
        if (!result.success || result.payload == null || !result.payload.success) {
            return null;
        }
        final AppStatus status = result.payload;
        // The app id is stored only when the server reports it ready, new or reset.
        if (status.appId != null && (status.ready || status.isNew || status.isReset)) {
            DeviceSettings.getInstance().setAccountId(status.appId);
        }
        // A call made by the user also stores a null SSO id, which clears the stored login.
        if (status.p4pSsoId != null || fromUser) {
            DeviceSettings.getInstance().setSsoId(status.p4pSsoId);
        }
        if (status.ready) {
            // Re-reads the purchase list synchronously on this thread with the current stores,
            // marked as restored.
            applyState(state, issueManager, archStore, false, true);
            broadcastDocAccessUpdated();
        }
        return status;
    }

    /**
     * Opens the purchase records, the stored issues and the push settings of the account.
     */
    public synchronized void initIssuesStorage(String uid) {
        if (uid == null) {
            return;
        }
        // The same account with both stores open keeps them, so repeated calls are cheap.
        if (uid.equals(accountUid) && issueManager != null && archStore != null) {
            return;
        }
        accountUid = uid;
        final String androidId = DeviceSettings.getAndroidId(this);
        final File root = getExternalFilesRoot();

        final ScheduleCache schedules = new ScheduleCache(
                new File(root, DeviceSettings.hashWithDeviceId(uid, "issues")).getAbsolutePath(),
                AppConfig.instance.encryptI(uid + androidId));
        // Each store is loaded before it is assigned and its ready hook runs, so listeners see
        // loaded data.
        schedules.ensureLoaded();
        issueManager = schedules;
        onIssueManagerReady(schedules);

        final IssueStore store = new IssueStore(
                new File(root, DeviceSettings.hashWithDeviceId(uid, "archive")).getAbsolutePath(),
                AppConfig.instance.encryptJ(uid + androidId));
        store.ensureLoaded();
        archStore = store;
        onArchStoreReady(store);

        // The push settings use the same key derivation as the archive, encryptJ of the account id
        // and Android id.
        PushManager.start2(new File(root, DeviceSettings.hashWithDeviceId(uid, "push")).getAbsolutePath(),
                AppConfig.instance.encryptJ(uid + androidId));
    }

    /**
     * Makes sure the device settings of the billing account are open.
     */
    public void initDeviceSettings() {
        if (DeviceSettings.getInstance() != null) {
            return;
        }
        // Falls back to the billing library's account when no account store is open yet. With
        // neither, DeviceSettings stays null.
        final String uid = accountUid != null ? accountUid : PayLib.getInstance().getAccountUid();
        if (uid != null) {
            DeviceSettings.activateAccount(this, uid);
        }
    }

    /**
     * A new app id means other purchases: the state is fetched again.
     */
    public void onAppIdChanged(String newId, String oldId) {
        // Reminders and pending entries are dropped only when an old id existed, so a first id
        // assignment keeps the records.
        if (oldId != null && issueManager != null) {
            issueManager.clearReminders();
            issueManager.clearPending();
            issueManager.save();
        }
        broadcastDocAccessUpdated();
        if (appState != null) {
            // The state is not replaced here. refreshState or onResumeSync loads a new one once it
            // no longer reports valid.
            appState.invalidate();
        }
    }

    /**
     * Called after the last component stopped: the state is dropped and fetched anew on return.
     */
    public void resetAppState() {
        final CompatAsyncTask task = initTask;
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            // cancel(false) does not interrupt a loader that is already running, so a request it
            // has started goes on.
            task.cancel(false);
        }
        final AppState state = appState;
        if (state != null) {
            state.invalidate();
        }
        // Cleared so the next fresh state runs onSyncFinished again.
        syncFinished = false;
        onStateReset();
    }

    /**
     * Called when a component starts after the app was in the background.
     */
    public void onResumeSync() {
        // A null state does nothing here, and initializeApp covers that case.
        if (appState != null && !appState.isValid()) {
            refreshState(false);
        }
    }

    // --------------------
    // state callbacks
    // --------------------

    public AppState resetStateSource(AppState source) {
        // Hook that returns the state unchanged unless a subclass overrides it.
        return source;
    }

    public AppState adjustState(AppState state) {
        return state;
    }

    /**
     * Loads the purchase list of this installation from the server and applies it to the records.
     * Returns false when the list could not be loaded.
     */
    public synchronized boolean applyState(AppState src, ScheduleCache schedules, IssueStore store, boolean issuesUpdated, boolean restored) {
        // Synchronized on the App, so it never overlaps with applyStateItems or initIssuesStorage
        // from another thread.
        if (src == null || src.getAccount() == null || schedules == null) {
            return false;
        }
        initDeviceSettings();
        // A server request that blocks the calling thread while the App lock is held.
        final Result<Vector<Section>> purchases = PaymentApi.fetchPurchases(src.getAccount().getPaymentsList());
        if (!purchases.success || purchases.payload == null) {
            return false;
        }
        return applyStateItems(purchases.payload, src, schedules, store, issuesUpdated, restored);
    }

    /**
     * Writes the purchases the server listed into the records: a section with an issue id grants
     * that issue, any other one a period of days from each purchase date.
     */
    public synchronized boolean applyStateItems(List<Section> sections, AppState state, ScheduleCache schedules, IssueStore store, boolean issuesUpdated, boolean restored) {
        if (state == null || state.getBundle() == null) {
            return false;
        }
        for (Section section : sections) {
            // Each section names its group through count. Sections of unknown groups, and sections
            // without items, are skipped.
            final ProductGroup group = state.getBundle().getGroupById(section.count);
            if (group == null || section.items == null) {
                continue;
            }
            for (Purchase purchase : section.items) {
                final Date date = parsePurchaseDate(purchase);
                // A purchase whose date cannot be read is skipped rather than recorded with a
                // guessed date.
                if (date == null) {
                    continue;
                }
                // With selectedIndex 0 or more the section grants that issue. Otherwise each
                // purchase adds a period of purchase.days, for example 30 days from its date.
                if (section.selectedIndex >= 0) {
                    schedules.setRecordAt(group, section.selectedIndex, date, section.title, purchase.gpToken, purchase.transactionId, section.title);
                } else {
                    schedules.addTimedEntry(group, section.title, purchase.days, date, plusDays(date, purchase.days), purchase.transactionId, section.title, purchase.storeProductId);
                }
            }
        }
        // The records are saved once after the loop, and the archive only when the caller says
        // issues changed.
        schedules.save();
        if (issuesUpdated && store != null) {
            store.save();
        }
        return true;
    }

    /** The end of a period of days from date: the same time of day, days later. */
    private static Date plusDays(Date date, int days) {
        // Uses the default time zone, so across a daylight saving change the period keeps the
        // clock time rather than exact multiples of 24 hours.
        final Calendar end = Calendar.getInstance();
        end.setTime(date);
        // DAY_OF_YEAR rolls over into the next year, so 10 days from the 25th of the last month
        // ends in the new year.
        end.add(Calendar.DAY_OF_YEAR, days);
        return end.getTime();
    }

    private static Date parsePurchaseDate(Purchase purchase) {
        // A date the purchase already carries wins over parsing the text.
        if (purchase.parsedDate != null) {
            return purchase.parsedDate;
        }
        try {
            // The formatter is lenient, so an out-of-range month rolls into the next year, and
            // text after the date is ignored. A null date throws the NullPointerException caught
            // below.
            return new SimpleDateFormat("yyyy-MM-dd").parse(purchase.date);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    protected void onAppReady() {
        // Clears the first-start flag once a sync has finished, and leaves it unchanged before
        // then.
        firstStartOnDevice = firstStartOnDevice && !syncFinished;
    }

    protected void onIssueManagerReady(ScheduleCache schedules) {
        broadcastDocAccessUpdated();
    }

    protected void onArchStoreReady(IssueStore store) {
        EventBus.post("ev_downloads_changed", store);
    }

    protected void onSyncFinished() {
        // Tells screens to recheck access once the first fresh state has been applied.
        EventBus.post("evDocAccessUpdated", null);
    }

    protected void onStateReset() {
        // Drops the SSO config so setAppState builds a new one from the next state.
        ssoSession = null;
    }

    /**
     * An app change needs a new state: the activity stops its progress and the state is loaded.
     */
    public void onStateChanged(boolean fromFetch) {
        final P4PActivity activity = currentActivity;
        if (activity != null) {
            // The activity stops first, and then the subclass reloads the state.
            activity.onReset();
        }
        reloadState();
    }

    public void onDownloadStateChanged(DownloadTask task) {
        // Posts the task's download entry, which listeners of ev_downloads_changed receive.
        EventBus.post("ev_downloads_changed", task.getDownload());
    }

    @Override
    public void onDownloadUpdate(DownloadTask handle) {
        onDownloadStateChanged(handle);
    }

    /**
     * Called first in onCreate. Its result becomes AppConfig.instance, which the rest of startup
     * reads.
     */
    protected abstract AppConfig getSettings();

    /**
     * Compared with the running process's name to decide whether this is the main process.
     */
    protected abstract String getMainProcessName();

    public abstract void reloadState();

    /**
     * Its seven labels fill the billing messages in onCreate.
     */
    public abstract LabelSet getDialogStrings();

    /**
     * Without a store billing library of the app purchases stay off. The library is still started,
     * with no key, since it keeps the account id the local data belongs to.
     */
    protected void initPaylib() {
        PayLib.initGooglePlay(getApplicationContext(), "", false, null);
        // Leaves billing inactive, so startPurchase and startPurchaseFlow return early.
        AppConfig.paylibEnabled = false;
    }

    // --------------------
    // stores and helpers
    // --------------------

    public ScheduleCache getIssueManager() {
        return issueManager;
    }

    public IssueStore getArchStore() {
        return archStore;
    }

    public TextAssetStore getCacheManager() {
        return cacheManager;
    }

    public HttpRequestFactory getLazyManager() {
        return lazyManager;
    }

    public DeviceInfo getLazyHelper() {
        return lazyHelper;
    }

    public ContentCache getLibraryManager() {
        return ContentCache.getInstance();
    }

    /**
     * Synchronized so two threads asking at once get the same logger.
     */
    public synchronized AnalyticsTracker getStatsLogger() {
        if (statsLogger == null) {
            statsLogger = new AnalyticsTracker(this, false);
        }
        return statsLogger;
    }

    public SsoConfig getSsoSession() {
        return ssoSession;
    }

    public boolean isSsoLoggedIn() {
        return DeviceSettings.getInstance() != null && SsoConfig.isLoggedIn();
    }

    /**
     * Ends the SSO login of this installation: the SSO session logs out at the server and takes
     * the state it answers (SsoStateRefresher).
     */
    public void logoutSso() {
        // With a session the logout goes through it. Without one, only the stored SSO id is
        // cleared, and only when device settings are open.
        if (ssoSession != null) {
            ssoSession.refreshState();
        } else if (DeviceSettings.getInstance() != null) {
            DeviceSettings.getInstance().setSsoId(null);
        }
        // Screens are told to recheck access in every case, even when nothing changed.
        broadcastDocAccessUpdated();
    }

    public P4PActivity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(P4PActivity activity) {
        this.currentActivity = activity;
    }

    /**
     * The activity in front when it is the main activity, otherwise null.
     */
    public P4PActivity getMainActivity() {
        final P4PActivity activity = currentActivity;
        // Null while the subclass has not set a main activity class.
        if (activity != null && mainActivityClass != null && mainActivityClass.isInstance(activity)) {
            return activity;
        }
        return null;
    }

    public Class<?> getMainActivityClass() {
        return mainActivityClass;
    }

    protected void setMainActivityClass(Class<?> activityClass) {
        this.mainActivityClass = activityClass;
    }

    protected void setDefaultTimeZone(String id) {
        // The default zone changes for the whole process, and an unknown id gives GMT.
        TimeZone.setDefault(TimeZone.getTimeZone(id));
        // AppConfig's day formats were made before, in the zone the device had
        for (SimpleDateFormat format : new SimpleDateFormat[]{AppConfig.dateFormatDash, AppConfig.dateFormatDot, AppConfig.dateFormatIso}) {
            format.setTimeZone(TimeZone.getDefault());
        }
    }

    public File getExternalFilesRoot() {
        // Falls back to internal storage when external storage is not available, so stores may
        // then open files in a different place.
        final File dir = getExternalFilesDir(null);
        return dir != null ? dir : getFilesDir();
    }

    public void runOnMainThread(Runnable runnable) {
        // Always posts, even on the main thread, so the runnable runs after the current message
        // rather than inline.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private boolean isMainProcess() {
        try {
            // Any failure, including a null process name, counts as the main process, so tracking
            // stays enabled.
            return getMainProcessName().equals(ProcessUtil.getCurrentProcessInfo(this).processName);
        } catch (Throwable t) {
            return true;
        }
    }

    public boolean isTablet() {
        // For example, a phone at 411 dp gives false and a tablet at 600 dp or more gives true.
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public boolean isFirstStartOnDevice() {
        return firstStartOnDevice;
    }

    /**
     * Feedback mails carry a storage report only where the app enables it.
     */
    public boolean isStorageInfoEnabled() {
        return false;
    }

    /**
     * Name, version and version code for feedback mails.
     */
    public String getAppDescription() {
        // For example "Reader 2.3 (45)": the label, the version name and, in parentheses, the
        // version code.
        return getApplicationInfo().loadLabel(getPackageManager()) + " " + AppConfig.getAppVersion(this) + " (" + AppConfig.getVersionCode(this) + ")";
    }

    /**
     * Feedback address used when the account config has none.
     */
    public String getEmptyValue() {
        return getDefaultFeedbackEmail();
    }

    // --------------------
    // downloads
    // --------------------

    /**
     * The download entry of an issue; Akamai issues try the Akamai file first. An issue without
     * access in a group that offers preview pages has its preview as its download.
     */
    public ZipEntry2 createDownload(PdfDocument document) {
        // Without records, or for a group without preview pages, the full issue download is made.
        if (issueManager != null && !issueManager.accepts(document) && document.getGroup().getProperties().getPagesReview() > 0) {
            return createPreviewDownload(document);
        }
        final String pdfUrl = document.getPdfUrl();
        final String[] urls = pdfUrl != null
                ? new String[]{pdfUrl, document.getFileUrl()}
                : new String[]{document.getFileUrl()};
        // The entry is named by the issue id and carries its cache key and expected size. A null
        // entry is returned as it is.
        final ZipEntry2 entry = DownloadManager.getInstance().createDownload(document.getIdString(), urls,
                document.getCacheKey(), document.getPdfSize());
        if (entry != null) {
            // Marked read-only whenever secureDownload is set.
            entry.setReadOnly(isSecureDownload());
        }
        return entry;
    }

    public ZipEntry2 createPreviewDownload(PdfDocument document) {
        final String akamaiUrl = document.getPreviewUrl(1);
        final String[] urls = akamaiUrl != null
                ? new String[]{akamaiUrl, document.getPreviewZipUrl()}
                : new String[]{document.getPreviewZipUrl()};
        final ZipEntry2 entry = DownloadManager.getInstance().createDownload(document.getPreviewZipName(), urls,
                document.getCacheKey(), 0); // the preview zip's size is not known
        if (entry != null) {
            entry.setReadOnly(isSecureDownload());
        }
        return entry;
    }

    /**
     * Starts the download of an issue; false when it could not start.
     */
    public boolean downloadIssue(PdfDocument document) {
        // A null entry means nothing is recorded in the archive or started.
        final ZipEntry2 entry = createDownload(document);
        if (entry == null) {
            return false;
        }
        // the archive keeps the issue as downloaded; a later change of it offers the update
        archStore.addIssue(document, false);
        archStore.save();
        final DownloadTask task = entry.openLoader(true);
        task.setListener(this);
        if (document.isPageByPage()) {
            // Once the zip is extracted the page-by-page service starts loading the pages.
            task.setListener(new PdfDownloadListener(entry.getDir(), document.getAkamaiPageUrlTemplate(),
                    document.getZipUrlTemplate(), isSecureDownload(), false));
        }
        final boolean started = task.start();
        if (started) {
            // Only a download that has started is logged as downloading, with the current second.
            getStatsLogger().updateDownloadState(document.getId(), true, getCurrentTimeSeconds());
        }
        return started;
    }

    public boolean isSecureDownload() {
        return secureDownload;
    }

    /**
     * Resumes unfinished downloads; without force only while a network is there.
     */
    public void startDownloads(boolean force) {
        // With force set, the downloads restart even without a network.
        if (!force && !DeviceSettings.isNetworkAvailable()) {
            return;
        }
        resumeStalledDownloads();
    }

    public void broadcastDocAccessUpdated() {
        EventBus.post("evDocAccessUpdated", null);
    }

    /**
     * The product codes that give access to a document.
     */
    public String[] getPreviewFiles(PdfDocument document) {
        if (issueManager == null) {
            // Returns an empty array without records, so callers never get null.
            return new String[0];
        }
        return issueManager.getValues(document);
    }

    /**
     * True when the product is already owned on this installation.
     */
    public boolean containsId(String productId) {
        return issueManager != null && issueManager.hasKey(productId);
    }

    // --------------------
    // purchases
    // --------------------

    /**
     * Registers a store purchase with the server and records the access it grants. Off the main
     * thread the result tells whether the server confirmed it; on the main thread the check runs
     * in the background and true means it was started.
     */
    public boolean processItem(final PurchaseRecord record, final String period, final boolean notify) {
        // On the main thread the server check moves to the executor and true returns at once. On
        // any other thread the call blocks until the server answers.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    confirmItem(record, period, notify);
                }
            });
            return true;
        }
        return confirmItem(record, period, notify);
    }

    private boolean confirmItem(PurchaseRecord record, String period, boolean notify) {
        final AppState state = appState;
        final Bookmark product = record.getProduct();
        final PdfDocument order = record.getOrder();
        // Without a state, records, product or order nothing is sent and false is returned.
        if (state == null || state.getAccount() == null || product == null || order == null || issueManager == null) {
            return false;
        }
        final ProductItem payment = record.payment;
        final String storeSku = payment != null ? payment.getStoreSku() : null;

        final Result<SubscriptionInfo> access = PaymentApi.fetchAccess(product.getProductId(), product.getSubscriptionPeriod(),
                order.getGroupId(), order.getId(), order.getReleaseDateFull(), record.getTransactionId(),
                state.getAccount().getPaymentsBuyV2(), null, storeSku, Double.toString(record.getAmount()), null);
        // The purchase counts only when the answer succeeded and reports pending.
        if (!access.success || access.payload == null || !access.payload.pending) {
            return false;
        }

        final SubscriptionInfo info = access.payload;
        // A product with a subscription period of, say, 30 days gets a timed entry from the
        // server's start date to 30 days later. Others record just the ordered issue.
        if (product.getSubscriptionPeriod() > 0) {
            issueManager.addEntryFull(order.getGroup(), product, info.startDate, plusDays(info.startDate, product.getSubscriptionPeriod()), period,
                    record.getKey(), info.productCode, record.getKey(), record.getTransactionId());
        } else {
            issueManager.addRecord(order, product, period, record.getKey(), info.productCode, record.getKey(), storeSku);
        }
        // Saved before the broadcast, so listeners reading the records see the new entry.
        issueManager.save();
        if (notify) {
            broadcastDocAccessUpdated();
        }
        return true;
    }

    /**
     * Confirms a recorded store purchase that the server has not seen yet.
     */
    public boolean processDownloadItem(Transaction transaction) {
        final AppState state = appState;
        if (state == null || state.getAccount() == null) {
            return false;
        }
        // Sends the stored purchase type, token and price, with a period of 0 and an issue id of
        // -1.
        final Result<SubscriptionInfo> access = PaymentApi.fetchAccess(transaction.getProductCode(), 0,
                transaction.getPurchaseType(), -1, transaction.getDate(), transaction.getTransactionId(),
                state.getAccount().getPaymentsBuyV2(), transaction.getGpToken(), transaction.getOriginalProductId(),
                transaction.getPriceAmount(), transaction.getPriceCurrency());
        if (!access.success || access.payload == null || !access.payload.pending) {
            return false;
        }
        // Marked consumed so startPurchaseFlow skips it next time. Saving is left to the caller.
        transaction.markConsumed();
        return true;
    }

    /**
     * Applies the subscriptions and issues the server granted (coupons, account transfers) in the
     * background.
     */
    public void processPurchaseUpdates(Vector items) {
        // start() hands the items to another thread, so the caller is not blocked.
        new VectorDispatchThread(this, items).start();
    }

    final void processDownloadList(Vector items) {
        final AppState state = appState;
        if (state == null || state.getBundle() == null || issueManager == null) {
            return;
        }
        final Date now = getCurrentDate();
        for (Object item : items) {
            // Each item must be a PdfPlaceEntry, or the cast throws and the remaining items are
            // not applied.
            final PdfPlaceEntry entry = (PdfPlaceEntry) item;
            final ProductGroup group = state.getBundle().getGroupById(entry.pdfPlace);
            if (group == null) {
                continue;
            }
            // An entry without a date starts now.
            final Date date = entry.date != null ? entry.date : now;
            // An issue index of 0 or more grants that issue, a positive days value grants a
            // period, and an entry with neither is ignored.
            if (entry.pdfDocument >= 0) {
                issueManager.setRecordAt(group, entry.pdfDocument, date, entry.productId, entry.orderId, entry.orderId, entry.productId);
            } else if (entry.days > 0) {
                issueManager.addTimedEntry(group, entry.productId, entry.days, date, plusDays(date, entry.days), entry.orderId, entry.productId, null);
            }
        }
        issueManager.save();
        broadcastDocAccessUpdated();
    }

    /**
     * Matches the purchases the store reports as owned with the records.
     */
    public void startPurchaseFlow() {
        if (!AppConfig.isPaylibActive() || issueManager == null) {
            return;
        }
        for (Transaction transaction : issueManager.allItems()) {
            // Each purchase the server confirms is saved at once, so a later failure in the loop
            // does not lose earlier marks.
            if (!transaction.isConsumed() && transaction.getGpToken() != null && processDownloadItem(transaction)) {
                issueManager.save();
            }
        }
    }

    /**
     * Records the trial the server granted for the group of the document. The session must carry
     * the server's confirmation.
     */
    public boolean createProbeAbo(PdfDocument document, Session session, boolean notify) {
        // The session must be dirty, that is, carry the server's confirmation. Otherwise nothing
        // is recorded.
        if (document == null || session == null || !session.dirty || issueManager == null) {
            return false;
        }
        final ProductGroup group = document.getGroup();
        // A group that offers no trial days gives false.
        final int days = group.getProperties().getProbeAboDays();
        if (days <= 0) {
            return false;
        }
        // The trial starts at the session's modified time, or now when that is missing.
        final Date start = session.modified != null ? session.modified : getCurrentDate();
        issueManager.addTimedEntry(group, session.name, days, start, plusDays(start, days), null, session.name, "probe");
        issueManager.save();
        // The flag is kept in preferences, so hasUsedProbeAbo stays true even if the records are
        // lost.
        getAppPreferencesEditor().putBoolean(PREF_PROBE_ABO_USED, true).apply();
        if (notify) {
            broadcastDocAccessUpdated();
        }
        return true;
    }

    public boolean hasUsedProbeAbo() {
        // The preference flag is checked first. The records are scanned for a trial product only
        // when it is missing.
        if (getAppPreferences().getBoolean(PREF_PROBE_ABO_USED, false)) {
            return true;
        }
        if (issueManager != null) {
            for (Transaction transaction : issueManager.allItems()) {
                if (Bookmark.isProbeAbo(transaction.getProductCode())) {
                    return true;
                }
            }
        }
        return false;
    }

    // --------------------
    // auto delete
    // --------------------

    public boolean isAutoDeleteOldIssuesEnabled() {
        // Falls back to autoDeleteOldIssuesDefault while the user has not set the switch.
        return getAppPreferences().getBoolean(PREF_AUTO_DELETE_ENABLED, autoDeleteOldIssuesDefault);
    }

    public void setAutoDeleteOldIssuesEnabled(boolean enabled) {
        getAppPreferencesEditor().putBoolean(PREF_AUTO_DELETE_ENABLED, enabled).apply();
    }

    public int getAutoDeleteOldIssuesDays() {
        // A stored value is returned as it is. The bounds apply only when
        // setAutoDeleteOldIssuesDays writes one.
        return getAppPreferences().getInt(PREF_AUTO_DELETE_DAYS, AUTO_DELETE_DAYS_DEFAULT);
    }

    /**
     * Stores the number of days, kept within 1 to 365, and returns the stored value.
     */
    public int setAutoDeleteOldIssuesDays(int days) {
        // For example, 0 is stored as 1 and 400 as 365.
        final int stored = Math.max(AUTO_DELETE_DAYS_MIN, Math.min(AUTO_DELETE_DAYS_MAX, days));
        getAppPreferencesEditor().putInt(PREF_AUTO_DELETE_DAYS, stored).apply();
        return stored;
    }
}
