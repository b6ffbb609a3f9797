package com.obnomex.pdf.model;

/**
 * State of one crossword grid square. Saved cells keep only NORMAL, EMPTY and BLOCK (see
 * Cell.toJson); the others describe cells while a grid is detected or played.
 */
public enum CellState {
    /** A square holding printed text, such as a clue. */
    NORMAL,

    /**
     * A square to be filled in: a detected square that matched the grid pattern, and one a tap
     * selects.
     */
    EMPTY,

    /** A blacked out square. */
    BLOCK,

    /** A square being typed into. */
    ENTRY,

    /** A square whose letter is filled in by the puzzle, and skipped while typing. */
    AUTOSOLVE
}
