/*
 * Groups one or two PageViews shown together as a spread, and maps the spread to logical page
 * indexes, 1-based page numbers and raw document page indexes. A layout call, layoutByHeight or
 * layoutByWidth, sizes the parts and fills bounds and boundsF. setZoom derives the zoomed bounds
 * from those, so it yields empty bounds if no layout has run first. draw renders the parts side by
 * side, shifting the canvas by the left part's zoomed width for the right part, and getItemsAt
 * uses the same offset. Interactive objects and annotations are looked up per raw page index.
 */
package com.obnomex.pdf.engine;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obnomex.p4p.media.Media;
import com.obnomex.p4p.media.MediaCatalog;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive2.InteractiveObjectManager;
import com.obnomex.pdf.interactive2.PageObjects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A single or double view page, relating logical page indexes to raw page indexes.
 */
public final class PdfViewPage {		
	private boolean customPage = false;	
	
	private Object customData;

	private int[] logicalPageIdx;
	private int[] logicalPageNo;
	private int[] rawPageIdx;
	
	// pages
	protected PageView leftPart = null;
	protected PageView rightPart = null;		

	// bounds of the laid out pages
	protected Rect bounds = new Rect(); 	
	protected RectF boundsF = new RectF(); // bounds for all pages unified
	protected float boundsWidth, boundsHeight; // width and height of boundsF
	
	// bounds scaled by a zoom above 1
	protected Rect zoomedBounds = new Rect();
	protected RectF zoomedBoundsF = new RectF();

	protected float zoom = 1f;	
	protected int pageWidth, pageHeight; // laid out width and height 
	
	/**
	 * A custom page keeps one three-slot array. Slot 0 holds -1000, slot 1 the logical index, and
	 * slot 2 the first entry of pRawIdx, so pRawIdx must have at least one element. All three
	 * index arrays share this array. As a result, getPageCount returns that raw index plus one,
	 * and another page's isBefore(this) compares against -1000, which is false for any
	 * non-negative index.
	 */
	public PdfViewPage(int pLogicalIdx, int[] pRawIdx, Object pCustomData) {
		customPage = true;		
		customData = pCustomData;
		
		logicalPageIdx = new int[3];
		logicalPageIdx[0] = -1000; 
		logicalPageIdx[1] = pLogicalIdx;
		System.arraycopy(pRawIdx, 0, logicalPageIdx, 2, 1);
		
		logicalPageNo = logicalPageIdx;
		rawPageIdx = logicalPageIdx;
	}

	/**
	 * A landscape part is a two-page spread held in one raw page, so it takes two logical indexes
	 * but one raw index. For example, pIndex 4 gives indexes {4,5}, numbers {5,6} and raw {raw of
	 * left}.
	 */
	public PdfViewPage(PageView pLeftPage, int pIndex) {
		leftPart = pLeftPage;

		if (pLeftPage.isPortrait()) {
			logicalPageIdx = new int[] { pIndex };
			logicalPageNo = new int[] { pIndex + 1 };
			rawPageIdx = new int[] { leftPart.getPageIndex() };
		} else {
			logicalPageIdx = new int[] { pIndex, pIndex + 1 };
			logicalPageNo = new int[] { pIndex + 1, pIndex + 2 };
			rawPageIdx = new int[] { leftPart.getPageIndex() };
		} 

		leftPart.setLogicalPageNumbers(logicalPageNo);
		leftPart.setLogicalPageIndexes(logicalPageIdx);
	}
	
	public PdfViewPage(PageView pLeftPage, PageView pRightPage, int pIndex) {
		// Only two portrait pages may be paired; if either part is landscape, an
		// IllegalArgumentException is thrown.
		if (pLeftPage.isLandscape() || pRightPage.isLandscape()) {
			throw new IllegalArgumentException();
		}
			
		leftPart = pLeftPage;
		rightPart = pRightPage;

		logicalPageIdx = new int[] { pIndex, pIndex + 1 };
		logicalPageNo = new int[] { pIndex + 1, pIndex + 2 };
		rawPageIdx = new int[] { pLeftPage.getPageIndex(), rightPart.getPageIndex() };
	
		// Each part receives only its own single-entry number and index, whereas the one-part
		// constructor passes the whole arrays.
		leftPart.setLogicalPageNumbers(new int[] {logicalPageNo[0]});
		rightPart.setLogicalPageNumbers(new int[] {logicalPageNo[1]});
		leftPart.setLogicalPageIndexes(new int[] {logicalPageIdx[0]});
		rightPart.setLogicalPageIndexes(new int[] {logicalPageIdx[1]});
	}	

	// - PUBLIC API --------------------------------------------------------------------------------

