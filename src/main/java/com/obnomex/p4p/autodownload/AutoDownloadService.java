/*
 * Runs download actions that push messages start, inside an Android service. processPush asks the
 * static action source for an action. enqueueAction puts it on the static queue and starts the
 * service with ACTION_RUN_INIT. onStartCommand takes a wake lock and goes to the foreground. Once
 * the network suits the user's setting, it registers for evAppInitDone and refreshes app state.
 * onEvent then starts queued actions and moves them into runningActions. updateDownloadProgress
 * reports their progress under the shared notification id. checkForStop ends the service once the
 * queue, the running set and DownloadManager are all idle.
 */
package com.obnomex.p4p.autodownload;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.base.App;
import com.obnomex.base.AppConfig;
import com.obnomex.base.AppState;
import com.obnomex.paylib.PayLib;
import com.obnomex.pushlib.PushService;
import com.obnomex.resource.Strings;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.NetworkType;
import com.obnomex.util.FLog;
import com.obnomex.util.download.DownloadManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class AutoDownloadService extends Service implements EventListener {
    /**
     * Set by onCreate and cleared by onDestroy and checkForStop; while it is false, onEvent
     * declines every event.
     */
    protected boolean running;
    /**
     * Static, so actions can be queued before any service instance exists; the list object is also
     * the lock for queue access.
     */
    protected static LinkedList<AutoDownloadAction> actionQueue = new LinkedList<>();
    /**
     * Actions that onEvent started and that updateDownloadProgress has not yet seen complete.
     */
    protected Set<AutoDownloadAction> runningActions = new HashSet<>();
    protected NotificationChannel notificationChannel;
    /**
     * Created on the first RUN_INIT start and reused by later starts of the same instance.
     */
    protected PowerManager.WakeLock wakeLock;
    protected int maxParallel = 10;
    /**
     * The periodic ServiceRefreshTask, replaced by scheduleUpdates and cancelled by cancelUpdates.
     */
    ScheduledFuture<?> scheduledTask;

    /**
     * Supplies actions and notification builders; while it is null, isEnabled is false and
     * getChannelId falls back to IMPORTANCE_HIGH.
     */
    private static ActionInfo actionSource = null;

    /** The app's source of the action a push starts; without one no push is taken here. */
    public static void setActionSource(ActionInfo source) {
        actionSource = source;
    }

    /**
     * Queues the action and stores the time inside the queue lock, so processPush's eight-hour
     * check sees when the last action was queued; commit writes synchronously. The service is then
     * started with ACTION_RUN_INIT. From Android O a background start must use
     * startForegroundService, which obliges the service to call startForeground soon after.
     */
    private static void enqueueAction(AutoDownloadAction action) {
        synchronized (actionQueue) {
            actionQueue.offer(action);
            App.getAppPreferencesEditor()
                    .putLong("prefAutoDownloadLastActionTsMillis",
                            App.getCurrentTimeMillis()).commit();
        }
        Intent intent = new Intent(App.getInstance(), AutoDownloadService.class);
        intent.setAction(ACTION_RUN_INIT);
        intent.putExtra(ExtraGcmRequestTime, App.getCurrentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            App.getInstance().startForegroundService(intent);
        } else {
            App.getInstance().startService(intent);
        }
    }

    /**
     * Updates the progress notification of an action; progress values are per mille, negative ones count as done.
     * Returns true once all parts are done.
     */
    final boolean updateDownloadProgress(AutoDownloadAction action, int[] progress) {
        FLog.info("AutoDownloadService",
                "updateDownloadProgres: " + action.getClass().getSimpleName() + " " + Arrays.toString(progress));
        // Each part adds up to 1000, and a negative value counts as a full 1000. With {500, -1,
        // 1000}, done = 2500 and total = 3000, so the start notification shows 2500 of 3000. With
        // {1000, -1}, done = total = 2000 and the action is complete. An empty array gives 0 == 0
        // and counts as complete at once.
        int done = 0;
        int failed = 0;
        for (int i = 0; i < progress.length; i++) {
            if (progress[i] < 0) {
                done += 1000;
                failed++;
            } else {
                done += progress[i];
            }
        }
        int total = progress.length * 1000;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = null;
        if (done == total) {
            // The action leaves the running set before checkForStop, so a last finished action
            // lets the service stop; the completion notice is posted after stopForeground and so
            // stays visible.
            runningActions.remove(action);
            checkForStop();
            NotificationCompat.Builder b = action.getCompleteNotification();
            if (b != null) {
                b.setChannelId(getChannelId());
                b.setProgress(0, 0, false);
                b.setAutoCancel(true);
                notification = b.build();
            }
            if (notification != null) {
                // Same id as the foreground notification, so the progress notice is replaced in
                // place.
                manager.notify(PushService.plainNotificationId, notification);
            }
            return true;
        }
        NotificationCompat.Builder b = action.getStartNotification();
        if (b != null) {
            b.setChannelId(getChannelId());
            // Max is total and current is done, giving a determinate bar.
            b.setProgress(total, done, false);
            notification = b.build();
        }
        if (notification != null) {
            manager.notify(PushService.plainNotificationId, notification);
        }
        return false;
    }

    /**
     * Handles an incoming push; returns true if it was consumed here.
     */
    public static boolean processPush(Map<String, String> data) {
        if (actionSource == null) return false;
        try {
            JSONObject action = PushService.parseAction(data);
            AutoDownloadAction ada = actionSource.getAction();
            if (ada == null) {
                FLog.info("AutoDownloadService", "processPush OK, NO Action");
                // A plain message push without an action is still consumed if enqueueAction
                // recorded an action less than eight hours ago. With no record, the default 0
                // makes the gap large and the push is passed on.
                if (action == null && data.containsKey("message")) {
                    long lastEnqueued = App.getAppPreferences().getLong("prefAutoDownloadLastActionTsMillis", 0);
                    if ((App.getCurrentTimeMillis() - lastEnqueued) < (TimeUnit.HOURS.toMillis(8))) {
                        return true;
                    }
                }
                return false;
            } else {
                // With auto-download switched off nothing is queued, but the push still counts as
                // consumed when the action says it is enabled.
                if (!isEnabled()) {
                    return ada.isEnabled();
                }
                FLog.info("AutoDownloadService", "processPush OK, Action=" + ada.getClass().getSimpleName()
                        + " push consumed=" + ada.isEnabled());
                enqueueAction(ada);
                return ada.isEnabled();
            }
        } catch (Throwable th) {
            // Any failure in parsing or in the action source leaves the push unconsumed.
            FLog.info("AutoDownloadService", "processPush EX", th);
            return false;
        }
    }

    /**
     * Intent extra carrying the time at which enqueueAction started the service.
     */
    public static final String ExtraGcmRequestTime = "com.obnomex.p4p.AutoDownloadService.ReqTimestamp";
    public static final String ACTION_RUN_INIT = "com.obnomex.p4p.AutoDownloadService.RUN_INIT";
    public static final String ACTION_DISABLE = "com.obnomex.p4p.AutoDownloadService.DISABLE";

    /**
     * Needs both an action source and the user's preference, which defaults to off.
     */
    private static boolean isEnabled() {
        return actionSource != null
                && App.getAppPreferences().getBoolean("prefAutoDownloadEnabled", false);
    }

    private static boolean allowsMobileNetwork() {
        return App.getAppPreferences().getBoolean("prefAutoDownloadAllowMobileNetwork", false);
    }

    /**
     * With mobile data allowed, any connection qualifies; otherwise MOBILE is rejected as well as
     * NONE.
     */
    static boolean hasProperNetwork() {
        NetworkType type = NetworkMonitor.getInstance().getNetworkType();
        if (allowsMobileNetwork()) return type != NetworkType.NONE;
        else
            return type != NetworkType.NONE && type != NetworkType.MOBILE;
    }

    /**
     * Runs ServiceRefreshTask on the app's background executor every 30 seconds, the first run
     * after 30 seconds. Cancelling first keeps a single task per service.
     */
    final void scheduleUpdates() {
        cancelUpdates();
        scheduledTask = App.getBackgroundExecutor()
                .scheduleAtFixedRate(new ServiceRefreshTask(this), 30, 30, TimeUnit.SECONDS);
    }

    /**
     * cancel(true) interrupts a run in progress; any failure, such as no task having been
     * scheduled yet, is ignored.
     */
    private void cancelUpdates() {
        try {
            scheduledTask.cancel(true);
        } catch (Throwable ignore) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        FLog.info("AutoDownloadService", "onCreate on " + AppConfig.getDeviceName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        try {
            // Failures, for example when no wake lock was ever created, are logged and destruction
            // continues.
            wakeLock.release();
            FLog.info("AutoDownloadService",
                    "releaseWakeLock OK: " + !wakeLock.isHeld());
        } catch (Throwable th) {
            FLog.info("AutoDownloadService", "releaseWakeLock EX", th);
        }
        cancelUpdates();
        FLog.info("AutoDownloadService", "onDestroy");
    }

    /**
     * Synchronized on the service so that calls from onEvent and updateDownloadProgress decide one
     * at a time; each size is read under its own lock. An exception is logged and reported as true
     * without calling stopSelf.
     */
    final synchronized boolean checkForStop() {
        try {
            int innerActionQueueSize;
            synchronized (actionQueue) {
                innerActionQueueSize = actionQueue.size();
            }
            int innerRunningActionQueueSize;
            synchronized (runningActions) {
                innerRunningActionQueueSize = runningActions.size();
            }
            boolean zipdlmgr = DownloadManager.isIdle();
            if (zipdlmgr
                    && innerActionQueueSize == 0 && innerRunningActionQueueSize == 0) {
                FLog.info(
                        "AutoDownloadService",
                        "runCheckForStopConditions -> ZipDlManager.isIdle()"
                                + " && mActionQueue.isEmpty() && mCurrRunningActions.isEmpty()"
                                + " -> stopSelf()");

                // Cleared first so that events arriving during shutdown are declined.
                running = false;
                stopForeground(true);
                stopSelf();
                return true;
            }
            FLog.info(
                    "AutoDownloadService",
                    "runCheckForStopConditions -> ZipDlManager.isIdle(" + zipdlmgr
                            + ")"
                            + " && mActionQueue.isEmpty(" + innerActionQueueSize
                            + ")" + " && mCurrRunningActions.isEmpty("
                            + innerRunningActionQueueSize
                            + ") == false, NOT STOPPING..");

            return false;
        } catch (Throwable th) {
            FLog.info("AutoDownloadService", "checkForStopOnEvent EX", th);
            return true;
        }
    }

    /**
     * Below Android O there are no channels and the id is ignored, so the platform's default id is
     * returned.
     */
    final String getChannelId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationChannel != null) return notificationChannel.getId();
            String name = App.getInstance().getString(Strings.channelName);
            String desc = App.getInstance().getString(Strings.channelDescription);
            // The action source gives the channel importance; on API 26 and later the
            // channel is created only once per service instance.
            int importance = actionSource != null ? actionSource.getChannelImportance()
                    : NotificationManager.IMPORTANCE_HIGH;
            notificationChannel = new NotificationChannel("auto_download_channel_01", name, importance);
            notificationChannel.setDescription(desc);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
            return notificationChannel.getId();
        }
        return "miscellaneous";
    }

    /**
     * The action source's error notification with any progress bar cleared, or null when the
     * source gives no builder.
     */
    protected final Notification buildNotification() {
        NotificationCompat.Builder b = actionSource.getErrorNotification();
        if (b != null) {
            b.setChannelId(getChannelId());
            b.setProgress(0, 0, false);
            return b.build();
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final boolean onEvent(String eventID, Object data) {
        if (!running) {
            return false;
        }

        FLog.info("AutoDownloadService", "uiEvent( " + eventID + " )");

        // After app init, tries to start each queued action with the fresh state. Actions that
        // accept move to runningActions; the others wait for the next evAppInitDone. Returns false
        // once the queue is empty, otherwise the running flag.
        if (eventID.equals("evAppInitDone") && data != null) {
            AppState appState = (AppState) data;
            synchronized (actionQueue) {
                for (Iterator<AutoDownloadAction> iter = actionQueue
                        .iterator(); iter
                             .hasNext(); ) {
                    AutoDownloadAction action = iter.next();
                    if (action.start(this, appState)) {
                        iter.remove();
                        runningActions.add(action);
                    }
                }
                if (actionQueue.isEmpty()) return false;
            }
        } else if (eventID.equals("evZipDirReady") || eventID.equals("evZipDirDlError")) {
            // A finished or failed zip download may leave DownloadManager idle, so the stop
            // conditions are checked again.
            checkForStop();
        }
        return running;
    }

    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A sticky restart after the process is killed delivers a null intent; with nothing to
        // resume, the service is not kept sticky.
        if (intent == null || intent.getAction() == null) {
            FLog.info("AutoDownloadService", "onStartCommand(null): START_NOT_STICKY");
            return START_NOT_STICKY;
        }
        if ((isEnabled()) && intent.getAction().equals(ACTION_RUN_INIT)) {
            try {
                // Not reference counted, so repeated RUN_INIT starts do not stack holds and the
                // single release in onDestroy frees it; the 30-minute timeout bounds it otherwise.
                if (wakeLock == null)
                    wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AutoDownloadService");
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire(TimeUnit.MINUTES.toMillis(30));
                FLog.info("AutoDownloadService", "requestWakeLock OK: " + wakeLock.isHeld());
            } catch (Throwable th) {
                FLog.info("AutoDownloadService", "requestWakeLock EX", th);
            }
            int actionQueueSize;
            synchronized (actionQueue) {
                actionQueueSize = actionQueue.size();
            }
            // With nothing queued there is nothing to run, so the service is not kept sticky.
            if (actionQueueSize == 0) {
                FLog.info("AutoDownloadService", "onStartCommand(actionQueue.isEmpty): START_NOT_STICKY");
                return START_NOT_STICKY;
            }
            // A missing PayLib instance is taken to mean the app is not initialised, so
            // initialisation runs here; failures are logged and the start continues.
            if (PayLib.getInstance() == null) {
                try {
                    App.getInstance().initializeApp();
                } catch (Throwable th) {
                    FLog.info("AutoDownloadService", "onStartCommand: mainActivityOnCreate EX", th);
                }
            }
            Notification notification = null;
            NotificationCompat.Builder b = actionSource.getNotification();
            if (b != null) {
                b.setChannelId(getChannelId());
                // Indeterminate until an action reports through updateDownloadProgress.
                b.setProgress(1000, 0, true);
                notification = b.build();
            }

            // Uses the id that updateDownloadProgress later updates.
            if (notification != null)
                startForeground(PushService.plainNotificationId, notification);

            // Without a suitable network, the wait moves to AwaitNetworkTask on a background
            // thread. Both paths then do the same registration, state refresh and scheduling.
            if (hasProperNetwork()) {
                EventBus.register("evAppInitDone", this);
                App.getInstance().refreshState(true);
                scheduleUpdates();
                FLog.info("AutoDownloadService", "onStartCommand: hasProperNetwork and attempted to initApp");
            } else
                App.getInstance().getBackgroundExecutor().execute(new AwaitNetworkTask(this));
            FLog.info("AutoDownloadService", "onStartCommand( " + actionQueueSize + " actions in queue ): START_STICKY");
            return START_STICKY;
        } else if (intent.getAction().equals(ACTION_DISABLE)) {
            // Stops whatever is queued; queued actions stay in the static queue.
            stopForeground(true);
            cancelUpdates();
            stopSelf();
            FLog.info("AutoDownloadService", "onStartCommand( ACTION_DISABLE ): START_NOT_STICKY");
            return START_NOT_STICKY;
        }
        FLog.info("AutoDownloadService", "onStartCommand( enabled: " + isEnabled() + " Action: " + intent.getAction()
                + " ): START_NOT_STICKY");
        return START_NOT_STICKY;
    }
}
