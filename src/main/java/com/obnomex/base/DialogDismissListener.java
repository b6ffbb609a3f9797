/*
 * Clears the shared storage-dialog reference in Storage when that same dialog is dismissed; the
 * identity check keeps a newer dialog recorded when an older one closes.
 */
package com.obnomex.base;

import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnDismissListener {
	final ShowDialogRunnable parent;
	
	DialogDismissListener(ShowDialogRunnable _parent){
		parent = _parent;
	}
	
	@Override
	public final void onDismiss( DialogInterface dialog )
    {
        if( dialog == Storage.storageDialog )
        {
            Storage.storageDialog = null;
        }
    }
}
