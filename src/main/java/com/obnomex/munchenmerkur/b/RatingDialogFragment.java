/*
 * Builds an AlertDialog from texts set on the fragment before it is shown; each button, the
 * message and the title appear only when their text is non-null. One click listener, passed to
 * newInstance, receives all three buttons and tells them apart by the which argument.
 * Cancelability is applied to the dialog in onStart.
 */
package com.obnomex.munchenmerkur.b;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class RatingDialogFragment extends DialogFragment {
    public final static String TAG = RatingDialogFragment.class.getSimpleName();

    private boolean cancelable = true;

    private DialogInterface.OnClickListener listener;

    private String title = null;
    private String message = null;
    private String positiveText = null;
    private String neutralText = null;
    private String negativeText = null;

    public RatingDialogFragment() {
        super();
    }

    /**
     * Use this rather than the constructor so the listener is set; every button added in
     * onCreateDialog is wired to it.
     */
    public static RatingDialogFragment newInstance(DialogInterface.OnClickListener listener) {
        final RatingDialogFragment instance = new RatingDialogFragment();
        instance.listener = listener;
        return instance;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    @Override
    public final Dialog onCreateDialog(Bundle state) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        if (this.positiveText != null) {
            builder.setPositiveButton(this.positiveText, this.listener);
        }
        if (this.negativeText != null) {
            builder.setNegativeButton(this.negativeText, this.listener);
        }
        if (this.neutralText != null) {
            builder.setNeutralButton(this.neutralText, this.listener);
        }

        if (this.message != null) {
            builder.setMessage(this.message);
        }
        if (this.title != null) {
            builder.setTitle(this.title);
        }
        return builder.create();
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    public final void setPositiveText(String positiveText) {
        this.positiveText = positiveText;
    }

    public final void setNeutralText(String neutralText) {
        this.neutralText = neutralText;
    }

    public final void setNegativeText(String negativeText) {
        this.negativeText = negativeText;
    }

    /**
     * Applied to the dialog the fragment already holds, after it is built; it stays true unless
     * setNotCancelable has run.
     */
    @Override
    public final void onStart() {
        super.onStart();
        final Dialog d = this.getDialog();
        d.setCancelable(this.cancelable);
    }

    /**
     * Makes this dialog not cancelable; the argument is ignored.
     */
    public final void setNotCancelable(boolean cancelable) {
        this.cancelable = false;
    }
}
