package com.obnomex.util;

import com.obnomex.base.App;
import com.obnomex.base.Response;

/**
 * Helper thread for polling.
 */
final class PollingThread extends Thread {

	/**
	 * Guarded by this object's monitor: read in computeDelay and replaced through setCallback.
	 */
	private DelayPolicy callback;
	private String url;
	/**
	 * When set, each poll is an authenticated HEAD request (as the fetches of the account data);
	 * otherwise a plain one. A poll that reaches the server ends the blocking.
	 */
	private boolean cached = false;

	public PollingThread(String url, boolean cached, DelayPolicy callback) {
		super();

		this.url = url;
		this.cached = cached;
		this.callback = callback;
	}

	/**
	 * A null callback yields -1, which ends the polling loop. statusCode is accepted but not used.
	 */
	private synchronized int computeDelay(boolean contentChanged, int statusCode) {
		if (callback == null) {
			return -1;
		}

		return callback.nextDelay(contentChanged);
	}

	// set the callback
	final synchronized void setCallback(DelayPolicy callback) {
		this.callback = callback;
	}

	@Override
	public final void run() {
		boolean canPostpone = true;
		while (canPostpone) {
			try {
				// fetch target
				Response response;
				if (cached) {
					response = App.getInstance().getLazyManager().headAuthenticated(this.url)
							.execute();
				} else {
					response = App.getInstance().getLazyManager().headWithClient(this.url).execute();
				}

				// The delay rule: negative stops, zero polls again at once, positive sleeps that
				// many milliseconds first.
				int delay = computeDelay(response.hasResponse(), response.getStatusCode());
				if (delay < 0) {
					canPostpone = false;
				} else if (delay > 0) {
					try {
						// An interrupt during the sleep is swallowed, so it only shortens the wait
						// and does not stop polling.
						sleep(delay);
					} catch (Throwable t) {
					}
				}
			} catch (Throwable t) {
				// Any failure in a poll ends the thread after unregistering the url, so a later
				// startPolling can launch a new poller.
				synchronized (NetUtil.activePollers) {
					NetUtil.activePollers.remove(url);
				}
				return;
			}
		}

		synchronized (NetUtil.activePollers) {
			NetUtil.activePollers.remove(url);
		}
	}
}
