/*
 * Draws crossword annotations onto an Android canvas. The caller first stores the selected cell
 * and a direction with setSelection, and draw then walks the object list and renders each
 * crossword. The selected cell is filled, an arrow glyph goes in its next cell along the stored
 * direction, the other cells of the current word are shaded, and EMPTY cells show their clue text.
 * The current word comes from Cell.getWordCells, so it follows the direction last stored by
 * Cell.resolveAcross or resolveDown, not selectionMode. When an object is not highlighted, a
 * rounded box with a text label is drawn over its centre.
 */
package com.obnomex.pdf.interactive2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.ObjectType;
import com.obnomex.pdf.model.Cell;
import com.obnomex.pdf.model.CrosswordAnnotation;
import com.obnomex.pdf.model.Direction;
import com.obnomex.resource.Strings;

import java.util.List;

public final class CrosswordRenderer {
    /**
     * Reused for the label box on every draw instead of allocating a rectangle each time.
     */
    protected RectF bounds = new RectF();
    /**
     * Set by setSelection; while null, no cell matches it and the word-shading branch is skipped
     * too.
     */
    protected Cell selectedCell;
    /**
     * Compared with Direction.ACROSS and Direction.DOWN to place the arrow; any other value draws
     * no arrow.
     */
    protected int selectionMode;
    protected Paint highlightPaint;
    protected Paint relatedPaint;
    protected Paint textPaint;
    protected Paint arrowPaint;
    protected Paint backgroundPaint;
    protected Paint labelPaint;
    /**
     * Read from resources once, at construction.
     */
    protected String label;

    public CrosswordRenderer(final Context context) {
        highlightPaint = new Paint();
        highlightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        highlightPaint.setColor(0x4D00FFFF);

        relatedPaint = new Paint();
        relatedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        relatedPaint.setColor(0x1A000000);

        textPaint = new Paint();
        textPaint.setColor(0xFF000000);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);

        arrowPaint = new Paint();
        arrowPaint.setColor(0xFF000000);
        arrowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        arrowPaint.setTextAlign(Paint.Align.CENTER);
        arrowPaint.setAntiAlias(true);
        Typeface boldFont = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
        arrowPaint.setTypeface(boldFont);

        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        backgroundPaint.setColor(0x80000000);
        backgroundPaint.setAntiAlias(true);

