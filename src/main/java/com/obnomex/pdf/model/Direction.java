/*
 * Defines integer direction codes: ACROSS is 1 and DOWN is 2.
 */
package com.obnomex.pdf.model;

public final class Direction {
    public static final int ACROSS = 1;
    public static final int DOWN = 2;
    private static final int[] CODES = new int[]{ACROSS, DOWN};

    protected Direction() {
    }
}
