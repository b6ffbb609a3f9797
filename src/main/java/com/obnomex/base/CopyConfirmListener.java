/*
 * Dialog click handler that confirms a volume change: it dismisses the dialog, creates a new
 * StorageMoveTask, keeps it in the static Storage.volumeState, and starts it moving from the
 * chooser's active volume to its selected volume.
 */
package com.obnomex.base;

import android.app.Activity;
import android.content.DialogInterface;

final class CopyConfirmListener implements
        DialogInterface.OnClickListener {
    final Storage parent;
    final Activity activity;
    final StorageChooser move;

    CopyConfirmListener(final Storage parent, final Activity activity,
            final StorageChooser move) {
        this.parent = parent;
        this.activity = activity;
        this.move = move;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
        (Storage.volumeState = new StorageMoveTask()).start(this.activity, this.move.activeVolume,
                this.move.selectedVolume);
    }
}
