/*
 * Counts running components through broadcasts limited to this package. Components send start in
 * onStart and stop in onStop, as InappBrowserActivity does, and the single receiver adjusts
 * activeComponentCount. While pendingStart is set, the next start calls App.onResumeSync once. A
 * count at zero or below starts a DelayedStopThread, which after stopDelayMillis resets the app
 * state and sets pendingStart again. init creates and registers the one instance that
 * isAnyComponentActive reads; before init that method returns false.
 */
package com.obnomex.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.obnomex.util.ProcessUtil;

/** Diese Klasse lauscht nach Broadcasts, dass eine Komponente (Activity Service etc.) auf initialisiert wurde und
 * nimmt pauschal an, dass die App im Vordergrund Laeuft. Bei der letzten Component Stop-Message wird nach
 * einem kurzen Timeout der App-Zustand zurueckgesetzt.
 */
public class GlobalAppMonitor  extends BroadcastReceiver {
    private static final String TAG = GlobalAppMonitor.class.getSimpleName();

    private static GlobalAppMonitor instance;
    private static Context appContext;

    /** Timeout fuer Termination in ms, wird erst mal erneut auf aktive Komponente ueberprueft */
    public static int stopDelayMillis = 10000;
    

    public static boolean isAnyComponentActive() {
        if( instance == null ) return false;
        else return instance.activeComponentCount > 0;
    }
    
    public static void init(Context context) {
        // The application context is kept rather than the passed one, so the registration is not
        // tied to an activity; repeated calls change nothing.
        if( appContext == null ) {
            appContext = context.getApplicationContext();
        }
        // Must come after the appContext assignment, because the constructor registers the
        // receiver on appContext.
        if( instance == null ) {
            instance = new GlobalAppMonitor();
        }
    }

    public static boolean isMainProcess(Context context) {
        // True only when the current process name equals the package name, which is the name of
        // the app's default process.
        return ProcessUtil.getCurrentProcessInfo(context).processName.equals(context.getPackageName());
    }

    public static void sendStartBroadcast(final Context context) {
        Intent intent = createIntent(context);
        intent.putExtra("componentStart", true);
        context.sendBroadcast(intent);
    }

    public static void sendStopBroadcast(final Context context) {
        Intent intent = createIntent(context);
        intent.putExtra("componentStop", true);
        context.sendBroadcast(intent);
    }

    /**
     * Starts true so the first component start after creation triggers onResumeSync.
     */
    boolean pendingStart = true;
    /**
     * The count is not clamped and goes negative if stop messages outnumber start messages.
     */
    int activeComponentCount = 0;

    private static String getActionName(Context context) {
        return context.getPackageName() + ".GlobalAppMonitor";
    }

    private static Intent createIntent(Context context) {
        final Intent intent = new Intent(getActionName(context));
        // Setting the package restricts delivery of the broadcast to this app's own receivers.
        intent.setPackage(context.getPackageName());
        return intent;
    }

    protected GlobalAppMonitor() {

        final IntentFilter intentFilterUpdateWidget = new IntentFilter(getActionName(appContext));
        appContext.registerReceiver(this, intentFilterUpdateWidget);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if( intent.getBooleanExtra("componentStart", false) ) {
                activeComponentCount++;
                if( pendingStart && activeComponentCount > 0 ) {
                    pendingStart = false;
                    App.getInstance().onResumeSync();
                }
            } else if( intent.getBooleanExtra("componentStop", false)) {
                activeComponentCount--;
            }
        } catch (Throwable t) {
        } finally {
            Log.i(TAG, "activeCmpCount: "+activeComponentCount);
            // This check runs in finally after every message, not only after stops. Each message
            // that leaves the count at zero or below starts its own delay thread, and every thread
            // rechecks the count when it wakes.
            if( activeComponentCount <= 0 ) {
                Thread thread = new DelayedStopThread(this);
                thread.start();
            }
        }
    }

}
