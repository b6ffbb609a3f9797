/*
 * Posted to the UI thread after the resort loader publishes its titles, asking the overlay, if one
 * exists, to redraw from the new data.
 */
package com.obnomex.munchenmerkur;

final class NotifyAdapterTask implements Runnable
{
    final ResortLoaderThread loader;

    NotifyAdapterTask(ResortLoaderThread _loader)
    {
        loader = _loader;
    }

    @Override
    public final void run()
    {
		if(loader.activity.overlay != null)
			loader.activity.overlay.notifyDataSetChanged();
    }
}
