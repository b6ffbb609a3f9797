/*
 * Handles the follow-up dialog shown after the start prompt is declined. Any button clears
 * dialogShowing and stores spNeedToShow as false, so the start prompt is not offered again. The
 * positive button then asks the activity to send a feedback mail and ignores any exception; the
 * negative button only dismisses the dialog.
 */
package com.obnomex.munchenmerkur.b;

import android.content.DialogInterface;
import android.content.SharedPreferences;

final class CancelDialogListener implements DialogInterface.OnClickListener {
    final RatingManager manager;

    CancelDialogListener(RatingManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        RatingManager.dialogShowing = false;
        if (this.manager.prefs != null) {
            SharedPreferences.Editor editor = this.manager.prefs.edit();
            editor.putBoolean("spNeedToShow", false);
            editor.commit();
        }

        switch (which) {
            // YES
            case DialogInterface.BUTTON_POSITIVE:
                if (dialog != null) dialog.dismiss();
                if (this.manager.activity != null) {
                    try {
                        this.manager.activity.sendFeedbackMail();
                    } catch (Exception ignored) { }
                }
                break;

            // NO
            case DialogInterface.BUTTON_NEGATIVE:
                if (dialog != null) dialog.dismiss();
                break;
        }
    }
}
