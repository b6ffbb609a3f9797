package com.obnomex.pdf.interactive2;

import com.obnomex.pdf.model.CellState;

/**
 * Maps CellState constants, by ordinal, to colour cases for ObjectPainter.
 */
final class SwitchMaps {

    /**
     * Filled once when the class loads, with one slot per CellState. States other than EMPTY,
     * ENTRY and AUTOSOLVE keep 0, which matches no case.
     */
    static final int[] colorMap = new int[CellState.values().length];

    static {
        try {
            colorMap[CellState.EMPTY.ordinal()] = 1;
        } catch (NoSuchFieldError ignore) {
        }

        try {
            colorMap[CellState.ENTRY.ordinal()] = 2;
        } catch (NoSuchFieldError ignore) {
        }

        try {
            colorMap[CellState.AUTOSOLVE.ordinal()] = 3;
        } catch (NoSuchFieldError ignore) {
        }
    }

}
