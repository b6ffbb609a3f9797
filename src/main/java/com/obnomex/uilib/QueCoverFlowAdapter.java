package com.obnomex.uilib;

import android.view.View;

/**
 * Views are created without a position, so each one gets configured by its caller.
 */
public abstract class QueCoverFlowAdapter
{
	/**
	 * Gets the number of elements to be displayed in the cover flow.
	 * @return The number of elements to display.
	 */
	public abstract int getCount();

	/**
	 * Creates a view to place in the cover flow.
	 * @return A view to place in the cover flow.
	 */
	public abstract View getView();
}
