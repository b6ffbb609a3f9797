/*
 * Eight query kinds numbered 1 to 8 with no gaps, so slot kind - 1 runs from 0 to 7. ISSUES is
 * another name for SEARCH and shares its slot.
 */
package com.obnomex.p4p.tmgs;

/**
 * Kinds of TMGS server queries. They start at 1: TmgsQuery keeps the latest query of each kind in
 * slot kind - 1.
 */
public final class QueryType {
    public static final int SEARCH = 1;
    public static final int TM_GET = 2;
    public static final int TM_ADD = 3;
    public static final int TM_DELETE = 4;
    public static final int TM_LIST = 5;
    public static final int TM_NEW_ARTICLES_NUM = 6;
    public static final int TM_MERGE = 7;
    public static final int BOOKMARKS = 8;

    // the issue search, whose groups are the app's issue groups
    public static final int ISSUES = SEARCH;

    private QueryType() {
    }
}
