/*
 * Holds one item of the adapter's horizontal page strip. bind shows a check mark for pages the
 * activity reports as available, highlights selected pages and sets the title. It then requests a
 * thumbnail tile from the render cache, placing it in thumbView for portrait pages and in
 * imageView otherwise. When a tile arrives later, onPageRendered posts a LargeImageUpdater or
 * SmallImageUpdater to the main thread to fill the matching view.
 */
package com.obnomex.pdf;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.pdf.engine.PageView;
import com.obnomex.pdf.engine.Tile;
import com.obnomex.resource.Colors;
import com.obnomex.resource.Ids;

public class PageItemHolder
implements RenderListener {

	/**
	 * The last page bound; render callbacks for any other page index are dropped, which matters
	 * once the item view is reused for another position.
	 */
	protected PageView page;

	protected View checkMark;

	protected View background;

	protected ImageView thumbView;

	protected ImageView imageView;

	protected TextView titleView;

	final PageListAdapter adapter;

	public PageItemHolder(PageListAdapter adapter, View view) {
		this.adapter = adapter;

		titleView = (TextView) view.findViewById(Ids.pageItemTitle);
		thumbView = (ImageView) view.findViewById(Ids.pageItemThumb);
		imageView = (ImageView) view.findViewById(Ids.pageItemImage);
		checkMark = view.findViewById(Ids.pageItemCheckMark);
		background = view.findViewById(Ids.pageItemBackground);
	}

	public void bind(PageView p, int pageIndex) {
		page = p;
		if (adapter.canShowPage(page))
			checkMark.setVisibility(View.VISIBLE);
		else {
			checkMark.setVisibility(View.INVISIBLE);
		}
		if (adapter.isSelected(page)) {
			background.setBackgroundColor(adapter.getActivity().getResources()
					.getColor(Colors.selectedBackground));
		} else {
			// A transparent background undoes a highlight left from an earlier binding.
			background.setBackgroundColor(0);
		}
		titleView.setText(adapter.formatTitle(page.getLogicalPageNumbers()));
		if (page.isPortrait()) {
			imageView.setVisibility(View.GONE);
			thumbView.setVisibility(View.VISIBLE);
			Tile tile = PdfReaderActivity.getRenderCache().requestThumbTile(pageIndex,
					this);
			// A missing tile clears the view, so a reused item does not keep another page's
			// bitmap.
			if ((tile == null) || (tile.getBitmap() == null))
				thumbView.setImageBitmap(null);
			else
				thumbView.setImageBitmap(tile.getBitmap());
		} else {
			imageView.setVisibility(View.VISIBLE);
			Tile renderedTile = PdfReaderActivity.getRenderCache().requestThumbTile(pageIndex,
					this);
			if ((renderedTile != null) && (renderedTile.getBitmap() != null))
				imageView.setImageBitmap(renderedTile.getBitmap());
			else {
				imageView.setImageBitmap(null);
			}
			thumbView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onPageRendered(Tile tile, boolean fullsize) {
		if (page.getPageIndex() == tile.getPageIndex() && tile.getBitmap() != null) {
			// View changes are always made on the main thread, so the update is posted to the main
			// looper whatever thread delivered the callback.
			if (page.isPortrait())
				new Handler(Looper.getMainLooper()).post(
						new LargeImageUpdater(this, tile));
			else {
				new Handler(Looper.getMainLooper()).post(
						new SmallImageUpdater(this, tile));
			}
		}
	}
}
