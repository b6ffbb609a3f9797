/*
 * Lists two screen kinds: login fragment and global search.
 */
package com.obnomex.munchenmerkur;

/**
 * Screen types
 */

public enum ScreenType {
    LOGIN_FRAGMENT, GLOBAL_SEARCH
}
