/*
 * Base for rating logic driven by the app's resume and pause. On resume it stores the activity,
 * opens a shared preferences file, loads three millisecond thresholds, and resets the stored flags
 * when the app's version code has grown. It then starts a background thread with ratingRunnable
 * unless the flags say nothing is pending. On pause it interrupts that thread. isResumed and
 * instance are static, so every instance shares them.
 */
package com.obnomex.uilib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obnomex.base.AppConfig;

public abstract class RatingManager {

    /**
     * getInstance returns whatever is stored here, null until something assigns it.
     */
    protected static RatingManager instance;
    public static final String TAG = RatingManager.class.getSimpleName();

    /* keys: */

    public static String KEY_DISABLE = "P4PRatingDisable";
    public static String KEY_SHOW = "P4PRatingShow";
    public static String KEY_REMIND = "P4PRatingRemind";
    public static String KEY_SKIP = "P4PRatingSkip";

    public static RatingManager getInstance() {
        return instance;
    }

    protected Activity activity;

    protected static boolean isPaused = false;
    protected static boolean isResumed = false;

    private Runnable ratingRunnable;

    private Thread ratingThread;

    /**
     * Interrupts and drops any previous thread first, so the manager only ever holds the newest
     * one.
     */
    private void startRatingThread2() {
        Log.d(TAG, "startRatingThread()");

        stopRatingThread2();

        try {
            ratingThread = new Thread(ratingRunnable);
            ratingThread.start();
        } catch (Exception e) {
            Log.d(TAG, "startRatingThread(), ex:\n" + e);
        }
    }

    private void stopRatingThread2() {
        Log.d(TAG, "stopRatingThread()");

        if (ratingThread == null)
            return;

        try {
            // Interrupting only signals; the thread ends once its runnable notices the interrupt
            // or returns.
            ratingThread.interrupt();
            ratingThread = null;
        } catch (Exception e) {
            Log.d(TAG, "stopRatingThread(), ex:\n" + e);
        }
    }

    private long resumeTime;

    private SharedPreferences prefs;

    private int showThreshold;
    private int remindThreshold;
    private int skipThreshold;

    private void restoreManagerState() {
        Log.d(TAG, "restoreManagerState()");

        if (prefs == null)
            return;

        // Values are milliseconds; a key never written gives 600000 ms, that is ten minutes.
        showThreshold = prefs.getInt("spSowTime", 600000);
        remindThreshold = prefs.getInt("spRemindTime", 600000);
        skipThreshold = prefs.getInt("spSkipTime", 600000);

        Log.d(TAG, "SHOW_THRESHOLD = " + String.valueOf(showThreshold) + " [ms]");
        Log.d(TAG, "REMIND_THRESHOLD = " + String.valueOf(remindThreshold) + " [ms]");
        Log.d(TAG, "SKIP_THRESHOLD = " + String.valueOf(skipThreshold) + " [ms]");
    }

    private void checkAppUpdate() {
        Log.d(TAG, "checkAppUpdate()");

        if (prefs == null)
            return;

        // Example: stored 12 and current 13 store 13 and reset; equal values do nothing. With no
        // stored value, -1 makes any version code of 0 or more count as newer.
        int previousAppVersion = prefs.getInt("spAppVersion", -1);
        int currentAppVersion = AppConfig.getVersionCode(activity);

        Log.d(TAG, "previousAppVersion = " + String.valueOf(previousAppVersion));
        Log.d(TAG, "currentAppVersion = " + String.valueOf(currentAppVersion));

        if (previousAppVersion < currentAppVersion) {
            prefs.edit().putInt("spAppVersion", currentAppVersion).commit();

            resetManagerState();
        }
    }

    private void resetManagerState() {
        Log.d(TAG, "resetManagerState()");

        if (prefs == null)
            return;

        // All five values go through one editor and one commit, so they are saved together.
        SharedPreferences.Editor editor = prefs.edit();

        // after app version change:

        editor.putBoolean("spRatingDisabled", false); // enable disabled
        // rating again
        editor.putLong("spTimeRunningStart", 0L); // reset start running time

        editor.putBoolean("spNeedToShow", true);
        editor.putBoolean("spNeedToRemindAfterSkip", false);
        editor.putBoolean("spNeedToRemind", false);

        editor.commit();
    }

    public final void onApplicationResume2(Activity activity) {
        Log.d(TAG, "onApplicationResume()");

        isResumed = true;
        resumeTime = System.currentTimeMillis();
        this.activity = activity;
        // MODE_MULTI_PROCESS makes this call reload the file when another process has changed it.
        prefs = activity.getSharedPreferences("spPopRatingManager", Context.MODE_MULTI_PROCESS);
        // prefs must be set before these two calls, which return early while it is null.
        restoreManagerState();
        checkAppUpdate(); // including resetManagerState() when application version changed

        // The defaults let a fresh file start the thread. For example, spNeedToShow false with
        // both remind flags false means nothing is pending, and no thread starts.
        if (prefs.getBoolean("spRatingActive", true) == false
                ||
                prefs.getBoolean("spRatingDisabled", false) == true ||
                (prefs.getBoolean("spNeedToShow", true) == false &&
                        prefs.getBoolean("spNeedToRemind", false) == false &&
                        prefs.getBoolean("spNeedToRemindAfterSkip", false) == false
                )
                )
            return;

        startRatingThread2();
    }

    public final void onApplicationPause2() {
        Log.d(TAG, "onApplicationPause()");

        stopRatingThread2();

        isResumed = false;
    }

}
