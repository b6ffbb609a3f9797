/*
 * Stacks pages as children of a ViewAnimator so that the newest page's view is the one displayed.
 * push pauses the current top, adds the new page's view and advances; pop pauses and detaches the
 * top, steps back and removes its view. The push or pop listener finishes each switch by resuming
 * the new top and hiding the covered or popped page, and it is invoked directly when animation is
 * off.
 */
package com.obnomex.uilib.clouddialog;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

import com.obnomex.UiResources;

import java.lang.ref.WeakReference;
import java.util.Stack;

public class NavigationViewContainer extends ViewAnimator {
	/**
	 * Ordered bottom to top and kept in step with the child views by push and pop; the last entry
	 * is the page on screen.
	 */
	Stack<NavigationPage> pageStack = new Stack<NavigationPage>();
	/**
	 * Set by pop, then hidden and cleared by PopAnimationListener.
	 */
	NavigationPage hidingPage = null;
	private WeakReference<Object> weakRef = null;

	private Animation pushInAnimation;
	private Animation pushOutAnimation;
	private Animation popInAnimation;
	private Animation popOutAnimation;

	/**
	 * Package-visible so that push and pop can run the end-of-animation work themselves when not
	 * animating.
	 */
	Animation.AnimationListener pushListener;
	Animation.AnimationListener popListener;

	public NavigationViewContainer(Context context, AttributeSet attributeset) {
		super(context, attributeset);
		pushListener = new PushAnimationListener(this);
		popListener = new PopAnimationListener(this);
		popInAnimation = AnimationUtils.loadAnimation(context, UiResources.Anim.popIn);
		popOutAnimation = AnimationUtils.loadAnimation(context, UiResources.Anim.popOut);
		pushInAnimation = AnimationUtils.loadAnimation(context, UiResources.Anim.pushIn);
		pushOutAnimation = AnimationUtils.loadAnimation(context, UiResources.Anim.pushOut);
		pushInAnimation.setAnimationListener(pushListener);
		popOutAnimation.setAnimationListener(popListener);
		setMeasureAllChildren(false);
	}

	/**
	 * Only animate and push decide: animate false clears both animations, push true picks the push
	 * pair, and otherwise the pop pair is used.
	 */
	private void applyTransition(boolean animate, boolean push, boolean pop,
			boolean pushMatchingAnimation) {
		int transitionType;
		Animation outAnimation = null;

		if (animate == false)
			transitionType = TransitionType.NONE;
		else if (push)
			transitionType = TransitionType.PUSH;
		else
			transitionType = TransitionType.POP;

		if (transitionType == TransitionType.NONE) {
			setInAnimation(null);
			outAnimation = null;
		} else if (transitionType == TransitionType.PUSH) {
			setInAnimation(pushInAnimation);
			outAnimation = pushOutAnimation;
		} else {
			setInAnimation(popInAnimation);
			outAnimation = popOutAnimation;
		}

		setOutAnimation(outAnimation);
	}

	private void checkWeakRef() {
		if (weakRef != null)
			if (weakRef.get() != null) {
				Object o = weakRef.get();
			}
	}

	public final void push(NavigationPage navigationpage_, boolean animate) {
		getContext().getResources().getConfiguration();
		// Set before showNext, which plays whichever in and out animations are current.
		applyTransition(animate, true, true, true);
		navigationpage_.setContainer(this);
		if (pageStack.size() > 0)
			((NavigationPage) pageStack.peek()).onPause();
		pageStack.push(navigationpage_);
		addView(navigationpage_.getView());
		showNext();
		((NavigationPage) pageStack.peek()).showView();
		hidingPage = null;
		// With no animation there is no end callback, so resuming the new top and hiding the page
		// below happen here at once.
		if (!animate)
			pushListener.onAnimationEnd(null);

		System.gc();
		checkWeakRef();
	}

	public final void pop(boolean animate) {
		applyTransition(animate, false, true, true);
		if (pageStack.size() > 0) {
			NavigationPage navigationpage = (NavigationPage) pageStack.pop();
			navigationpage.onPause();
			hidingPage = navigationpage;
			navigationpage.setContainer(null);
			showPrevious();
			removeView(navigationpage.getView());
			// The page below was hidden by the push listener when it was covered, so it is shown
			// again.
			if (pageStack.size() > 0)
				((NavigationPage) pageStack.peek()).showView();
			if (!animate)
				popListener.onAnimationEnd(null);
		}
		System.gc();
		checkWeakRef();
	}

	/**
	 * Pops only when there are two or more pages, so the last page stays; for example, a stack of
	 * 1 returns false, and a stack of 3 pops to 2 and returns true.
	 */
	public final boolean tryPop() {
		if (pageStack.size() > 0) {
			NavigationPage navigationpage = (NavigationPage) pageStack.peek();
			if (pageStack.size() > 1) {
				boolean animate = true;
				pop(animate);
				return true;
			}
		}
		return false;
	}

	public final Stack<NavigationPage> getPageStack() {
		return pageStack;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		boolean true_ = true;
		boolean false_ = false;
		applyTransition(false_, true_, true_, true_);
		for (int i = 0; i < pageStack.size(); i++) {
			pageStack.get(i);
			pageStack.get(i);
		}
		// Shows the last child, which is the top page's view, for example index 2 with three
		// pages.
		setDisplayedChild(getChildCount() - 1);
	}
}
