package com.obnomex.pdf.interactive2;

import com.obnomex.pdf.model.CellState;

/**
 * Maps CellState constants to colour cases for ObjectPainter; each constant is offset by 1 since
 * the array starts at 0.
 */
final class SwitchMaps {

    static final int[] colorMap = new int[CellState.values().length];

    static {
        // A missing CellState field leaves that slot at 0 instead of failing class loading.
        try {
            colorMap[CellState.EMPTY - 1] = 1;
        } catch (NoSuchFieldError ignore) {
        }

        try {
            colorMap[CellState.ENTRY - 1] = 2;
        } catch (NoSuchFieldError ignore) {
        }

        try {
            colorMap[CellState.AUTOSOLVE - 1] = 3;
        } catch (NoSuchFieldError ignore) {
        }
    }

}
