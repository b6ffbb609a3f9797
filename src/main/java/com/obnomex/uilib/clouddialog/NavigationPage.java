/*
 * Base class for pages stacked in NavigationViewContainer, which sets or clears the container on
 * push and pop and calls the pause, resume, show and hide hooks; show and hide do nothing while
 * the page is detached.
 */
package com.obnomex.uilib.clouddialog;

import android.content.Context;
import android.view.View;

public abstract class NavigationPage {
	private NavigationViewContainer container;
	private Context context;

	public NavigationPage(Context context_) {
		context = context_;
	}

	public final void setContainer(
			NavigationViewContainer navigationviewcontainer) {
		container = navigationviewcontainer;
	}

	public abstract View getView();

	public void onPause() {
	}

	public void onResume() {
	}

	public final NavigationViewContainer getContainer() {
		return container;
	}

	protected final Context getContext() {
		return context;
	}

	public final void hideView() {
		if (container != null) {
			View view = getView();
			// 8 is View.GONE, so the hidden page also gives up its layout space.
			view.setVisibility(8);
		}
	}

	public void showView() {
		if (container != null) {
			View view = getView();
			view.setVisibility(0);
		}
	}
}
