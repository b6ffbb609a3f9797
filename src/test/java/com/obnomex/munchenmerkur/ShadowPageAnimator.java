package com.obnomex.munchenmerkur;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * What Android does and Robolectric skips: Robolectric's own shadow of ViewAnimator switches the
 * shown child without its animation, so the end of a page switch is never told. With this one
 * ViewAnimator's own code runs: a page pushed onto the settings menu (NavigationViewContainer)
 * slides in while the window is drawn, and its listener resumes the page at the end, as on a
 * device.
 */
@Implements(ViewAnimator.class)
public class ShadowPageAnimator extends ShadowViewGroup {
}
