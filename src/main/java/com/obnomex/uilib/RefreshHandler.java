/*
 * Shrinks the list's header height step by step through messages to itself. arg1 is the height to
 * apply, and each step posts a smaller one until it falls below the target.
 */
package com.obnomex.uilib;

import android.os.Handler;
import android.os.Message;

final class RefreshHandler extends Handler
{
	final RefreshableListView listView;

	RefreshHandler(final RefreshableListView list)
	{
		listView = list;
	}

	@Override
	public final void handleMessage(final Message msg)
	{
		super.handleMessage(msg);
		
		// A what of 0 aims at the list's headerHeight field; any other what aims at 0.
		int target = 0;
		
		if (msg.what == 0)
			target = listView.headerHeight;
		
		if (msg.arg1 < target)
			return; 
		
		listView.setHeaderHeight(msg.arg1);
		
		// step towards the target by a tenth of the distance, at least by one
		int dt = (msg.arg1 - target) / 10;
		
		if (dt == 0)
			listView.refreshHandler.sendMessage(listView.refreshHandler.obtainMessage(msg.what, msg.arg1 - 1, 0));
		else
			listView.refreshHandler.sendMessage(listView.refreshHandler.obtainMessage(msg.what, msg.arg1 - dt, 0));
	}
}
