/*
 * Places a rendered thumbnail tile into a result row on the main thread.
 */
package com.obnomex.pdf.engine.search;

import com.obnomex.pdf.engine.Tile;

final class ThumbnailUpdater implements Runnable
{
	final ResultViewHolder holder;
	final Tile tile;
	
	ThumbnailUpdater(ResultViewHolder holder, Tile tile)
	{
		this.holder = holder;
		this.tile = tile;
	}
	
	public final void run() 
	{
		// The holder may have been rebound to another page since the request, so a tile for any
		// other page is ignored.
		if( tile.getPageIndex() == holder.result.getPage().getPageIndex() )
		{
			if( holder.result.getPage().isPortrait() )
				holder.thumbView.setImageBitmap( tile != null ? tile.getBitmap() : null );
			else
				holder.altThumbView.setImageBitmap( tile != null ? tile.getBitmap() : null );
		}
	}
}
