/*
 * Integer ids 1 to 3 for the date, group and mode buttons; FILTER_ID is the same value as GROUP.
 */
package com.obnomex.p4p.tmgs;

/**
 * The buttons of a TMGSFilterPanel.
 */
public final class FilterButton {
    public static final int DATE = 1;
    public static final int GROUP = 2;
    public static final int MODE = 3;

    // the button of the group (pdf place id) filter
    public static final int FILTER_ID = GROUP;

    private FilterButton() {
    }
}
