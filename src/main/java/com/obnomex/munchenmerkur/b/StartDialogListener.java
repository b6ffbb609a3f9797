/*
 * Handles the first rating prompt, a yes/no question, after clearing dialogShowing. Yes moves on
 * to RatingManager's rating dialog. No opens a follow-up yes/no dialog handled by
 * CancelDialogListener and sets dialogShowing again.
 */
package com.obnomex.munchenmerkur.b;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;

import de.wr.epaper.android.R;

final class StartDialogListener implements DialogInterface.OnClickListener {
    final RatingManager manager;

    StartDialogListener(RatingManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        RatingManager.dialogShowing = false;

        switch (which) {
            // YES
            case DialogInterface.BUTTON_POSITIVE:
                if (dialog != null) dialog.dismiss();
                // No preference is written here; whether prompts stop is decided by the rating
                // dialog's own buttons.
                this.manager.showRatingDialog();
                break;

            // NO
            case DialogInterface.BUTTON_NEGATIVE:
                if (dialog != null) dialog.dismiss();
                // Nothing is written to the preferences before the follow-up opens;
                // CancelDialogListener clears spNeedToShow when either of its buttons is pressed.
                if (this.manager.activity != null && this.manager.fragmentManager != null) {

                    final Resources resources = this.manager.activity.getResources();

                    final RatingDialogFragment cancelFragment = RatingDialogFragment.newInstance(this.manager.cancelDialogListener);
                    cancelFragment.setMessage(resources.getString(R.string.ratingDialog3Title));
                    cancelFragment.setPositiveText(resources.getString(R.string.ratingDialogYes));
                    cancelFragment.setNegativeText(resources.getString(R.string.ratingDialogNO));

                    cancelFragment.setNotCancelable(false);

                    cancelFragment.show(this.manager.fragmentManager, "cancelDialog");

                    RatingManager.dialogShowing = true;

                }
                break;

            // NEUTRAL
            case DialogInterface.BUTTON_NEUTRAL:
                // Stops further start prompts; showStartDialog sets only positive and negative
                // texts.
                if (this.manager.prefs != null) {
                    SharedPreferences.Editor editor = this.manager.prefs.edit();
                    editor.putBoolean("spNeedToShow", false);
                    editor.commit();
                }
                break;
        }
    }
}
