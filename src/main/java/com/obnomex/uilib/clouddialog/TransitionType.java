/*
 * Int constants naming the three transitions chosen by NavigationViewContainer.
 */
package com.obnomex.uilib.clouddialog;

final class TransitionType {
	public static final int NONE = 1;
	public static final int PUSH = 2;
	public static final int POP = 3;

	protected TransitionType() {
	}
}
