/*
 * Finishes a push when the push-in animation ends, or when push calls it directly with null: it
 * resumes the new top page and hides the page just below it.
 */
package com.obnomex.uilib.clouddialog;

import android.view.animation.Animation;

final class PushAnimationListener implements Animation.AnimationListener {
	final NavigationViewContainer container;

	PushAnimationListener(NavigationViewContainer navigationviewcontainer) {
		container = navigationviewcontainer;
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		if (container.pageStack.size() > 0)
			((NavigationPage) container.pageStack.peek()).onResume();
		// Index size-2 is the covered page, for example index 1 with three pages; a lone page has
		// nothing below it to hide.
		if (container.pageStack.size() > 1)
			((NavigationPage) container.pageStack.get(-2
					+ container.pageStack.size())).hideView();
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}
}
