/*
 * Creates one clickable child view per page through a PageListener and marks the selected page by
 * disabling its view while enabling the others. A click finds the clicked child's position, maps
 * it to a page index and calls select, which updates enabled states and, when asked, reports the
 * page index through onPageSelected. With reversed set, page i sits at child position count - 1 -
 * i, so with count 5, page 0 is the last child.
 */
package com.obnomex.util.gui;

import android.view.View;
import android.view.ViewGroup;

public final class PageIndicator implements View.OnClickListener {
	private ViewGroup       container;
	private PageListener    listener;
	private boolean         reversed = false;
	private int             selectedIndex, count;
	
	public PageIndicator(ViewGroup container, PageListener listener, int count){
		this(container, listener, count, false);
	}
	private PageIndicator(ViewGroup container, PageListener listener, int count, boolean reversed){
		this.container     = container;
		this.listener      = listener;
		this.reversed      = false;
		this.selectedIndex = 0;
		this.count         = count;
		this.container.removeAllViews();
		int currentIndex = (this.reversed == false)
				? this.selectedIndex
				: this.count - 1 - this.selectedIndex;
		for (int i = 0; i < count; i++){
			View view = this.listener.createPageView();
			// A null page view is skipped, so the container can then hold fewer children than
			// count and later positions no longer match page indices.
			if (view == null){ continue; }
			view.setOnClickListener(this);
			this.container.addView(view);
			if (i == currentIndex){
				view.setEnabled(false);
			} else {
				view.setEnabled(true);
			}
		}
	}
	
	public final int getCount(){
		return (this.count);
	}
	public final void hide(int pageIndex) {
		this.container.setVisibility(View.INVISIBLE);
	}
	public final synchronized void select(int pageIndex, boolean triggerListener){
		// The page index is stored before it is mapped to a child position, so the listener always
		// receives the page index.
		this.selectedIndex = pageIndex;
		if (this.reversed == true){
			pageIndex = this.count - 1 - pageIndex;
		}
		for (int i = 0; i < this.container.getChildCount(); i++){
			if (i != pageIndex){
				this.container.getChildAt(i).setEnabled(true);
			} else {
				this.container.getChildAt(i).setEnabled(false);
			}
		}
		if (triggerListener == true){
			this.listener.onPageSelected(this.selectedIndex);
		}
	}
	
	@Override
	public final void onClick(View clickedView) {
		for (int i = 0; i < this.container.getChildCount(); i++){
			if (this.container.getChildAt(i) == clickedView){
				if (this.reversed == true){
					this.select(this.count - 1 - i, true);
				} else {
					this.select(i, true);
				}
				break;
			}
		}
	}
}
