/*
 * Runs App.reloadState on whatever thread executes it; VersionCheckTask posts it to the current
 * activity's UI thread.
 */
package com.obnomex.base;

final class UiRunnable implements Runnable {
	final VersionCheckTask task;
	final AppStatus state;
	
	UiRunnable(VersionCheckTask task, AppStatus astate){
		this.task = task;
		this.state = astate;
	}
	
	@Override
	public final void run(){
		App.getInstance().reloadState();
	}
}
