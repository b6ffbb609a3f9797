package com.obnomex.uilib;

import android.view.View;

/**
 * Pairs a cached view with the adapter position it currently shows.
 */
final class QueCoverFlowEntry
{
	final QueCoverFlow flow;
	View view;
	int position;
	QueCoverFlowEntry(QueCoverFlow cflow, View v, int p)
	{
		flow = cflow;
		view = v;
		position = p;
	}
}
