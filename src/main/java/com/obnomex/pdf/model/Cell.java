/*
 * Models one crossword square: its state, its letter, its bounds in source units and links to its
 * four neighbours, which CrosswordAnnotation fills in after building the grid. Words are found by
 * walking those links through neighbours in state EMPTY and are cached on the cells of the word.
 * resolveAcross and resolveDown pick a typing direction from the neighbours and their letters and
 * store it in a static field that getWordCells reads. Until one of them has run, getWordCells
 * returns null. Pixel positions come from the owning crossword's scale factors, and toJson and the
 * JSON constructor use the same short keys.
 */
package com.obnomex.pdf.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Cell {
    /**
     * Owning annotation, set by CrosswordAnnotation; the pixel getters and resolveAcross
     * dereference it.
     */
    protected CrosswordAnnotation crossword;
    /**
     * Only neighbours in state EMPTY join words and pass the has*Cell checks.
     */
    protected CellState state;
    protected int column;
    protected int row;
    /**
     * Unscaled source bounds, kept in the left, top, right, bottom order of the "b" JSON array.
     */
    protected int leftBound;
    protected int topBound;
    protected int rightBound;
    protected int bottomBound;
    /**
     * The cell's letter; null means unfilled, which is what hasClue and isEmpty test, apart from
     * state.
     */
    protected String clue;
    /**
     * Neighbour links; null at the grid edge or next to a slot that holds no cell.
     */
    protected Cell left;
    protected Cell up;
    protected Cell right;
    protected Cell down;
    /**
     * Cached words; a cell whose walk reaches a cell that already holds the array reuses that same
     * array.
     */
    protected Cell[] acrossWord;
    protected Cell[] downWord;
    /**
     * Static, so one last resolved direction is shared by every cell of every crossword.
     */
    protected static int lastResult;

    public Cell(final CellState state, final int column, final int row, final int left, final int top, final int right,
                final int bottom) {
        this.state = state;
        this.column = column;
        this.row = row;
        leftBound = left;
        topBound = top;
        rightBound = right;
        bottomBound = bottom;
    }

    /**
     * "t" of "n" gives NORMAL, "e" gives EMPTY and any other string gives BLOCK; "c" is optional,
     * while a missing "t" or "b" throws JSONException.
     */
    public Cell(final JSONObject cell, final int column, final int row) throws JSONException {
        final String s = cell.getString("t");
        this.state = "n".equals(s) ? CellState.NORMAL : ("e".equals(s) ? CellState.EMPTY : CellState.BLOCK);
        this.column = column;
        this.row = row;
        this.clue = cell.optString("c", null);
        final JSONArray bounds = cell.getJSONArray("b");
        this.leftBound = bounds.getInt(0);
        this.topBound = bounds.getInt(1);
        this.rightBound = bounds.getInt(2);
        this.bottomBound = bounds.getInt(3);
    }

    /**
     * Matches by reference, not equals; returns -1 for a null array or when the cell is absent.
     */
    public static int indexIn(final Cell which, final Cell[] within) {
        if (within == null)
            return -1;

        for (int i = 0; i < within.length; i++) {
            if (within[i] == which)
                return i;
        }

        return -1;
    }

    public static void setLastResult(final int direction) {
        lastResult = direction;
    }

    public static int getLastResult() {
        return lastResult;
    }

    /**
     * Walks left while the left neighbour is EMPTY to find the word start, then right to count the
     * length. In a row BLOCK, E, E, E, BLOCK, a call on the third square moves to the second,
     * counts 3 and fills a 3-cell array from left to right. With no EMPTY neighbours either side,
     * the word is just this cell.
     */
    public final Cell[] getAcrossWord() {
        if (this.acrossWord != null)
            return this.acrossWord;

        Cell psif = this;

        while (psif.left != null) {
            if (psif.left.state != CellState.EMPTY) {
                break;
            }

            psif = psif.left;

            // If a cell passed on the way already holds its word, that array is reused, so cells
            // of one word share a single array.
            if (psif.acrossWord != null) {
                this.acrossWord = psif.acrossWord;
                return psif.acrossWord;
            }
        }

        int s = 1;
        Cell next = psif;

        while (next.right != null) {
            if (next.right.state != CellState.EMPTY) {
                break;
            }

            next = next.right;
            s += 1;

            if (next.acrossWord != null) {
                this.acrossWord = next.acrossWord;
                return next.acrossWord;
            }
        }

        // psif still points at the word start, so the fill below covers the same run that was
        // counted.
        this.acrossWord = new Cell[s];

        for (int j = 0; j < this.acrossWord.length; j++) {
            this.acrossWord[j] = psif;
            psif = psif.right;
        }

        return this.acrossWord;
    }

    /**
     * Same walk as getAcrossWord, done vertically through the up and down links.
     */
    public final Cell[] getDownWord() {
        if (this.downWord != null)
            return this.downWord;

        Cell psif = this;

        while (psif.up != null) {
            if (psif.up.state != CellState.EMPTY) {
                break;
            }

            psif = psif.up;

            if (psif.downWord != null) {
                this.downWord = psif.downWord;
                return psif.downWord;
            }
        }

        int s = 1;
        Cell next = psif;

        while (next.down != null) {
            if (next.down.state != CellState.EMPTY) {
                break;
            }

            next = next.down;
            s += 1;

            if (next.downWord != null) {
                this.downWord = next.downWord;
                return next.downWord;
            }
        }

        this.downWord = new Cell[s];

        for (int j = 0; j < this.downWord.length; j++) {
            this.downWord[j] = psif;
            psif = psif.down;
        }

        return this.downWord;
    }

    /**
     * Chooses ACROSS or DOWN from the two word lengths and from which neighbours are EMPTY and
     * hold letters, then stores the result in lastResult. The cell must already have a crossword,
     * because verticalCellsCount is read through it.
     */
    public final int resolveAcross() {
        final Cell[] ac = this.getAcrossWord();
        final Cell[] dw = this.getDownWord();
        int r;

        // A short across run with a longer down run on the first or last row goes DOWN straight
        // away; on row 0, with an across word of 1 and a down word of 5, the result is DOWN.
        if (ac.length <= 2 && dw.length > 2 &&
                (this.row == 0 || this.row == this.crossword.verticalCellsCount - 1)) {
            lastResult = Direction.DOWN;
            return getLastResult();
        }

        // && binds tighter than ||, so any top-level || alternative that holds gives ACROSS.
        // Second alternative example: no EMPTY right neighbour, plus EMPTY left and down
        // neighbours that both hold letters, gives ACROSS. has*Cell tests state while hasClue and
        // isEmpty test the letter, so many checks pair both kinds.
        if (ac.length > 2 && dw.length <= 2 &&
                (dw[0].column == 0 || dw[dw.length - 1].row == this.crossword.verticalCellsCount - 1)
                ||
                !this.hasRightCell() && this.hasLeftCell() && this.left.hasClue() &&
                        this.hasDownCell() && this.down.hasClue()
                ||
                (!this.hasDownCell() || !this.down.isEmpty() || !this.hasUpCell() || !this.up.hasClue() ||
                        !this.hasRightCell() || !this.right.hasClue())
                && (this.hasDownCell() && this.down.isEmpty() && this.hasUpCell() && this.up.isEmpty() &&
                        this.hasLeftCell() && this.left.hasClue() && this.hasRightCell()
                || (!this.hasRightCell() || !this.right.isEmpty() || !this.hasLeftCell() || !this.left.isEmpty() ||
                        !this.hasUpCell() || !this.up.hasClue() || !this.hasDownCell())
                && (this.hasDownCell() && this.down.hasClue() && this.hasUpCell() &&
                        this.hasLeftCell() && this.left.hasClue() && this.hasRightCell()
                || (!this.hasRightCell() || !this.right.isEmpty() || this.hasLeftCell() ||
                        !this.hasUpCell() || !this.up.hasClue() || !this.hasDownCell())
                && (this.row == 0 && this.column == 0 && this.hasRightCell()
                || (this.row != 0 || !this.hasDownCell())
                && (this.column == 0 && this.hasRightCell()
                || !this.hasLeftCell() && this.hasRightCell()
                || (this.hasUpCell() || !this.hasDownCell())
                && (!this.hasDownCell() && this.hasRightCell()
                || (this.hasRightCell() || !this.hasDownCell())
                && (!this.hasRightCell() && !this.hasDownCell() && this.hasLeftCell() && !this.hasUpCell()
                || (this.hasRightCell() || this.hasDownCell() || this.hasLeftCell() || !this.hasUpCell())
                && (!this.hasRightCell() && !this.hasDownCell() && this.hasUpCell() && this.up.isEmpty() &&
                        this.hasLeftCell() && this.left.hasClue()
                || (this.hasRightCell() || this.hasDownCell() || !this.hasUpCell() || !this.up.hasClue() ||
                        !this.hasLeftCell() || !this.left.isEmpty())
                && (!this.hasRightCell() && !this.hasDownCell() && this.hasUpCell() && this.up.hasClue() &&
                        this.hasLeftCell() && this.left.hasClue()
                || this.hasRightCell() || !this.hasDownCell()))))))))
        ) {
            r = Direction.ACROSS;
        } else {
            r = Direction.DOWN;
        }

        lastResult = r;
        return getLastResult();
    }

    /**
     * Uses the clue letters already filled in to guess which word is being typed. It may return
     * 0, which also clears the shared result so no word is highlighted.
     */
    public final int resolveDown() {
        // iac and idw are this cell's positions in ac and dw. The checks run in order and the
        // first match wins, so a cell that ends both words, with letters before it in each,
        // resolves ACROSS.
        final Cell[] ac = this.getAcrossWord();
        final Cell[] dw = this.getDownWord();
        final int iac = indexIn(this, ac);
        final int idw = indexIn(this, dw);
        int r;

        if (ac[ac.length - 1] == this && this.hasLeftCell() && this.left.hasClue()) {
            r = Direction.ACROSS;
        } else if (dw[dw.length - 1] == this && this.hasUpCell() && this.up.hasClue()) {
            r = Direction.DOWN;
        } else if (iac > 0 && ac[iac - 1].hasClue() &&
                (idw == 0 || dw[idw - 1].isEmpty()
                )) {
            r = Direction.ACROSS;
        } else if (idw > 0 && dw[idw - 1].hasClue()) {
            if (iac == 0) {
                r = Direction.DOWN;
            } else if (ac[iac - 1].isEmpty()) {
                r = Direction.DOWN;
            } else {
                r = 0;
            }
        } else {
            r = 0;
        }

        lastResult = r;
        return getLastResult();
    }

    public final boolean hasClue() {
        return this.clue != null;
    }

    /**
     * Tests the letter, not the state: an EMPTY-state cell that holds a letter is not isEmpty.
     */
    public final boolean isEmpty() {
        return this.clue == null;
    }

    /**
     * BLOCK, or any other state, is written as "", which the JSON constructor reads back as BLOCK;
     * any exception makes this return null instead of throwing.
     */
    public final JSONObject toJson() {
        try {
            String s;

            switch (this.state) {
                case NORMAL:
                    s = "n";
                    break;

                case EMPTY:
                    s = "e";
                    break;

                default:
                    s = "";
                    break;
            }

            final JSONObject object = new JSONObject();
            object.put("t", s);

            if (this.clue != null) {
                object.put("c", this.clue);
            }

            final JSONArray bounds = new JSONArray();
            bounds.put(this.leftBound);
            bounds.put(this.topBound);
            bounds.put(this.rightBound);
            bounds.put(this.bottomBound);
            object.put("b", bounds);
            return object;
        } catch (final Throwable tries) {
        }

        return null;
    }

    public final void setClue(final String clue) {
        this.clue = clue;
    }

    @SuppressWarnings("WeakerAccess")
    public final CrosswordAnnotation getCrossword() {
        return this.crossword;
    }

    public final int getLeftBound() {
        return this.leftBound;
    }

    public final int getTopBound() {
        return this.topBound;
    }

    public final int getRightBound() {
        return this.rightBound;
    }

    public final int getBottomBound() {
        return this.bottomBound;
    }

    /**
     * Source bound times the crossword's scale, rounded to a whole pixel: a scaleX of 1.5 with
     * leftBound 11 gives 16.5, which rounds to 17.
     */
    public final int getLeftPx() {
        return (int) Math.round(this.crossword.scaleX * this.leftBound);
    }

    public final int getTopPx() {
        return (int) Math.round(this.crossword.scaleY * this.topBound);
    }

    public final int getRightPx() {
        return (int) Math.round(this.crossword.scaleX * this.rightBound);
    }

    public final int getBottomPx() {
        return (int) Math.round(this.crossword.scaleY * this.bottomBound);
    }

    /**
     * Width is taken from two rounded edges, so it can differ by a pixel from rounding the scaled
     * width directly.
     */
    public final int getWidthPx() {
        return this.getRightPx() - this.getLeftPx();
    }

    public final int getHeightPx() {
        return this.getBottomPx() - this.getTopPx();
    }

    @SuppressWarnings("WeakerAccess")
    public final int getCenterX() {
        // >> 1 halves and rounds down: edges 10 and 15 give 12.
        return (this.getLeftPx() + this.getRightPx()) >> 1;
    }

    @SuppressWarnings("WeakerAccess")
    public final int getCenterY() {
        return (this.getTopPx() + this.getBottomPx()) >> 1;
    }

    public final CellState getState() {
        return this.state;
    }

    public final String getClue() {
        return this.clue;
    }

    @SuppressWarnings("WeakerAccess")
    public final Cell getLeftCell() {
        return this.left;
    }

    /**
     * True only for an existing neighbour in state EMPTY; a NORMAL or BLOCK neighbour counts as
     * absent, as in the three checks below.
     */
    public final boolean hasLeftCell() {
        return this.left != null &&
                this.left.state == CellState.EMPTY;
    }

    @SuppressWarnings("WeakerAccess")
    public final Cell getUpCell() {
        return this.up;
    }

    public final boolean hasUpCell() {
        return this.up != null &&
                this.up.state == CellState.EMPTY;
    }

    @SuppressWarnings("WeakerAccess")
    public final Cell getRightCell() {
        return this.right;
    }

    public final boolean hasRightCell() {
        return this.right != null &&
                this.right.state == CellState.EMPTY;
    }

    @SuppressWarnings("WeakerAccess")
    public final Cell getDownCell() {
        return this.down;
    }

    public final boolean hasDownCell() {
        return this.down != null &&
                this.down.state == CellState.EMPTY;
    }

    /**
     * Follows the shared last resolved direction. Returns null before any resolve call or after
     * resolveDown returned 0.
     */
    public final Cell[] getWordCells() {
        if (lastResult == Direction.ACROSS) {
            return this.getAcrossWord();
        } else if (lastResult == Direction.DOWN) {
            return this.getDownWord();
        }

        return null;
    }
}
