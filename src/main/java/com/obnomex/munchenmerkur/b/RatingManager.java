/*
 * Single enum instance that decides when to ask for a rating, keeping its counters in the
 * spPopRatingManager preferences. start records a start time and shows the start prompt when
 * enough usage has built up, or otherwise a reminder when one is due. accumulateUsageTime adds the
 * time elapsed since start to whichever counters are still active, so start must run first. The
 * listener classes read prefs, activity and fragmentManager directly and clear or set the static
 * dialogShowing flag, which stops start from opening a second prompt.
 */
package com.obnomex.munchenmerkur.b;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;

import androidx.fragment.app.FragmentManager;

import com.obnomex.munchenmerkur.MainActivity;
import com.obnomex.base.P4PActivity;

import de.wr.epaper.android.R;

public enum RatingManager {
    INSTANCE;

    public static final String TAG = RatingManager.class.getSimpleName();

    /**
     * Milliseconds of stored usage: 10 * 60 * 1000 = 600000, which is ten minutes; setDelayMinutes
     * replaces both values.
     */
    private static int startDelay = 10 * 60 * 1000;
    private static int remindDelay = 10 * 60 * 1000;


    /**
     * Set when a prompt is shown; cleared by every button handler and by accumulateUsageTime.
     */
    static boolean dialogShowing = false;

    SharedPreferences prefs;
    MainActivity activity;
    FragmentManager fragmentManager;

    private long startTime;
    private long currentTime;

    private final DialogInterface.OnClickListener startDialogListener = new StartDialogListener(this);
    private final DialogInterface.OnClickListener ratingDialogListener = new RatingDialogListener(this);
    final DialogInterface.OnClickListener cancelDialogListener = new CancelDialogListener(this);

    public final void start(MainActivity activity) {
        startTime = System.currentTimeMillis();
        this.activity = activity;
        this.fragmentManager = activity.getSupportFragmentManager();
        this.prefs = activity.getSharedPreferences("spPopRatingManager", 0);

        boolean needToShow = this.prefs.getBoolean("spNeedToShow", true);
        long timeFromStart = this.prefs.getLong("spTimeFromStart", 0);

        // The start prompt takes priority, and the reminder is checked only when the start prompt
        // is not due. The test is strictly greater, so with the default 600000 exactly ten stored
        // minutes is not enough.
        if (!dialogShowing && needToShow && timeFromStart > startDelay) {
            showStartDialog();
        } else {
            boolean needToRemind = this.prefs.getBoolean("spNeedToRemind", false);
            long timeToRemind = this.prefs.getLong("spTimeToRemind", 0);
            if (!dialogShowing && needToRemind && timeToRemind > remindDelay) {
                showRatingDialog();
            }
        }
    }

    /**
     * Adds the time since {@link #start(MainActivity)} to the stored usage counters.
     */
    public final void accumulateUsageTime(P4PActivity a) {
        // Cleared unconditionally so that a later start can prompt again.
        if (dialogShowing) dialogShowing = false;
        currentTime = System.currentTimeMillis();
        // Elapsed time of this session; for example, a start at 1000 and a current time of 61000
        // add 60000 ms to each active counter.
        long dt = currentTime - this.startTime;
        this.prefs = a.getSharedPreferences("spPopRatingManager", 0);
        // A counter grows only while its flag is on; spNeedToShow defaults to true and
        // spNeedToRemind to false.
        if (this.prefs.getBoolean("spNeedToShow", true)) {
            long timeFromStart = prefs.getLong("spTimeFromStart", 0) + dt;
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.putLong("spTimeFromStart", timeFromStart);
            editor.commit();
        }
        if (this.prefs.getBoolean("spNeedToRemind", false)) {
            long timeToRemind = this.prefs.getLong("spTimeToRemind", 0) + dt;
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.putLong("spTimeToRemind", timeToRemind);
            editor.commit();
        }
    }

    private void showStartDialog() {
        if (this.activity != null && this.fragmentManager != null) {
            final Resources resources = this.activity.getResources();

            final RatingDialogFragment dialog = RatingDialogFragment.newInstance(this.startDialogListener);
            dialog.setMessage(resources.getString(R.string.ratingDialog1Title));
            dialog.setPositiveText(resources.getString(R.string.ratingDialogYes));
            dialog.setNegativeText(resources.getString(R.string.ratingDialogNO));

            // Back and outside taps cannot close the dialog, so it closes through a button whose
            // handler clears dialogShowing.
            dialog.setNotCancelable(false);

            dialog.show(this.fragmentManager, "startDialog");

            dialogShowing = true;
        }
    }

    /**
     * Package-visible so StartDialogListener can show it right after Yes; does nothing until start
     * has set the activity and the fragment manager.
     */
    final void showRatingDialog() {
        if (this.activity != null && this.fragmentManager != null) {
            final Resources resources = this.activity.getResources();

            final RatingDialogFragment dialog = RatingDialogFragment.newInstance(this.ratingDialogListener);

            dialog.setTitle(resources.getString(R.string.ratingDialog2Title));
            dialog.setMessage(resources.getString(R.string.ratingDialog2Msg));
            dialog.setPositiveText(resources.getString(R.string.ratingDialogRateBtnLabel));
            dialog.setNeutralText(resources.getString(R.string.ratingDialogRemindBtnLabel));
            dialog.setNegativeText(resources.getString(R.string.ratingDialogNoBtnLabel));

            dialog.setNotCancelable(false);

            dialog.show(this.fragmentManager, "ratingDialog");

            dialogShowing = true;
        }
    }

    /**
     * Sets both the start and the remind delay, given in minutes.
     */
    public static void setDelayMinutes(String minutes) {
        if (minutes == null) {
            return;
        }
        // Non-numeric text throws NumberFormatException, while null keeps the current delays; for
        // example, "2" gives 2 * 60 * 1000 = 120000 ms for both delays.
        int n = Integer.parseInt(minutes);
        startDelay = remindDelay = n * 60 * 1000;
    }
}
