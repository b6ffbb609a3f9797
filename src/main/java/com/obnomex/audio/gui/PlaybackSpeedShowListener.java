package com.obnomex.audio.gui;

import android.content.DialogInterface;
import android.widget.FrameLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.g_2;

/**
 * Opens the speed sheet fully expanded as soon as it is shown.
 */
final class PlaybackSpeedShowListener implements DialogInterface.OnShowListener
{
    final PlaybackSpeedDialogFragment owner;

    PlaybackSpeedShowListener(PlaybackSpeedDialogFragment pOwner)
    {
        this.owner = pOwner;
    }


    @Override
    public final void onShow(final DialogInterface pDialog)
    {
        final com.google.android.material.bottomsheet.f dlg = (com.google.android.material.bottomsheet.f)pDialog;

        final FrameLayout bottomSheet = (FrameLayout)dlg.findViewById(g_2.b);
        // The behavior is only available from the sheet view once the dialog is showing.
        owner.sheetBehavior = BottomSheetBehavior.a(bottomSheet);
        owner.sheetBehavior.b(BottomSheetBehavior.STATE_EXPANDED);
        owner.sheetBehavior.b(true);
    }
}
