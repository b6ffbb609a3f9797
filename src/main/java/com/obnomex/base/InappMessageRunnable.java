/*
 * Runnable that calls layoutShowNewInappMessages with null on the app's current activity, and does
 * nothing when there is none.
 */
package com.obnomex.base;

/** Anzeigen von Messages
 */
final class InappMessageRunnable implements Runnable {
	final App app;
	
	InappMessageRunnable(App app) {
		super();
		this.app = app;
	}

	@Override
    public final void run() {
        if( this.app.getCurrentActivity() != null ) {
            this.app.getCurrentActivity().layoutShowNewInappMessages(null);
        }
    }
}
