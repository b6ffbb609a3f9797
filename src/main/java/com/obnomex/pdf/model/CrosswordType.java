/*
 * The kinds of crossword an annotation can have.
 */
package com.obnomex.pdf.model;

public enum CrosswordType {
    /** 0 */
    INVALID,

    /** 1 */
    GENERIC,

    /** 2 */
    SOLUTION_WORD,

    /** 3 */
    SUDOKU
}
