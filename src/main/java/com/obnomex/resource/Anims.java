/*
 * Re-exports animation resource ids from the app's R class. The article entries come as enter and
 * exit pairs for opening and closing, while the html5 entries cover only entering on open and
 * exiting on close.
 */
package com.obnomex.resource;

import de.wr.epaper.android.R;

/**
 * Window and view animations of the reader screens.
 */
public final class Anims {
    public static final int article_close_enter = R.anim.article_close_enter;
    public static final int article_close_exit = R.anim.article_close_exit;
    public static final int article_open_enter = R.anim.article_open_enter;
    public static final int article_open_exit = R.anim.article_open_exit;
    public static final int html5_close_exit = R.anim.html5_close_exit;
    public static final int html5_open_enter = R.anim.html5_open_enter;
    public static final int indexEnter = R.anim.index_enter;
    public static final int indexExit = R.anim.index_exit;

    private Anims() {
    }
}
