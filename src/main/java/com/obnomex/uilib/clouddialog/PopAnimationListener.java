/*
 * Finishes a pop when the pop-out animation ends, or when pop calls it directly with null: it
 * resumes the page now on top, hides the popped page and clears hidingPage so that page is handled
 * once.
 */
package com.obnomex.uilib.clouddialog;

import android.view.animation.Animation;

final class PopAnimationListener implements Animation.AnimationListener {
	final NavigationViewContainer container;

	PopAnimationListener(NavigationViewContainer navigationviewcontainer) {
		container = navigationviewcontainer;
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		if (container.pageStack.size() > 0)
			((NavigationPage) container.pageStack.peek()).onResume();
		if (container.hidingPage != null) {
			container.hidingPage.hideView();
			NavigationPage navigationpage = container.hidingPage;
		}
		container.hidingPage = null;
		System.gc();
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}
}
