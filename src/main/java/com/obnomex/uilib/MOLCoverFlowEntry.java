package com.obnomex.uilib;

import android.view.View;

/**
 * Pairs a cached view with the adapter position it currently shows.
 */
final class MOLCoverFlowEntry
{
	final MOLQueCoverFlow flow;
	View view;
	int position;
	MOLCoverFlowEntry(MOLQueCoverFlow cflow, View v, int p)
	{
		flow = cflow;
		view = v;
		position = p;
	}
}
