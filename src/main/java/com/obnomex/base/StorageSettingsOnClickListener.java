/*
 * Opens the storage chooser dialog on the owning alert's activity when that alert's neutral button
 * is clicked.
 */
package com.obnomex.base;

import android.content.DialogInterface;

final class StorageSettingsOnClickListener implements DialogInterface.OnClickListener {
	final ShowDialogRunnable parent;
	
	StorageSettingsOnClickListener(ShowDialogRunnable _parent){
		this.parent = _parent;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which)
    {
        Storage.getInstance().showStorageDialog( parent.activity );
    }
}
