/*
 * Binds one row of the page index list: an open-page mark, a highlighted background for visible
 * pages, the page label and a thumbnail from the render cache. If the thumbnail is not ready, the
 * holder is passed as the render listener. When that page's tile later arrives, the holder posts a
 * ThumbnailUpdater to the row's thumbnail view.
 */
package com.obnomex.pdf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.pdf.engine.PageView;
import com.obnomex.pdf.engine.Tile;
import com.obnomex.resource.Colors;
import com.obnomex.resource.Ids;

public final class PageIndexHolder
implements RenderListener {

	/**
	 * The page currently bound; onPageRendered compares tile indexes against it, so a reused row
	 * ignores tiles for pages it no longer shows.
	 */
	PageView page;

	TextView title;
	ImageView thumbnail;
	View selectedMark, rowBackground;

	final PdfIndexActivity activity;

	public PageIndexHolder(PdfIndexActivity activity, View view) {
		this.activity = activity;

		title = (TextView) view.findViewById(Ids.indexItemTitle);
		thumbnail = (ImageView) view.findViewById(Ids.indexItemThumbnail);
		selectedMark = view.findViewById(Ids.indexItemSelectedMark);
		rowBackground = view.findViewById(Ids.indexItemBackground);
	}

	public final void bind(PageView p, int pageIndex) {
		this.page = p;

		if (PdfIndexActivity.isPageOpen(this.page))
			this.selectedMark.setVisibility(View.VISIBLE);
		else
			this.selectedMark.setVisibility(View.INVISIBLE);
		// Zero is fully transparent, which clears any highlight left on a reused row.
		int color = 0;
		if (activity.isPageVisible(this.page))
			color = this.activity.getResources().getColor(Colors.selectedBackground);
		this.rowBackground.setBackgroundColor(color);
		this.title.setText(this.activity.formatPageLabel(this.page.getLogicalPageNumbers()));

		// A missing tile or bitmap falls through to clearing the image, so a reused row never
		// keeps another page's picture.
		Tile tile = PdfReaderActivity.getInstance().getRenderCache().requestThumbTile(pageIndex, this);
		if (tile != null && tile.getBitmap() != null) {
			this.thumbnail.setImageBitmap(tile.getBitmap());
			return;
		}
		this.thumbnail.setImageBitmap(null);
	}

	@Override
	public final void onPageRendered(Tile tile, boolean fullsize) {
		if (this.page.getPageIndex() == tile.getPageIndex() && tile.getBitmap() != null) {
			this.thumbnail.post(new ThumbnailUpdater(this, tile));
		}
	}
}
