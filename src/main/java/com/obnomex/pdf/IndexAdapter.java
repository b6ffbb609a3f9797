/*
 * Lists the activity's pages array with one pdf_index_item row per entry. Recycled rows reuse the
 * PageIndexHolder kept as their view tag, and each row is rebound with its page and position.
 */
package com.obnomex.pdf;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obnomex.R;

public final class IndexAdapter extends BaseAdapter {
	final PdfIndexActivity activity;


	protected IndexAdapter(final PdfIndexActivity activity) {
		this.activity = activity;
	}

	@Override
	public final int getCount() {
		return this.activity.pages.length;
	}

	@Override
	public final Object getItem(final int position) {
		// Rows are reached only by position: getItem returns null and getItemId returns 0 for
		// every entry.
		return null;
	}

	@Override
	public final long getItemId(final int position) {
		return 0L;
	}

	@Override
	public final View getView(final int position, View convertView, final ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(this.activity.getBaseContext()).inflate(R.layout.pdf_index_item, parent, false);
			convertView.setTag(new PageIndexHolder(this.activity, convertView));
		}
		final PageIndexHolder holder = (PageIndexHolder) convertView.getTag();
		holder.bind(this.activity.pages[position], position);
		return convertView;
	}
}
