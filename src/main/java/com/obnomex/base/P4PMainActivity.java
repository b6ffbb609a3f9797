package com.obnomex.base;

import android.os.Bundle;

/** Base Hauptactivity die im Bestfall nur die App-Initialisierung uebernimmt
 */
public class P4PMainActivity extends P4PActivity {

	/**
	 * Starts app initialization once the base activity has been created.
	 */
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().initializeApp();
    }
}
