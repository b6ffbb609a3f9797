/*
 * Waits GlobalAppMonitor.stopDelayMillis, then rechecks the monitor's count. If no component is
 * still active, it marks a start as pending and resets the app state; a component that starts
 * during the wait prevents the reset.
 */
package com.obnomex.base;

final class DelayedStopThread extends Thread {
	
	final GlobalAppMonitor monitor;
	
	DelayedStopThread(GlobalAppMonitor monitor) {
		super();
		this.monitor = monitor;
	}

	@Override
    public final void run() {
        try {
            Thread.sleep(GlobalAppMonitor.stopDelayMillis);
        } catch (Throwable t) { }

        try {
            if( this.monitor.activeComponentCount <= 0 ) {
            	this.monitor.pendingStart = true;
                App.getInstance().resetAppState();
            }
        } catch (Throwable t) { }
    }
}
