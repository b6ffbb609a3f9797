/*
 * Keeps a crossword's grid of Cell objects as an interactive object, links each cell to its owner
 * and neighbours, and serializes the grid. It is built either from a cell array, where it also
 * derives its bounding box from the cells, or from saved JSON whose "specData" holds the type, the
 * counts and one object per cell. Letters travel separately: toExportJson writes them under
 * "cellsContent", and validateSpec reads that same shape back into the cells. cellAt maps a pixel
 * point to a cell, and computeHash builds a key from type, grid size, coarse bounds and the
 * pattern of EMPTY cells.
 */
package com.obnomex.pdf.model;

import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.ObjectType;

public final class CrosswordAnnotation extends InteractiveObject {
    protected CrosswordType type;
    /**
     * The grid is indexed cells[row][column], with these as its column and row counts.
     */
    protected int horizontalCellsCount;
    protected int verticalCellsCount;
    protected Cell[][] cells;
    /**
     * When set, cellAt shifts x left by the scaled width before testing cells.
     */
    private boolean mirrored = false;

    /**
     * Null slots stay empty and leave null neighbour links; one row makes SOLUTION_WORD, more rows
     * make GENERIC. The column count is read from cells[0], so at least one row is needed.
     */
    public CrosswordAnnotation(
            final int documentWidth,
            final int documentHeight,
            final Cell[][] cells
    ) {
        super(ObjectType.CROSSWORD);
        this.horizontalCellsCount = cells[0].length;
        this.verticalCellsCount = cells.length;
        this.type = (this.verticalCellsCount == 1) ? CrosswordType.SOLUTION_WORD : CrosswordType.GENERIC;
        this.cells = cells;
        // The box starts inverted, with left and top at the document size and right and bottom at
        // 0, so each non-null cell widens it; cells spanning x 10..50 and 20..60 give left 10 and
        // right 60.
        int left = documentWidth, top = documentHeight, right = 0, bottom = 0;

        for (int j = 0; j < cells.length; j++) {
            for (int i = 0; i < cells[j].length; i++) {
                final Cell cell = cells[j][i];

                if (cell != null) {
                    cell.crossword = this;

                    if (cell.getLeftBound() < left) {
                        left = cell.getLeftBound();
                    }

                    if (cell.getTopBound() < top) {
                        top = cell.getTopBound();
                    }

                    if (cell.getRightBound() > right) {
                        right = cell.getRightBound();
                    }

                    if (cell.getBottomBound() > bottom) {
                        bottom = cell.getBottomBound();
                    }

                    if (j > 0) {
                        cell.up = this.cells[j - 1][i];
                    }

                    if (j < this.verticalCellsCount - 1) {
                        cell.down = this.cells[j + 1][i];
                    }

                    if (i > 0) {
                        cell.left = this.cells[j][i - 1];
                    }

                    if (i < this.horizontalCellsCount - 1) {
                        cell.right = this.cells[j][i + 1];
                    }
                }
            }
        }

        setBounds(documentWidth, documentHeight, left, top, right, bottom);
    }

    /**
     * Unknown type names map to INVALID, and a cell stored as an empty JSON object stays null.
     */
    public CrosswordAnnotation(final JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        final JSONObject specData = jsonObject.optJSONObject("specData");
        final String type = specData.getString("type");
        this.type = (type.equals("GENERIC")) ? CrosswordType.GENERIC :
                (type.equals("SOLUTION_WORD")) ? CrosswordType.SOLUTION_WORD :
                        (type.equals("SUDOKU")) ? CrosswordType.SUDOKU : CrosswordType.INVALID;
        this.verticalCellsCount = specData.getInt("verticalCellsCount");
        this.horizontalCellsCount = specData.getInt("horizontalCellsCount");
        final JSONArray cells = specData.getJSONArray("cells");
        this.cells = new Cell[this.verticalCellsCount][this.horizontalCellsCount];

        for (int j = 0; j < this.verticalCellsCount; j++) {
            final JSONArray row = cells.getJSONArray(j);

            for (int i = 0; i < this.horizontalCellsCount; i++) {
                final JSONObject jsonCell = row.getJSONObject(i);

                if (jsonCell.length() > 0) {
                    final Cell cell = new Cell(jsonCell, i, j);
                    cell.crossword = this;
                    this.cells[j][i] = cell;
                }
            }
        }

        // Linking needs a second pass, because down and right neighbours are only created later in
        // the first pass.
        for (int j = 0; j < this.verticalCellsCount; j++) {
            for (int i = 0; i < this.horizontalCellsCount; i++) {
                final Cell cell = this.cells[j][i];

                if (cell != null) {
                    if (j > 0) {
                        cell.up = this.cells[j - 1][i];
                    }

                    if (j < this.verticalCellsCount - 1) {
                        cell.down = this.cells[j + 1][i];
                    }

                    if (i > 0) {
                        cell.left = this.cells[j][i - 1];
                    }

                    if (i < this.horizontalCellsCount - 1) {
                        cell.right = this.cells[j][i + 1];
                    }
                }
            }
        }
    }

    /**
     * Inverse of the name matching in the JSON constructor; INVALID falls past the switch.
     */
    public static String typeToString(final CrosswordType type) {
        switch (type) {
            case GENERIC:
                return "GENERIC";

            case SOLUTION_WORD:
                return "SOLUTION_WORD";

            case SUDOKU:
                return "SUDOKU";
        }

        return "INVALID";
    }

