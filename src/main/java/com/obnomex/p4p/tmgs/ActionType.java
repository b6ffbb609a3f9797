/*
 * Three integer codes for result entry kinds, numbered from 1 to 3 with no gaps.
 */
package com.obnomex.p4p.tmgs;

/**
 * Kinds of result entries; they start at 1, since ResultEntry hashes kind - 1.
 */
public final class ActionType {
    // page bookmark
    public static final int BOOKMARK = 1;
    public static final int CUT_OUT = 2;
    // article bookmark, matched to the server's article records
    public static final int AV_BOOKMARK = 3;

    private ActionType() {
    }
}
