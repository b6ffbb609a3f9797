/*
 * Supplies one view per page and receives the index of the page the user selects.
 */
package com.obnomex.util.gui;

import android.view.View;

public interface PageListener {
	View createPageView();
	void onPageSelected(int index);
}
