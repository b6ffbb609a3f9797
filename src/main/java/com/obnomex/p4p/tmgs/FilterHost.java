/*
 * The panel calls dismissOthers before opening a popup and calls onFilterChanged when a popup
 * returns a new filter.
 */
package com.obnomex.p4p.tmgs;

import androidx.fragment.app.Fragment;

public interface FilterHost {

	void dismissOthers();
	
	void onFilterChanged(TMGSFilter filter);
	
	Fragment getHostFragment();

}
