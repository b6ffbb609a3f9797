/*
 * Filter dialog that reads its starting filter from the arguments and edits a copy through a
 * builder. On dismiss, it posts the result to an event key also taken from the arguments.
 */
package com.obnomex.p4p.tmgs;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.obnomex.events.EventBus;
import com.obnomex.resource.PrimaryIds;
import com.obnomex.uilib.PositionedDialogFragment;

public class TmgsFilterDialog extends PositionedDialogFragment {
    protected TMGSFilterBuilder filterState;

    protected TMGSFilter        filter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs a non-null arguments bundle holding "FILTER_OBJ"; onDismiss relies on the same
        // bundle.
        Bundle args = getArguments();
        filter = args.getParcelable("FILTER_OBJ");
        filterState = new TMGSFilterBuilder(filter);
    }

    @Override
    public final boolean isDismissable() {
        // The dialog can be dismissed only where the tablet resource flag is true.
        return getResources().getBoolean(PrimaryIds.isTablet);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Listeners receive null when nothing changed, and the edited filter only when the builder
        // reports changes.
        TMGSFilter result = null;
        if (filterState.hasChanges()) {
            result = filterState.getFilter();
        }
        String evKey = getArguments().getString("FILTER_POPUP_CLOSE_EVENT");
        EventBus.post(evKey, result);
    }
}
