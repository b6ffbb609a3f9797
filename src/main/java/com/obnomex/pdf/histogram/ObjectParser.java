/*
 * Detects grids of boxes on a page image by running GridScanner from a staggered lattice of seed
 * points and grouping scans whose cells agree. Each group with enough support becomes a
 * CrosswordAnnotation. Groups are kept in the order found, and each new group is compared against
 * the existing ones; a matching scan only joins the first matching group as a child. Once a group
 * has more than twenty children it gains merged bounds, and later seed points inside them are
 * skipped. After all points are tried, each group is merged and converted into Cell objects, which
 * are appended to a copy of the input list.
 */
package com.obnomex.pdf.histogram;

import com.obnomex.pdf.interactive.DefaultBoxDetectorConfig;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.model.BaseInteractiveDetector;
import com.obnomex.pdf.model.Cell;
import com.obnomex.pdf.model.CellState;
import com.obnomex.pdf.model.CrosswordAnnotation;

import java.util.ArrayList;
import java.util.List;

public final class ObjectParser extends BaseInteractiveDetector {
    public ObjectParser(DefaultBoxDetectorConfig aConf) {
        super(aConf);
    }

    /**
     * Builds a vSize by hSize array of fractional (x, y) seed points and returns it with its rows
     * reordered by stride, or null if reading the config fails.
     */
    private float[][][] createScanPoints() {
        try {
            int vSize = config.getInt("numScanPointsVertical");
            int hSize = config.getInt("numScanPointsHorizontal");
            int div = config.getInt("divide");
            float[][][] res = new float[vSize][hSize][2];
            for (int i = 0; i < vSize; i++) {
                for (int j = 0; j < hSize; j++) {
                    // Points sit at (j + 1)/hSize across and (i + 1)/vSize down. Even rows shift
                    // right by a tenth of a column and even columns shift down by a quarter of a
                    // row: with hSize 10, point (0, 0) has x = 0.1 + 0.01 = 0.11.
                    float valH = 1.0f / hSize;

                    float valV = 1.0f / vSize;

                    float valH2 = valH / 10f;
                    float valV2 = valV / 4f;
                    float x = ((j + 1) * valH) + (((i & 1) != 0) ? 0 : valH2);
                    float y = ((i + 1) * valV) + (((j & 1) != 0) ? 0 : valV2);
                    res[i][j][0] = x;
                    res[i][j][1] = y;
                }
            }

            // Rows are reordered by stride div: with div 2 and 6 rows the order is 0, 2, 4, 1, 3,
            // 5. Each row appears exactly once for any positive div.
            List<float[][]> ar = new ArrayList<float[][]>();
            for (int i = 0; i < div; i++)
                for (int j = i; j < res.length; j += div) ar.add(res[j]);


            for (int i = 0; i < res.length; i++) res[i] = ar.get(i);
            return res;
        } catch (Throwable e) {
            return null;
        }
    }

    @Override
    public final List<InteractiveObject> detect(int[][] pixels, List<InteractiveObject> aObjs) {
        try {
            List<InteractiveObject> nObjs;
            // The input list is copied so detections are appended without changing the caller's
            // list.
            nObjs = new ArrayList<InteractiveObject>(aObjs);
            int imageW = pixels[0].length;
            int imageH = pixels.length;
            int vCount = this.config.getInt("numScanPointsVertical");
            int hCount = this.config.getInt("numScanPointsHorizontal");
            double radius = this.config.getDouble("scanRadius");
            double minBoxWidthF = this.config.getDouble("minBoxWidth");
            // The seed points are built from the same two config counts as the loops below.
            float[][][] scanPoints = this.createScanPoints();

            List<ScanGroup> patchGroups = new ArrayList<ScanGroup>();
            for (int i = 0; i < vCount; i++) {
                for (int j = 0; j < hCount; j++) {
                    float sx = scanPoints[i][j][0];
                    float sy = scanPoints[i][j][1];

                    GridScanner scan = new GridScanner(this.config, pixels, sx, sy, radius, minBoxWidthF);
                    try {
                        // A seed inside any group's merged bounds is skipped before scanning;
                        // groups without merged bounds never cause a skip.
                        boolean withinBounds = false;
                        for (int p = 0; p < patchGroups.size(); p++) {
                            if (patchGroups.get(p).withinBounds(scan)) {
                                withinBounds = true;
                                break;
                            }
                        }
                        // a point inside an already merged group is skipped
                        if (withinBounds) continue;

                        scan.scan();

                        // Scans with three or more valid cells become groups; matches adds the new
                        // group as a child of the first group it agrees with, otherwise it starts
                        // a new group.
                        if (scan.validCount > 2) {
                            ScanGroup gr = ScanGroup.create(scan);
                            if (gr == null) break;
                            boolean matched = false;
                            for (int p = 0; p < patchGroups.size(); p++) {
                                if (patchGroups.get(p).matches(gr)) {
                                    matched = true;
                                    break;
                                }
                            }

                            if (!matched) {
                                patchGroups.add(gr);
                            }
                        }
                    } catch (Throwable t) {
                        // A failure on one seed point is printed and the loop moves on to the next
                        // point.
                        System.out.println("EX: " + t.toString());
                    }
                }
            }

            for (int p = 0; p < patchGroups.size(); p++) {

                ScanGroup gr = patchGroups.get(p);
                // A group with fewer than five members, or with no slot supported by enough of
                // them, merges to null and produces no annotation.
                gr = gr.merge();
                if (gr == null) continue;
                // The Cell grid keeps the merged group's shape; each Cell gets its column, its row
                // and its pixel edges.
                Cell[][] cells = new Cell[gr.rowCount][gr.colCount];
                for (int row = 0; row < gr.cells.length; row++) {
                    for (int col = 0; col < gr.cells[row].length; col++) {
                        ScanCell cell = gr.cells[row][col];
                        if (cell == null) continue;
                        // Cells that fail matching still become Cell objects, marked NORMAL, while
                        // matched cells become EMPTY squares to fill in; null slots stay empty.
                        CellState state = CellState.NORMAL;
                        if (cell.isMatched()) state = CellState.EMPTY;

                        Cell cdCell = new Cell(state, col, row, cell.getLeft(), cell.getTop(), cell.getRight(), cell.getBottom());
                        cells[row][col] = cdCell;
                    }
                }
                CrosswordAnnotation cw = new CrosswordAnnotation(imageW, imageH, cells);
                cw.scaleTo(imageW, imageH);
                nObjs.add(cw);
            }
            return nObjs;
        } catch (Throwable t) {
            // Any failure outside the per-point handler makes detect return null instead of a
            // list.
            return null;
        }
    }
}
