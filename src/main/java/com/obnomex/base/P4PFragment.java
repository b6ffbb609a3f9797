/*
 * Fragment base with null-tolerant helpers that show or hide views, directly or by id under a root
 * view, plus item actions that reach the hosting P4PActivity, which the casts require.
 * onDeleteItem and onOpenItem make the same calls ConfirmActionClickListener makes when no
 * callback is pending.
 */
package com.obnomex.base;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.p4p.compat.CompatFragment;

public class P4PFragment extends CompatFragment
{
	/**
	 * Null entries are skipped and the result is always true.
	 */
	public static boolean hideAllViews(View ... views) {

		for (int i=0;i<views.length;i++) {

			View v = views[i];
			if (v != null) v.setVisibility(View.INVISIBLE);
		}

		return true;
	}

	/**
	 * Unlike the other hide helpers this one uses GONE, so the view also gives up its layout
	 * space; false means no root or no such view.
	 */
	public static boolean hideView(View rootView, int viewResId) {

		if (rootView == null) return false;
		View view = rootView.findViewById(viewResId);
		if (view == null) return false;
		view.setVisibility(View.GONE);
		return true;
	}

	/**
	 * False only for a null root or an empty id list; ids without a view are skipped and still
	 * yield true.
	 */
	public static boolean hideViews(View rootView, int ... viewResIds) {

		if (rootView == null || viewResIds.length == 0) return false;

		for (int i=0;i<viewResIds.length;i++) {

			int current = viewResIds[i];
			View view = rootView.findViewById(current);
			if (view != null) view.setVisibility(View.INVISIBLE);
		}

		return true;
	}

	public static boolean makeInvisible(View rootView, int viewResId) {

		if (rootView == null) return false;
		View view = rootView.findViewById(viewResId);
		if (view == null) return false;
		view.setVisibility(View.INVISIBLE);
		return true;
	}

	public static boolean showAllViews(View ... views) {

		for (int i=0;i<views.length;i++) {

			View v = views[i];
			if (v != null) v.setVisibility(View.VISIBLE);
		}

		return true;
	}

	public static boolean showView(View rootView, int viewResId) {
		if (rootView == null) return false;
		View view = rootView.findViewById(viewResId);

		if (view == null) return false;
		view.setVisibility(View.VISIBLE);
		return true;
	}

	/**
	 * Same rules as hideViews: false only for a null root or no ids.
	 */
	public static boolean showViews(View rootView, int ... viewResIds) {

		if (rootView == null || viewResIds.length == 0) return false;

		for (int i=0;i<viewResIds.length;i++) {

			int current = viewResIds[i];
			View view = rootView.findViewById(current);
			if (view != null) view.setVisibility(View.VISIBLE);
		}

		return true;
	}

	/**
	 * Hands this fragment, the issue and the argument to the activity's update popup and returns
	 * its answer.
	 */
	public final boolean handleItemAction(PdfDocument doc, Object argument) {
		return ((P4PActivity) this.getActivity()).showIssueUpdatePopup(this, doc, argument);
	}

	public final boolean isReadyToShow() {
		return this.isResumed() && !this.isRemoving();
	}

	protected final void onDeleteItem(PdfDocument doc, Object argument) {
		P4PActivity.handleIssueUpdate(doc);
	}

	/**
	 * Failures, such as no attached activity or a null view, are ignored.
	 */
	public final void hideKeyboard(View view) {
		try {
			InputMethodManager imm;
			(imm = (InputMethodManager)this.getActivity().getSystemService("input_method")).hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
		} catch (Throwable t) {
		}

	}

	protected final void onOpenItem(PdfDocument doc, Object argument) {
		((P4PActivity) this.getActivity()).openIssueAuto(doc);
	}
}
