/*
 * Holds row-type constants whose values are the row layout resource ids themselves, so a row type
 * needs no separate mapping to its layout. The private constructor keeps the class from being
 * instantiated.
 */
package com.obnomex.common;

import de.wr.epaper.android.R;

/**
 * Kinds of the extra rows in result lists, given as the row layout: IssueItem keys a dynamic row
 * anew each time and a fixed row by its layout id.
 */
public final class ListItemType {
    public static final long LOAD_MORE = R.layout.tmgs_issue_dynamic_row;
    public static final long SECOND_SEARCH_NOTICE = R.layout.tmgs_issue_fixed_row;

    private ListItemType() {
    }
}
