/*
 * Restarts downloads and re-applies the app state in the background, showing progress through
 * PictureCallbacks and reporting to a TaskListener2. onPreExecute and onPostExecute call onRecycle
 * and onReset on the progress object. The result code from doInBackground decides whether the
 * listener hears success, failure or nothing.
 */
package com.obnomex.base;

import android.annotation.SuppressLint;

import com.obnomex.util.gui.PictureCallbacks;

public final class VersionCheckTask extends CompatAsyncTask {
	
	private PictureCallbacks progress;
	private TaskListener2 listener;
	
	public VersionCheckTask( TaskListener2 listener, PictureCallbacks progress ){
		this.listener = listener;
		this.progress = progress;
	}
	
	// result codes: 0 = ready, 1 = failed, 2 = app changed
	@Override
	@SuppressLint("NewApi")
	protected final Object doInBackground( Object... params ){
		int rcode = 1;
		
		App.getInstance().startDownloads(false);
		
		if(AppConfig.flagD){
			//handle persisted app state
			AppStatus astate = App.getInstance().handleRestoredState(true);
			// A null state gives 1, and a state that is neither ready nor changed also leaves 1.
			if(astate != null){
				if(astate.ready){
					rcode = 0;
				}else if(astate.appChanged){
					// The reload runs on the UI thread when an activity exists, and otherwise
					// directly on this background thread.
					if(App.getInstance().getCurrentActivity() != null){
						App.getInstance().getCurrentActivity().runOnUiThread(new UiRunnable(this, astate));
					}else{
						App.getInstance().reloadState();
					}
					
					rcode = 2;
				}
			}else{
				rcode = 1; //invalid app state
			}
		}else{
			// With the flag off, a true result from applyState gives 0 and false gives 1.
			boolean appchanged = App.getInstance().applyState(App.getInstance().getAppState(), App.getInstance().getIssueManager(), App.getInstance().getArchStore(), true, true);
			if(appchanged){
				rcode = 0;
			}else{
				rcode = 1;
			}		
		}
		
		return Integer.valueOf( rcode );
	}
	
	
	@Override
	protected final void onPostExecute( Object result ){
		int rcode = ( (Integer) result ).intValue();
		
		
		if( progress != null ){
			progress.onReset();
		}
		
		// Code 2 skips the listener, since the state reload has already been triggered.
		if(rcode != 2 && listener != null){
			listener.onTaskComplete( rcode == 0 );
		}
	}
	
	@Override
	protected final void onPreExecute(){
		if( progress != null ){
			progress.onRecycle();
		}
	}
	
	
}
