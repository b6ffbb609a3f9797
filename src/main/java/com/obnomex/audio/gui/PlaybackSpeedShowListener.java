/*
 * Runs when the bottom sheet form of the speed dialog appears: looks up the sheet container inside
 * the BottomSheetDialog, stores its BottomSheetBehavior on the owner and opens it fully expanded.
 */
package com.obnomex.audio.gui;

import android.content.DialogInterface;
import android.widget.FrameLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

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
        final BottomSheetDialog dlg = (BottomSheetDialog)pDialog;

        final FrameLayout bottomSheet = (FrameLayout)dlg.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        // Expanded with the collapsed state skipped, so the sheet opens at full height; hiding is
        // left at the behavior's setting.
        owner.sheetBehavior = BottomSheetBehavior.from(bottomSheet);
        owner.sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        owner.sheetBehavior.setSkipCollapsed(true);
    }
}
