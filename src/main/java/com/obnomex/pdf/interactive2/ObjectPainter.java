/*
 * Draws an overlay for each crossword on a page. Every cell is filled with a colour chosen by its
 * state, the crossword's bounds are outlined, and a label with its running number and type name is
 * written near the top-left corner. PageObjects calls drawObjects only when the manager's
 * renderEnabled is set.
 */
package com.obnomex.pdf.interactive2;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.ObjectType;
import com.obnomex.pdf.model.Cell;
import com.obnomex.pdf.model.CrosswordAnnotation;

import java.util.List;

public final class ObjectPainter {

    protected Paint strokePaint;
    protected Paint fillPaint;

    public ObjectPainter() {
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(3f);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    private void drawCrossword(Canvas canvas, InteractiveObject object, String text) {
        if (object.getType() != ObjectType.CROSSWORD)
            throw new IllegalArgumentException();

        canvas.save();
        CrosswordAnnotation crossword = (CrosswordAnnotation) object;

        for (int y = 0; y < crossword.getCells().length; ++y) {
            for (int x = 0; x < crossword.getCells()[y].length; ++x) {
                Cell cell = crossword.getCells()[y][x];
                if (cell == null)
                    continue;

                // SwitchMaps turns the state into a case number. A state that maps to 0 matches no
                // case and keeps the colour the paint had before.
                switch (SwitchMaps.colorMap[cell.getState().ordinal()]) {
                    case 1: // empty
                        fillPaint.setColor(0x99FF0000);
                        break;
                    case 2: // entry
                        fillPaint.setColor(0x99FFFF00);
                        break;
                    case 3: // autosolve
                        fillPaint.setColor(0x9900FF00);
                        break;
                }
                canvas.drawRect(cell.getLeftPx(), cell.getTopPx(), cell.getRightPx(), cell.getBottomPx(), fillPaint);
            }
        }

        strokePaint.setColor(0xff00ffff);
        canvas.drawRect(crossword.getLeft(), crossword.getTop(), crossword.getRight(), crossword.getBottom(), strokePaint);

        fillPaint.setColor(0xffff00ff);
        fillPaint.setTextSize(40f);
        // The text baseline is 40 px below the top edge and the text size is 40, so the label sits
        // just inside the box, 20 px from its left edge.
        canvas.drawText(text, crossword.getLeft() + 20, crossword.getTop() + 40, fillPaint);

        canvas.restore();
    }

    public void drawObjects(Canvas canvas, List<InteractiveObject> objects) {
        // Crosswords are numbered in list order from 0. Example label: 0 followed by a dash and
        // typeToString's name. Objects of other types are skipped.
        int crosswordCount = 0;

        for (InteractiveObject object : objects) {
            switch (object.getType()) {
                case CROSSWORD:
                    drawCrossword(canvas, object, Integer.toString(crosswordCount) + "-" + CrosswordAnnotation.typeToString(((CrosswordAnnotation) object).getCrosswordType()));
                    crosswordCount++;
                    break;
            }
        }
    }

}