    /**
     * x and y are compared with the Px getters. Rows are scanned top to bottom and the first cell
     * whose inclusive edges contain the point wins, so a point on a shared border goes to the
     * earlier cell; null if none matches.
     */
    public final Cell cellAt(float x, final float y) {
        if (this.mirrored) {
            x -= getScaledWidth();
        }

        for (int j = 0; j < this.verticalCellsCount; j++) {
            for (int i = 0; i < this.horizontalCellsCount; i++) {
                final Cell cell = this.cells[j][i];

                if (cell != null) {
                    // Leaves the row as soon as a non-null cell shows y is more than one cell
                    // height outside it; for a cell spanning 100..120 that means y below 80 or
                    // above 140.
                    if (y < cell.getTopPx() - cell.getHeightPx() || y > cell.getBottomPx() + cell.getHeightPx()) {
                        break;
                    }

                    if (y >= cell.getTopPx() && y <= cell.getBottomPx() &&
                            x >= cell.getLeftPx() && x <= cell.getRightPx()) {
                        return cell;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Null cells are written as empty objects, which the JSON constructor reads back as null, so
     * the grid keeps its shape.
     */
    @Override
    protected final JSONObject createSpecData() throws JSONException {
        final JSONObject specData = new JSONObject();
        specData.put("type", this.type);
        specData.put("horizontalCellsCount", this.horizontalCellsCount);
        specData.put("verticalCellsCount", this.verticalCellsCount);
        final JSONArray rows = new JSONArray();

        for (int j = 0; j < this.cells.length; j++) {
            final JSONArray row = new JSONArray();

            for (int i = 0; i < this.cells[j].length; i++) {
                final Cell cell = this.cells[j][i];
                row.put(cell == null ? new JSONObject() : cell.toJson());
            }

            rows.put(row);
        }

        specData.put("cells", rows);
        return specData;
    }

    @SuppressWarnings("WeakerAccess")
    public final void setMirrored(final boolean mirrored) {
        this.mirrored = mirrored;
    }

    /**
     * Copies letters from a "cellsContent" grid shaped like toExportJson output into the non-null
     * cells, and a missing "c" clears a letter. Null input is valid and changes nothing. On any
     * exception the trace is printed and false is returned, but letters set before the failure
     * stay.
     */
    @Override
    public final boolean validateSpec(final JSONObject specData) {
        if (specData == null) {
            return true;
        } else {
            try {
                final JSONArray rows = specData.getJSONArray("cellsContent");

                for (int j = 0; j < this.cells.length; j++) {
                    final JSONArray row = rows.getJSONArray(j);

                    for (int i = 0; i < this.cells[j].length; i++) {
                        if (this.cells[j][i] != null) {
                            final JSONObject jsonCell = row.getJSONObject(i);
                            final String s = jsonCell.optString("c", null);
                            this.cells[j][i].setClue(s);
                        }
                    }
                }

                return true;
            } catch (final Throwable tr) {
                tr.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Source bounds are shifted right by 5, a floor division by 32, so edges of 100 and 127 both
     * add 3 to the key.
     */
    @Override
    public final String computeHash() {
        // name of the object type, resolved by the inherited overload
        final StringBuilder sb = new StringBuilder()
                .append("io")
                .append('_')
                .append(typeToString(getType()))
                .append('_')
                .append(this.horizontalCellsCount)
                .append('_')
                .append(this.verticalCellsCount)
                .append('_')
                .append(getSrcLeft() >> 5)
                .append('_')
                .append(getSrcTop() >> 5)
                .append('_')
                .append(getSrcRight() >> 5)
                .append('_')
                .append(getSrcBottom() >> 5);

        final CRC32 crc = new CRC32();
        int stacked = 0;
        int bits = 0;

        for (int j = 0; j < this.cells.length; j++) {
            for (int i = 0; i < this.cells[j].length; i++) {
                // Every eight slots the accumulated value goes to CRC32.update(int), which uses
                // only its low byte.
                if (stacked == Byte.SIZE) {
                    crc.update(bits);
                    stacked = 0;
                }

                final Cell cell = this.cells[j][i];

                // EMPTY cells set a 1 before the shift; null and other states leave a 0.
                if (cell != null && cell.getState() == CellState.EMPTY) {
                    bits |= 1;
                }

                bits <<= 1;
                stacked += 1;
            }
        }

        // Flushes a last group of fewer than eight slots.
        if (stacked > 0) {
            crc.update(bits);
        }

        final long crcValue = crc.getValue();
        sb.append('_').append(Long.toHexString(crcValue));
        return sb.toString();
    }

    /**
     * "ts" is the current time in whole seconds, and "cellsContent" has one object per slot,
     * holding "c" only when a letter exists.
     */
    @Override
    public final JSONObject toExportJson() throws JSONException {
        final JSONObject object = new JSONObject();
        final long ts = System.currentTimeMillis() / 1000L;
        object.put("ts", ts);
        final JSONArray rows = new JSONArray();

        for (int j = 0; j < this.cells.length; j++) {
            final JSONArray row = new JSONArray();

            for (int i = 0; i < this.cells[j].length; i++) {
                final Cell cell = this.cells[j][i];
                final String clue = cell == null ? null : cell.getClue();
                JSONObject jsonCell = new JSONObject();

                if (clue != null) {
                    jsonCell.put("c", clue);
                }

                row.put(jsonCell);
            }

            rows.put(row);
        }

        object.put("cellsContent", rows);
        return object;
    }

    /**
     * Returns the live array, so changes made through it reach this annotation.
     */
    @SuppressWarnings("WeakerAccess")
    public final Cell[][] getCells() {
        return this.cells;
    }

    @SuppressWarnings("WeakerAccess")
    public final CrosswordType getCrosswordType() {
        return this.type;
    }

    @SuppressWarnings("WeakerAccess")
    public final boolean isMirrored() {
        return this.mirrored;
    }
}
