/*
 * Supplies a ViewPager with one PdfPageFragment per entry in the activity's articles list, each
 * told its position through the "fragmentIdxARG" argument. Whenever a page becomes the primary
 * one, it is stored as the activity's pageRenderer and asked to sync its content.
 */
package com.obnomex.pdf;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class ArticlePagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
	final PdfArticleViewActivity activity;


	public ArticlePagerAdapter(final PdfArticleViewActivity activity, final FragmentManager fm) {
		super(fm);
		this.activity = activity;
	}

	@Override
	public final Fragment getItem(final int position) {
		final PdfPageFragment fragment = this.activity.createPageRenderer();
		Bundle args = new Bundle();
		args.putInt("fragmentIdxARG", position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public final int getCount() {
		return this.activity.articles.size();
	}

	@Override
	public final void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		// A null object leaves the activity's current pageRenderer unchanged.
		if (object != null) {
			PdfPageFragment fragment = (PdfPageFragment) object;
			this.activity.pageRenderer = fragment;
			this.activity.pageRenderer.syncPage();
		}
	}

}
