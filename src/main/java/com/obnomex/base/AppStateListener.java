/*
 * Installs an event's AppState payload, or a null payload, as App's current state; other payloads
 * are ignored, and every event counts as handled.
 */
package com.obnomex.base;

import com.obnomex.events.EventListener;

public final class AppStateListener implements EventListener {

	public AppStateListener() {
		super();

	}

	@Override
	public final boolean onEvent(String eventKey, Object eventObj) {
		
		if (eventObj == null || eventObj instanceof AppState) {
			App.getInstance().setAppState((AppState) eventObj);

		}
		
		return true;
	}

}
