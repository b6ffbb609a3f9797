/*
 * Handles the three buttons of the rating dialog: Rate opens the app's store page, Remind Me
 * schedules another prompt, and No Thanks stops future prompts. Every click first stores
 * spNeedToRemind as false and clears the shared dialogShowing flag. Only the neutral button sets
 * the reminder again, resetting its accumulated time to zero, so RatingManager waits a full remind
 * delay before asking again.
 */
package com.obnomex.munchenmerkur.b;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

final class RatingDialogListener implements DialogInterface.OnClickListener {
    final RatingManager manager;

    RatingDialogListener(RatingManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (this.manager.prefs != null) {
            SharedPreferences.Editor editor = this.manager.prefs.edit();
            editor.putBoolean("spNeedToRemind", false);
            editor.commit();
        }

        RatingManager.dialogShowing = false;

        switch (which) {
            // Rate
            case DialogInterface.BUTTON_POSITIVE:
                if (dialog != null) dialog.dismiss();
                try {
                    // Tries the market scheme first and falls back to the web store page when no
                    // activity handles it; any other failure, including one in the fallback, is
                    // ignored.
                    final Uri uri = Uri.parse("market://details?id=" + this.manager.activity.getPackageName());
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // These flags open the store in its own document task and keep it out of the
                    // history once the user leaves it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    try {
                        this.manager.activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        this.manager.activity.startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + this.manager.activity.getPackageName())));
                    }
                } catch (Exception ignored) { }

                // Written after the launch attempt, so the prompt is switched off even when the
                // store could not be opened.
                if (this.manager.prefs != null) {
                    SharedPreferences.Editor editor = this.manager.prefs.edit();
                    editor.putBoolean("spNeedToShow", false);
                    editor.commit();
                }
                break;

            // Remind Me
            case DialogInterface.BUTTON_NEUTRAL:
                if (this.manager.prefs != null) {
                    SharedPreferences.Editor editor = this.manager.prefs.edit();
                    editor.putBoolean("spNeedToRemind", true);
                    editor.putLong("spTimeToRemind", 0);
                    editor.commit();
                }
                if (dialog != null) dialog.dismiss();
                break;

            // No Thanks
            case DialogInterface.BUTTON_NEGATIVE:
                if (dialog != null) dialog.dismiss();
                if (this.manager.prefs != null) {
                    SharedPreferences.Editor editor = this.manager.prefs.edit();
                    editor.putBoolean("spNeedToShow", false);
                    editor.commit();
                }
                break;
        }
    }
}
