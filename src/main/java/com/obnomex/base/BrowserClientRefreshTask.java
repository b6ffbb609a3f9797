/*
 * Runnable that asks the activity's web client for hasHistory, and skips the call when no client
 * is set.
 */
package com.obnomex.base;

final class BrowserClientRefreshTask implements Runnable {
	
	final InappBrowserActivity activity;

	BrowserClientRefreshTask(InappBrowserActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
    public final void run() {
        if( this.activity.webClient != null ) {
            this.activity.webClient.hasHistory();
        }
    }
}