        labelPaint = new Paint();
        labelPaint.setColor(0xFFFFFFFF);
        labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setAntiAlias(true);
        label = context.getText(Strings.CROSSWORD).toString();
    }

    /**
     * The object must be a CROSSWORD, because it is cast to CrosswordAnnotation to reach its grid.
     * The pixel width of each non-null cell is summed along the way so that the label box can be
     * sized from the average cell width.
     */
    private void drawCrossword(final Canvas canvas, final InteractiveObject o) {
        if (o.getType() != ObjectType.CROSSWORD) {
            throw new IllegalArgumentException();
        }

        canvas.save();
        final Cell[][] cells = ((CrosswordAnnotation) o).getCells();
        int sumCellWidth = 0;
        int nbCells = 0;

        for (int j = 0; j < cells.length; j++) {
            for (int i = 0; i < cells[j].length; i++) {
                // The selection highlight and the word shading are drawn only when this call
                // returns false.
                final boolean noClues = InteractiveObjectManager.getInstance().isTypeEnabled(ObjectType.CROSSWORD);
                final Cell cell = cells[j][i];

                if (cell != null) {
                    sumCellWidth += cell.getWidthPx();
                    nbCells += 1;

                    // The selected cell gets the highlight and is kept out of the word shading in
                    // the else branch.
                    if (cell == selectedCell && !noClues) {
                        canvas.drawRect(cell.getLeftPx(), cell.getTopPx(), cell.getRightPx(), cell.getBottomPx(),
                                highlightPaint);

                        if (selectionMode == Direction.ACROSS && cell.getRightCell() != null) {
                            // The glyph is 80% of the next cell's height; drawText places text by
                            // its baseline, so the y value is pushed below the cell centre.
                            arrowPaint.setTextSize(cell.getRightCell().getHeightPx() * 0.8f);
                            canvas.drawText(
                                    "\u21e8",
                                    cell.getRightCell().getCenterX(),
                                    cell.getRightCell().getCenterY() + arrowPaint.getTextSize() * 0.16f,
                                    arrowPaint
                            );
                        } else if (selectionMode == Direction.DOWN && cell.getDownCell() != null) {
                            arrowPaint.setTextSize(cell.getDownCell().getHeightPx() * 0.8f);
                            canvas.drawText(
                                    "\u21e9",
                                    cell.getDownCell().getCenterX(),
                                    cell.getDownCell().getCenterY() + arrowPaint.getTextSize() * 0.30f,
                                    arrowPaint
                            );
                        }
                    } else if (selectedCell != null && !noClues && Cell.indexIn(cell, selectedCell.getWordCells()) >= 0) {
                        canvas.drawRect(cell.getLeftPx(), cell.getTopPx(), cell.getRightPx(), cell.getBottomPx(),
                                relatedPaint);
                    }

                    // Only EMPTY cells draw text; the NORMAL and BLOCK branches only change
                    // textPaint's colour, which the EMPTY branch sets again before drawing.
                    switch (cell.getState()) {
                        case NORMAL:
                            textPaint.setColor(0x99FFFF00);
                            break;

                        case EMPTY:
                            textPaint.setColor(0xFF000000);
                            // For a 50 px tall cell the text size is 40 and the baseline sits 40 *
                            // 0.4 = 16 px below the centre.
                            textPaint.setTextSize(cell.getHeightPx() * 0.8f);

                            if (cell.getClue() != null) {
                                canvas.drawText(
                                        cell.getClue(),
                                        cell.getCenterX(),
                                        cell.getCenterY() + textPaint.getTextSize() * 0.4f,
                                        textPaint
                                );
                            }
                            break;

                        case BLOCK:
                            textPaint.setColor(0x99FF0000);
                            break;
                    }
                }
            }
        }

        if (!o.isHighlighted()) {
            // Integer average: widths 30, 31 and 32 give 93 / 3 = 31.
            final int avgCellWidth = sumCellWidth / nbCells;
            // The box is six average cells wide and two tall, centred on the object; with an
            // average of 40 it is 240 by 80 and its left edge is centerX - 120.
            final int width = avgCellWidth * 6;
            final int height = avgCellWidth * 2;
            final int left = o.getCenterX() - (width >> 1);
            final int top = o.getCenterY() - (height >> 1);
            bounds.set(left, top, left + width, top + height);
            // avg/2 + avg/4 via shifts, so an average of 40 gives a text size of 20 + 10 = 30; the
            // corner radius below is one average cell width.
            labelPaint.setTextSize((avgCellWidth >> 1) + (avgCellWidth >> 2));
            canvas.drawRoundRect(bounds, avgCellWidth, avgCellWidth, backgroundPaint);
            canvas.drawText(label, o.getCenterX(), o.getCenterY() + labelPaint.getTextSize() * 0.4f, labelPaint);
        }

        canvas.restore();
    }

    /**
     * Objects are drawn in list order, and only CROSSWORD entries produce output here.
     */
    public final void draw(final Canvas canvas, final List<InteractiveObject> objects) {
        int nbBoxes = 0;

        for (final InteractiveObject o : objects) {
            switch (o.getType()) {
                case BOX:
                    final String boxId = "BOX-".concat(Integer.toString(nbBoxes++));
                    break;

                case CROSSWORD:
                    drawCrossword(canvas, o);
                    break;
            }
        }
    }

    /**
     * Takes effect on the next draw; a null cell removes the highlight and the shading.
     */
    public final void setSelection(final Cell cell, final int mode) {
        this.selectedCell = cell;
        this.selectionMode = mode;
    }
}
