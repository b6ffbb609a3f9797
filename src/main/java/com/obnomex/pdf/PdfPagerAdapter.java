/*
 * Feeds reader pages to a ViewPager from the activity's logicalPages: custom pages come from
 * createPageView, all others from PdfReaderActivity.openDocument. currentPosition is restored from
 * "viewPageIdx" and compared on each setPrimaryItem, so page-change callbacks fire only when the
 * position moves. On a change, the visible page fields are copied from the fragment's second page
 * when present. The activity then hears of a shown page (PageFragment2) or a layout change. Both
 * fragments are notified, and reaching the last page reports it as loaded.
 */
package com.obnomex.pdf;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PageFragment2;

final class PdfPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        final PdfReaderActivity activity;
        int currentPosition = -1;
		PageFragment currentPage;


        public PdfPagerAdapter(final PdfReaderActivity activity, Bundle savedInstanceState) {
	        super(activity.getSupportFragmentManager());
            this.activity = activity;

	        if ((savedInstanceState != null) && (savedInstanceState.containsKey("viewPageIdx"))) {
	            this.currentPosition = savedInstanceState.getInt("viewPageIdx");
	        }
        }

        @Override
        public final int getItemPosition(final Object page) {
                if (page instanceof PageFragment) {
                        // Each fragment finds its own place in the current logicalPages, so
                        // notifyDataSetChanged can move or drop fragments after the list changes;
                        // other objects are always dropped.
                        return ((PageFragment) page).findPageIndex(this.activity.logicalPages);
                } else {
                        return POSITION_NONE;
                }
        }

        @Override
        public final Fragment getItem(final int position) {
	        if (this.activity.logicalPages.get(position).isCustomPage())
                return this.activity.createPageView(position);
            else
                return PdfReaderActivity.openDocument(position);
        }

        @Override
        public final int getCount() {
                return this.activity.getPageCount();
        }

        @Override
        public final void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
            super.setPrimaryItem(container, position, object);
            // After a restore, the saved position counts as already shown, so coming back to that
            // same page fires no callbacks.
            final boolean pageChanged = (this.currentPosition != position);
            this.currentPosition = position; //Synchronize with view

            final PageFragment prevPage = this.currentPage;
		    // The cast requires every item from getItem to be a PageFragment.
		    this.currentPage = (PageFragment) object;
            if (object instanceof PageFragment2) {
                    final PageFragment2 adjacentView = (PageFragment2) object;
                    if (adjacentView.getPage2() != null) {
                            this.activity.visiblePhysicalPages = adjacentView.getPage2().getRawPageIdx();
                            this.activity.visibleLogicalPages = adjacentView.getPage2().getLogicalPageIdx();
                            this.activity.visibleLogicalPageNumbers = adjacentView.getPage2().getLogicalPageNo();
                    }
                    if (pageChanged)
                            PdfReaderActivity.onPageShown(this.activity, adjacentView, position, this.activity.getVisiblePhysicalPages(), this.activity.getVisibleLogicalPages(), this.activity.getVisibleLogicalPageNumbers());
            } else {
                    final PageFragment renderView = (PageFragment) object;
                    if (renderView.getPage2() != null) {
                            this.activity.visiblePhysicalPages = renderView.getPage2().getRawPageIdx();
                            this.activity.visibleLogicalPages = renderView.getPage2().getLogicalPageIdx();
                            this.activity.visibleLogicalPageNumbers = renderView.getPage2().getLogicalPageNo();
                    }
                    if (pageChanged)
                            PdfReaderActivity.onPageLayoutChanged(this.activity, renderView, position);
            }
		    if (pageChanged) {
			    if (prevPage != null) {
				    // The previous page gets onPageSelected and the new one gets onPageDeselected,
				    // each passed the other fragment, which may be null.
				    prevPage.onPageSelected(this.currentPage);
			    }
			    if (this.currentPage != null) {
				    this.currentPage.onPageDeselected(prevPage);
			    }
                // With 10 pages, position 9 or any higher position counts as the last page.
                if (position >= (this.activity.getPageCount() - 1)) {
                    PdfReaderActivity.onPageLoaded(this.activity, this.currentPage);
                }
            }
        }
    }
