/*
 * Shows a non-cancelable storage alert, with the current one tracked in Storage.storageDialog. Its
 * positive button finishes the activity, an optional neutral button opens the storage chooser, and
 * dismissal clears the shared reference.
 */
package com.obnomex.base;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

final class ShowDialogRunnable implements Runnable {
	final Activity activity;
    final String message;
    final String confirmTxt;
    final String optionalTxt;
	
	
	ShowDialogRunnable(Activity activity, String message,
			String confirmTxt, String optionalTxt) {
		super();
		this.activity = activity;
		this.message = message;
		this.confirmTxt = confirmTxt;
		this.optionalTxt = optionalTxt;
	}


	@Override
	public final void run()
    {
        boolean shown;
        try{
            // If the tracked dialog is already showing for this activity, nothing is done; one
            // showing for another activity is dismissed first. Any exception from this check is
            // ignored and a new dialog is built.
            shown = Storage.storageDialog != null && Storage.storageDialog.isShowing();
            if(shown){
                if(Storage.storageDialog.getContext().equals(this.activity)){
                    return;
                }else{
                    Storage.storageDialog.dismiss();
                }
            }
        }catch(Throwable e){}
        AlertDialog.Builder build = new AlertDialog.Builder( this.activity );
        build.setCancelable( false );
        build.setMessage(message);

        build.setPositiveButton( confirmTxt, new FinishOnClickListener(this));
        // The neutral button appears only with a label, a P4PActivity and the main process.
        if( this.optionalTxt != null
                && this.activity instanceof P4PActivity
                && GlobalAppMonitor.isMainProcess( this.activity ) )
        {
            build.setNeutralButton( optionalTxt, new StorageSettingsOnClickListener(this));
        }

        build.setOnDismissListener( new DialogDismissListener(this));
        AlertDialog dialog = build.create();
        dialog.setCanceledOnTouchOutside( false );
        dialog.show();
        Storage.storageDialog = dialog;
    }
}
