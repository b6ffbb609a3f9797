/*
 * Callbacks through which a PdfView reaches its host. They cover annotation lookup, tap and
 * selection handling, the shown and current pages, layout and zoom state, and the shared
 * TileManager.
 */
package com.obnomex.pdf.engine;

import com.obnomex.p4p.media.Media;

import java.util.List;

/**
 * Methods a {@link PdfView} uses to interact with its host.
 */
public interface PageHost {		
	void onPagesChanged();
	
	List<Media> getAnnotations(int pPageIdx);
	boolean handleTap(List<Media> pAnnotations, String pMediaTid);
	boolean handleSelection(List<Media> pAnnotations);

	PdfViewPage getPage();

	boolean hasNextPage();
	PdfViewPage getCurrentPage();

	boolean isSingleLayout();

	TileManager getTileManager();

	boolean isCurrentPage();

	void onRefresh();
	
	boolean isZoomedIn();
}