	public final float toPageUnits(float pViewUnits) {
		// Converts a view length into a fraction of the left part's scaled width, doubling it
		// first for landscape. For example, 150 on a 600-wide portrait part gives 0.25, and on a
		// landscape part gives 0.5.
		if (leftPart.isLandscape()) pViewUnits *= 2;
		float _pageUnits = pViewUnits / leftPart.getScaledWidth();	 
		
		return _pageUnits; 
	}	
	
	public final int getPageCount() {
		// Last logical index plus one. For example, {4,5} gives 6, the number of pages up to the
		// end of this spread.
		return logicalPageIdx[logicalPageIdx.length-1] + 1;
	}

	public final int layoutByHeight(int pHeight) {
		pageHeight = pHeight;
		
		if (rightPart == null) {
			// single page
			pageWidth = leftPart.setHeight(pHeight);
			
			bounds.set(leftPart.getPageRect());
			boundsF.set(leftPart.getPageRectF());
		} else {
			// double page
			pageWidth = leftPart.setHeight(pHeight) + rightPart.setHeight(pHeight);
			
			bounds.set(0, 0, pageWidth, pageHeight);
			boundsF.set(0, 0, 
					leftPart.getPageRectF().width() + rightPart.getPageRectF().width(), 
					Math.max(leftPart.getPageRectF().height(), rightPart.getPageRectF().height()));
		}
		
		boundsWidth = boundsF.width(); 
		boundsHeight = boundsF.height();
		
		return pageWidth;
	}	

	public final int layoutByWidth(int pWidth, boolean pMultiLayout) {
		// In multi layout a landscape part is given twice the width, e.g. 500 becomes 1000.
		if (leftPart.isLandscape() && pMultiLayout) {
			pWidth += pWidth;
		}
		
		pageWidth = pWidth;			

		if (rightPart == null) {
			// single page
			pageHeight = leftPart.setWidth(pWidth);
			
			boundsF.set(leftPart.getPageRectF());
			bounds.set(leftPart.getPageRect());
		} else {
			// double page
			int _w =  pageWidth >> 1;
			pageHeight = Math.max(leftPart.setWidth(_w), rightPart.setWidth(_w));
			
			bounds.set(0, 0, pageWidth, pageHeight);
			boundsF.set(0, 0, leftPart.getPageRectF().width() + rightPart.getPageRectF().width(), 
					Math.max(leftPart.getPageRectF().height(), rightPart.getPageRectF().height()));
		}

		boundsWidth = boundsF.width(); 
		boundsHeight = boundsF.height();
		
		return pageHeight;
	}

	public final List<InteractiveObject> getTextRects(float pX, float pY) {
		List<InteractiveObject> _objects = new ArrayList<InteractiveObject>();
		
		// The same x and y go to both pages' hit tests, and only the boolean third argument
		// differs: false for the left page, true for the right.
		PageObjects _leftObjects = InteractiveObjectManager.getInstance().getPageObjects(leftPart.getPageIndex());
		if (_leftObjects != null) {
			_objects.addAll(_leftObjects.hitTest(pX, pY, false));
		}
		
		if (rightPart == null) {
			return _objects;
		}
		
		PageObjects _rightObjects = InteractiveObjectManager.getInstance().getPageObjects(rightPart.getPageIndex());		
		if (_rightObjects != null) {
			_objects.addAll(_rightObjects.hitTest(pX, pY, true));
		}
		
		return _objects;
	}

	/**
	 * Finds the annotations at the given coordinates.
	 */
	public final List<Media> getItemsAt(PageHost pView, float pX, float pY) {
		// Raw index 0 selects the left annotations, and index 1, when present, the right ones.
		int[] _pages = rawPageIdx;

		List<Media> _items = new ArrayList<Media>();

		List<Media> _left = pView.getAnnotations(_pages[0]);
		if (_left != null) {
			for (int i = 0; i < _left.size(); i++) {
				Media _item = _left.get(i);
				if (_item.getPageRect().contains(pX, pY)) {
					_items.add(_item);
				}
			}
		}

		List<Media> _right = null;
		
		if (_pages.length > 1) {
			_right = pView.getAnnotations(_pages[1]);
		}
		
		if (_right != null) {
			for (int i = 0; i < _right.size(); i++) {				
				Media _item = _right.get(i);
				// Before testing right-page annotations, x is shifted left by the left part's
				// zoomed width, matching the canvas translation in draw. For example, a tap at 700
				// with a 500-wide left part tests 200.
				if (_item.getPageRect().contains(pX - leftPart.getZoomRectF().width(), pY)) {
					_items.add(_item);
				}
			}
		}
		
		// Only a non-empty result is sorted with MediaCatalog.areaComparator.
		if (!_items.isEmpty()) Collections.sort(_items, MediaCatalog.areaComparator);
		
		return _items;
	}
	
