/*
 * Hosts one PdfView page in a pager fragment and answers the PageHost callbacks, mostly by
 * forwarding them to the activity returned by PdfReaderActivity.getInstance(). Each forwarding
 * call checks that instance for null and swallows exceptions, falling back to null, false, or true
 * for isSingleLayout. The annotation catalog is read from the activity at construction and retried
 * in getAnnotations while it is still null. Selecting and deselecting a page set the view's left
 * alignment from the page index order. The refresh, zoom and back-press methods do nothing until
 * onCreateView has created pageView.
 */
package com.obnomex.pdf.engine;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.p4p.media.Media;
import com.obnomex.p4p.media.MediaCatalog;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.RenderListener;
import com.obnomex.resource.id;
import com.obnomex.resource.layout;

import java.util.List;

public class PageFragment2 extends PageFragment implements RenderListener, PageHost {
	private static final String TAG = PageFragment2.class.getSimpleName();
	
	PdfView pageView;
	MediaCatalog pageSource;
	
	public PageFragment2() {
		if (PdfReaderActivity.getInstance() != null) {
			pageSource = PdfReaderActivity.getInstance().getAnnotations();
		}
	}

	/**
	 * Stores the page index under "pageFragmentIdx" in the fragment arguments, and returns null
	 * rather than throwing if construction fails.
	 */
	public static PageFragment2 newInstance(int arg1) {
		PageFragment2 mFrag = null;
		
		try {
			mFrag = new PageFragment2();
			Bundle mArgs = new Bundle();
			mArgs.putInt("pageFragmentIdx", arg1);
			mFrag.setArguments(mArgs);
		} catch (Exception e) {
			return null;
		}
		return mFrag;
	}

	
	// - PAGEHOST INTERFACE IMPLEMENTATION ---------------------------------------------------------
	
	
	@Override
	public final void onPagesChanged() {
		try {
			if (PdfReaderActivity.getInstance() != null) {
				PdfReaderActivity.getInstance().showControls();
			}			
		} catch (Exception e) {}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(layout.page_fragment, container, false);
		
		// the page view
		pageView = (PdfView)rootView.findViewById(id.pdf_view);
		// The view receives this fragment, which implements PageHost and RenderListener.
		pageView.setDocument(this);
				
		// Keeps the page left aligned when the current page ends before this fragment's page
		// starts, or when it is this page; isBefore compares the current page's last logical index
		// with this page's first.
		if (getCurrentPage() != null && getPage() != null) {
			pageView.setKeepLeftAligned(getCurrentPage().isBefore(getPage()) || isCurrentPage());
		}
		
		return rootView;
	}
	

	@Override
	public final List<Media> getAnnotations(int pIdx) {
		// The catalog may not exist yet when the constructor runs, so each call retries until it
		// is found; until then the result is null.
		if (pageSource == null && PdfReaderActivity.getInstance() != null) { 
			pageSource = PdfReaderActivity.getInstance().getAnnotations();
		}
		
		if (pageSource == null) return null;
		return pageSource.getMediaForPage(pIdx);
	}

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public final void onPageSelected(PageFragment pOldFragment) {	
		if (pageView != null) {
			// Aligns left when the new page lies after the old one. For example, old index 3 and
			// this index 4 give true, and old index 5 gives false.
			pageView.setKeepLeftAligned(getPageIndex() > pOldFragment.getPageIndex());
			pageView.postInvalidate();
		}
	}
	
	@Override
	public final void onPageRendered(Tile pPage, boolean pIsFullPage) {
	}
	
	@Override
	public final boolean handleTap(List<Media> pAnnotations, String pMediaTid) {	
		try {
			if (PdfReaderActivity.getInstance() != null) {
				return PdfReaderActivity.getInstance().handleMediaLink(pAnnotations, pMediaTid);
			}
		} catch (Exception ex) {}
		
		return false;
	}

