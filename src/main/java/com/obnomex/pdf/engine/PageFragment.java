/*
 * A pager fragment for one page: its index comes from the "pageFragmentIdx" argument, and its page
 * object is fetched lazily from the PdfReaderActivity instance and then cached. findPageIndex
 * gives the pager adapter its position answer. It returns POSITION_UNCHANGED only when that same
 * page object sits in the list at exactly this fragment's index, and POSITION_NONE otherwise, so
 * the adapter rebuilds the fragment. The scroll, selection and back-press hooks are empty defaults
 * for subclasses.
 */
package com.obnomex.pdf.engine;

import static androidx.viewpager.widget.PagerAdapter.POSITION_NONE;
import static androidx.viewpager.widget.PagerAdapter.POSITION_UNCHANGED;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.obnomex.pdf.PdfReaderActivity;

import java.util.List;

public class PageFragment extends Fragment {

	protected PdfViewPage page;
	/**
	 * -2 equals PagerAdapter.POSITION_NONE and means the index has not yet been read from the
	 * arguments.
	 */
	private int pageIndex = -2;

	public PageFragment() {
		setRetainInstance(false);
	}

	public final PdfViewPage getPage2() {
		if (page != null) {
			return page;
		} else {
			PdfReaderActivity pdf = PdfReaderActivity.getInstance();
			try {
				// Any failure, including a missing activity instance, leaves page null, so the
				// next call tries again.
				page = pdf.getLogicalPage(getPageIndex());
			} catch (Throwable t) {
				page = null;
			}
			return page;
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
	}

	@Override
	public final void onPause() {
		super.onPause();
	}

	public final int findPageIndex(List<PdfViewPage> pages) {
		PdfViewPage page = getPage2();
		if (page == null) return POSITION_NONE;
		int idx;
		for (idx = 0; idx < pages.size(); idx++) {
			PdfViewPage other = pages.get(idx);
			// Compares by identity, not by equals.
			if (other == page) {
				break;
			}
		}
		if (idx == pages.size()) {
			idx = POSITION_NONE;
		}
		// A page found at position 3 in a fragment whose index is 2 gives POSITION_NONE.
		if (idx == POSITION_NONE || idx != pageIndex) {
			return POSITION_NONE;
		}
		// If we don't need to update, return UNCHANGED
		return POSITION_UNCHANGED;
	}

	@TargetApi(23)
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
    }
    
    public void onPageScrolled(int index) {
    }

	public void onPageSelected(PageFragment page) {
	}
	
    public void onPageDeselected(PageFragment page) {
	}
	
	/*
	 * To override, if the page can consume a back press; true when it did
	 */
	public boolean handleBackPressed() {
		return false;
	}
    
    public final int getPageIndex() {
		// If the arguments are null or lack the key, the index stays POSITION_NONE and is read
		// again on the next call.
		if (pageIndex == POSITION_NONE) {
			try {
				Bundle bundle = this.getArguments();
				pageIndex = bundle.getInt("pageFragmentIdx", POSITION_NONE);
				if(pageIndex == POSITION_NONE) {
					// Thrown only to leave through the catch, with the index still POSITION_NONE.
					throw new IllegalArgumentException("PageFramgent.mIdx == FragmentStatePagerAdapter.POSITION_NONE");
				}
			} catch (Throwable th) {
				// index stays unknown
			}
		}
		return pageIndex;
	}
    
	@Override
	public String toString() {
		// Can trigger the lazy page lookup.
		return "Fragment: " + getPage2();
	}
}