	public final void setZoom(float pZoom, boolean pOverlay) {
		zoom = pZoom;
		
		if (leftPart != null) leftPart.setZoom(zoom, pOverlay);
		if (rightPart != null) rightPart.setZoom(zoom, pOverlay);					

		// A zoom at or below 1 keeps the laid-out bounds. Above 1, every edge is scaled: boundsF
		// 0,0,800,600 at 1.5 becomes 0,0,1200,900, and zoomedBounds gets the values truncated to
		// ints.
		if (zoom <= 1f) {
			zoomedBounds.set(bounds);
			zoomedBoundsF.set(boundsF);
		} else {
			zoomedBoundsF.left = boundsF.left * zoom;
			zoomedBoundsF.top = boundsF.top * zoom;
			zoomedBoundsF.right = boundsF.right * zoom;
			zoomedBoundsF.bottom = boundsF.bottom * zoom;			

			zoomedBounds.left = (int) zoomedBoundsF.left;
			zoomedBounds.top = (int) zoomedBoundsF.top;
			zoomedBounds.right = (int) zoomedBoundsF.right;
			zoomedBounds.bottom = (int) zoomedBoundsF.bottom;
		}
	}
	
	
	public final void draw(Canvas pCanvas, PdfView pView, boolean pMirrorX, boolean pOverlay) {
		// Render current bitmaps
		if (rightPart == null) {
			leftPart.draw(pCanvas, pView, pMirrorX, pMirrorX, pOverlay);
			
			PageObjects _objects = InteractiveObjectManager.getInstance().getPageObjects(leftPart.getPageIndex());			
			if (_objects != null) {
				// Each part's objects are translated with that part's zoomed width and height
				// before they are drawn.
				_objects.translateAll(leftPart.getZoomRect().width(), leftPart.getZoomRect().height());
				_objects.draw(pCanvas);
			}


		} else {
			// save and restore undo the translation applied for the right part, so the caller's
			// canvas is left unchanged.
			pCanvas.save();

			boolean _mirrorLeft, _mirrorRight;

			_mirrorLeft = pMirrorX;
			_mirrorRight = pMirrorX;

			leftPart.draw(pCanvas, pView, _mirrorLeft, pMirrorX, pOverlay);
			
			PageObjects _left = InteractiveObjectManager.getInstance().getPageObjects(leftPart.getPageIndex());
			if (_left != null) {
				_left.translateAll(leftPart.getZoomRect().width(), leftPart.getZoomRect().height());
				_left.draw(pCanvas);
			}
			
			// The right part and its objects draw shifted right by the left part's zoomed width.
			pCanvas.translate(leftPart.getZoomRect().width(), 0);
			rightPart.draw(pCanvas, pView, _mirrorRight, pMirrorX, pOverlay);

			PageObjects _right = InteractiveObjectManager.getInstance().getPageObjects(rightPart.getPageIndex());			
			if (_right != null) {
				_right.translateAll(rightPart.getZoomRect().width(), rightPart.getZoomRect().height());
				_right.draw(pCanvas);
			}
						
			pCanvas.restore();
		}
	}	

	// --- 

	public final boolean isBefore(PdfViewPage pPage) {		
		// True when this spread's last logical index is below the other's first. For example,
		// {2,3} is before {4,5}, but not before {3}.
		return logicalPageIdx[logicalPageIdx.length-1] < pPage.logicalPageIdx[0];
	}
	
	// - GENERATED GETTERS/SETTERS -----------------------------------------------------------------
	
	/**
	 * A list of the logical page indexes of the pages in this page
	 */
	public final int[] getLogicalPageIdx() {
		// Returns the field itself rather than a copy, so callers must not modify it.
		return logicalPageIdx;
	}

	/**
	 * A list of the logical page numbers of the pages in this page
	 */
	public final int[] getLogicalPageNo() {
		return logicalPageNo;
	}

	/**
	 * @return the rawPageIdx
	 */
	public final int[] getRawPageIdx() {
		return rawPageIdx;
	}
	
	/**
	 * Returns the unified bounds of the contained pages.
	 * 
	 * Do not change the data provided
	 */
	public final RectF getBoundsF() {
		return boundsF;
	}

	public final PageView getLeftPart() {
		return leftPart;
	}

	public final PageView getRightPart() {
		return rightPart;
	}

	/**
	 * @return the mIsCustomPage
	 */
	public final boolean isCustomPage() {
		return customPage;
	}

	public final Object getCustomData() {
		return customData;
	}
	
	// --- TO STRING -----------------------------------------------------------------------------
	
	@Override
	public final String toString() {
		return "PdfViewPage [mIsCustomPage=" + customPage + ", mLogicalPageIdx=" + Arrays.toString(logicalPageIdx) + ", mLogicalPageNo=" + Arrays.toString(logicalPageNo) + ", mRawPageIdx=" + Arrays.toString(rawPageIdx) + "]";
	}
}
