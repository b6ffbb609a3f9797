/*
 * Asks the current activity, if there is one, to lay out its new hello messages, passing null as
 * the argument.
 */
package com.obnomex.base;

final class LayoutHelloRunnable implements Runnable
{
	LayoutHelloRunnable(App application) {
		this.app = application;
	}

	@Override
	public final void run() {
		if (this.app.getCurrentActivity() != null) {
			this.app.getCurrentActivity().layoutShowNewHelloMessages(null);
		}

	}

	final App app;
}
