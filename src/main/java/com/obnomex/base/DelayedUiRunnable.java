/*
 * Waits the given milliseconds on whatever thread runs it, then posts the task to the activity's
 * UI thread; an interrupt or other error during the wait drops the task silently.
 */
package com.obnomex.base;

import com.obnomex.util.gui.ActivityTask;

final class DelayedUiRunnable implements Runnable
{
	final P4PActivity activity;
	final int delayMillis;
	final ActivityTask action;

	DelayedUiRunnable(P4PActivity p4pActivity, int delay, ActivityTask task) {
		this.activity = p4pActivity;
		this.delayMillis = delay;
		this.action = task;
	}

	@Override
	public final void run() {
		try {
			Thread.sleep((long)this.delayMillis);
			this.activity.runOnUiThread(this.action);
		} catch (Throwable t) {
		}

	}
}