	@Override
	public final boolean handleSelection(List<Media> pAnnotations) {
		try {
			if (PdfReaderActivity.getInstance() != null) {
				return PdfReaderActivity.getInstance().handleAnnotationClick(pAnnotations);
			}
		} catch (Exception ex) {}	

		return false;
	}	

	// - MAIN METHODS ------------------------------------------------------------------------------

	public final void refreshPages() {
		if (pageView != null) { 
			pageView.startDrawMode();
		}
	}
	
	public final void refreshTiles() {
		if (pageView != null) { 
			pageView.startCropMode();
		}
	}
	
	public final boolean isZoomed() {
		if (pageView != null) { 
			return pageView.isSelectionActive();
		}		
		
		return false;
	}
	
    @Override
	public final PdfViewPage getCurrentPage() {
    	try {
			if (PdfReaderActivity.getInstance() != null) { 
				return PdfReaderActivity.getInstance().getCurrentPage();
			} 
    	} catch (Exception ex) {}
		
    	return null;
	}
    
    @Override
	public final void onPageDeselected(PageFragment pNewFragment) {
		if (pageView != null) { 
			pageView.setKeepLeftAligned(getPageIndex() > pNewFragment.getPageIndex());
			pageView.postInvalidate();
			// Besides the immediate redraw, a second redraw is scheduled one second later.
			pageView.postInvalidateDelayed(1000);
			pageView.setupToolbar();
		}
	}

	@Override
	public final boolean isSingleLayout() {
		try {
			if (PdfReaderActivity.getInstance() != null) { 
				return PdfReaderActivity.getInstance().isPortrait();
			}
		} catch (Exception exc) {}
		
		// With no activity, or on any exception, the layout counts as single.
		return true;
	}

	@Override
	public final TileManager getTileManager() {
		try {
			if (PdfReaderActivity.getInstance() != null) { 
				return PdfReaderActivity.getInstance().getRenderCache();
			}
		} catch (Exception exc) {}
		
		return null;
	}

	@Override
	public final void onPageScrolled(int pOffsetPixels) {
		if (pageView != null) {
			// The scroll offset in pixels is passed as the redraw delay in milliseconds.
			pageView.postInvalidateDelayed(pOffsetPixels);
		}
	}

	public final boolean handleBackPressed() {
		if (pageView != null) {
			// Returns cancelCropMode's result, and false when the view has not been created.
			return pageView.cancelCropMode();
		}
		
		return false;
	}
	
	@Override
	public final boolean isCurrentPage() {
		try {
			if (PdfReaderActivity.getInstance() != null) { 
				// Identity comparison, so this is true only when the activity's current page is
				// the same PdfViewPage object that this fragment shows.
				return PdfReaderActivity.getInstance().getCurrentPage() == getPage();
			}
		} catch (Exception exc) {}
		
		return false;
	}
	
	@Override
	public final void onRefresh() {
		try {
			if (PdfReaderActivity.getInstance() != null) {
				PdfReaderActivity.getInstance().hideControls();
			}
		} catch (Exception ex) {}
	}
	
	@Override
	public final boolean isZoomedIn() {
		try {
			if (PdfReaderActivity.getInstance() != null) { 
				// Zoom-in state is read from whether the activity currently shows its overlay.
				return PdfReaderActivity.getInstance().isOverlayShown();
			}
		} catch (Exception exc) {}
		
		return false;
	}

	@Override
	public final PdfViewPage getPage() {
		return getPage2();
	}

	@Override
	public final boolean hasNextPage() {
		try {
			if (PdfReaderActivity.getInstance() != null) { 
				
				// The answer is the activity's 50-zoom flag for the current orientation, not a
				// count of remaining pages.
				if (PdfReaderActivity.getInstance().isPortrait()) {
															
					return PdfReaderActivity.getInstance().isPortrait50Zoom();
				
				} else {
					
					return PdfReaderActivity.getInstance().isLandscape50Zoom();
				}
				
			} 
		} catch (Exception exc) {}
		
		return false;
	}
	
}
