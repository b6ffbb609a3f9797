/*
 * Hides the soft keyboard of the adapter's search field on every touch of the view it is attached
 * to.
 */
package com.obnomex.pdf;

import android.view.MotionEvent;
import android.view.View;

final class KeyboardDismisser
implements View.OnTouchListener {

	final PageListAdapter adapter;

	KeyboardDismisser(PageListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		adapter.inputMethodManager.hideSoftInputFromWindow(adapter.searchInput.getApplicationWindowToken(), 0);
		// False leaves the touch unconsumed, so the touched view still handles it normally.
		return false;
	}
}
