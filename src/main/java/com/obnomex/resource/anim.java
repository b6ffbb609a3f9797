package com.obnomex.resource;

import de.wr.epaper.android.R;

/**
 * Window animations of the in-app browser and the SSO screen.
 */
public final class anim {
    public static final int browser_close = R.anim.browser_close;
    public static final int browser_open = R.anim.browser_open;
    public static final int sso_exit = R.anim.sso_exit;

    private anim() {
    }
}
