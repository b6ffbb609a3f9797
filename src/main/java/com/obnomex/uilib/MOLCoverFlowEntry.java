/*
 * Pairs a view cached for a cover flow with the item position it shows.
 */
package com.obnomex.uilib;

import android.view.View;

final class MOLCoverFlowEntry
{
	final BZVQueCoverFlow flow;
	View view;
	int position;
	MOLCoverFlowEntry(BZVQueCoverFlow cflow, View v, int p)
	{
		flow = cflow;
		view = v;
		position = p;
	}
}
