/*
 * Dismisses the storage chooser and re-runs the storage readiness check, which posts unmount
 * events for volumes that are not mounted.
 */
package com.obnomex.base;

import android.content.DialogInterface;

final class RefreshStorageOnClickListener implements DialogInterface.OnClickListener  {
	
	final Storage manager;
	
	RefreshStorageOnClickListener(Storage manager){
		this.manager = manager;
	}
	
	@Override
	public final void onClick( DialogInterface dialog, int which )
	{
		dialog.dismiss();
		
		manager.isStorageReady();
	}
}
