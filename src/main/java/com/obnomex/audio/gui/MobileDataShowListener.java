/*
 * Runs when the bottom sheet form of the mobile data dialog appears: finds the sheet container
 * inside the BottomSheetDialog, stores its BottomSheetBehavior on the owning fragment and pins the
 * sheet fully expanded.
 */
package com.obnomex.audio.gui;

import android.content.DialogInterface;
import android.widget.FrameLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

final class MobileDataShowListener implements DialogInterface.OnShowListener
{
    final MobileDataDialogFragment owner;

    MobileDataShowListener(MobileDataDialogFragment pOwner)
    {
        this.owner = pOwner;
    }


    @Override
    public final void onShow(final DialogInterface pDialog)
    {
        final BottomSheetDialog dlg = (BottomSheetDialog)pDialog;

        // The material library's id for the sheet container inside BottomSheetDialog.
        final FrameLayout bottomSheet = (FrameLayout)dlg.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        owner.bottomSheet = BottomSheetBehavior.from(bottomSheet);
        owner.bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        // Skipping the collapsed state and turning off hiding keep the sheet at full height;
        // dragging it down does not hide it.
        owner.bottomSheet.setSkipCollapsed(true);
        owner.bottomSheet.setHideable(false);
    }
}
