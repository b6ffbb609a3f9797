/*
 * Holds one scan's cell grid with the pixel bounds of its cell centres, and collects later scans
 * that agree with it as children. matches decides agreement slot by slot. After more than twenty
 * children, matches also computes a merged group, whose averaged bounds withinBounds uses to skip
 * seed points. merge combines the group and its children into one grid, keeping in each slot a
 * matched cell that enough members share.
 */
package com.obnomex.pdf.histogram;

import java.util.ArrayList;
import java.util.List;

public final class ScanGroup {
    /**
     * Centres within this many pixels on both axes count as agreeing.
     */
    protected static int TOLERANCE = 2;
    /**
     * Fraction of matched slots that must agree for a scan to join the group.
     */
    protected static float MATCH_RATIO = 0.8f;
    /**
     * Fraction of members that must have a slot matched for merge to keep it, with a floor of two.
     */
    protected static float MIN_SUPPORT_RATIO = .2f;
    protected List<ScanGroup> children = new ArrayList<>();
    /**
     * Snapshot taken once, when the group first has more than twenty children; null until then.
     */
    protected ScanGroup merged = null;
    protected ScanCell cells[][];
    protected int imageWidth;
    protected int imageHeight;
    protected int rowCount;
    protected int colCount;
    protected int minX;
    protected int minY;
    protected int maxX;
    protected int maxY;

    protected ScanGroup() {
    }

    public static ScanGroup create(GridScanner scan) {
        // Three or more valid cells mean the start cell passed, so scan.cells is set below.
        if (scan.validCount < 3) return null;

        ScanGroup gr = new ScanGroup();
        gr.imageWidth = scan.imageWidth;
        gr.imageHeight = scan.imageHeight;

        // The scanner's cell array is shared by reference, not copied.
        gr.cells = scan.cells;
        gr.rowCount = gr.cells.length;
        gr.colCount = gr.cells[0].length;
        // Bounds start inverted, at the image size and at zero, and they include the centres of
        // unmatched cells too.
        gr.minX = scan.imageWidth;
        gr.minY = scan.imageHeight;

        for (int i = 0; i < gr.rowCount; i++) {
            for (int c = 0; c < gr.colCount; c++) {
                ScanCell cell = gr.cells[i][c];
                if (cell == null) continue;

                if (cell.getCenterX() < gr.minX) gr.minX = cell.getCenterX();
                if (cell.getCenterX() > gr.maxX) gr.maxX = cell.getCenterX();
                if (cell.getCenterY() < gr.minY) gr.minY = cell.getCenterY();
                if (cell.getCenterY() > gr.maxY) gr.maxY = cell.getCenterY();
            }
        }

        return gr;
    }

    public final ScanGroup merge() {
        List<ScanGroup> nw = new ArrayList<ScanGroup>();
        nw.add(this);
        nw.addAll(children);
        // Fewer than five members in total means no merge.
        if (nw.size() < 5) return null;
        int supportThreshold = nw.size();
        // With 21 members, round(0.2 * 21) = 4 of them must match a slot; with 5 members the floor
        // of 2 applies.
        supportThreshold = Math.max(Math.round(MIN_SUPPORT_RATIO * supportThreshold), 2);

        ScanGroup mg = new ScanGroup();
        mg.cells = new ScanCell[rowCount][colCount];
        int marksFound = 0;

        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < colCount; j++) {
                int matchCount = 0;
                for (int l = 0; l < nw.size(); l++) {
                    ScanCell cell = nw.get(l).cells[i][j];
                    if (cell == null) continue;
                    // The cell that brings the count to the threshold is kept, so it comes from
                    // the earliest supporting members in list order.
                    if (cell.isMatched() && ++matchCount >= supportThreshold) {
                        mg.cells[i][j] = cell;
                        marksFound++;
                        break;
                    }
                }
            }
        }
        if (marksFound == 0) return null;


        // The merged bounds are the integer mean of each member's bounds.
        for (int i = 0; i < nw.size(); i++) {
            ScanGroup gr = nw.get(i);
            mg.minX += gr.minX;
            mg.minY += gr.minY;
            mg.maxX += gr.maxX;
            mg.maxY += gr.maxY;
        }

        mg.minX /= nw.size();
        mg.minY /= nw.size();
        mg.maxX /= nw.size();
        mg.maxY /= nw.size();
        mg.imageWidth = imageWidth;
        mg.imageHeight = imageHeight;
        mg.rowCount = rowCount;
        mg.colCount = colCount;

        return mg;
    }

    public final boolean matches(ScanGroup scan) {
        // Only grids of identical shape can match.
        if (scan.cells.length != rowCount || scan.cells[0].length != colCount) return false;
        int matchCount = 0;
        int totalCount = 0;
        for (int i = 0; i < this.rowCount; i++) {
            for (int j = 0; j < this.colCount; j++) {
                ScanCell mc = this.cells[i][j];
                ScanCell cc = scan.cells[i][j];
                if (mc == null && cc == null) continue;
                // Slots where either side matched form the denominator; only slots where both
                // matched with centres within TOLERANCE count as agreement. If neither grid has a
                // matched slot, 0/0 gives NaN and the comparison fails.
                if ((mc != null && mc.isMatched()) || (cc != null && cc.isMatched())) totalCount++;
                if (mc == null || cc == null) continue;


                int errorX = Math.abs(mc.getCenterX() - cc.getCenterX());
                int errorY = Math.abs(mc.getCenterY() - cc.getCenterY());

                if (mc.isMatched() && cc.isMatched() && errorX <= TOLERANCE && errorY <= TOLERANCE)
                    matchCount++;

            }
        }

        float score = matchCount / (float) totalCount;
        if (score >= MATCH_RATIO) {
            children.add(scan);
            // Agreeing scans are still added as children after merged is set, but merged is not
            // computed again.
            if (children.size() > 20 && merged == null) {
                merged = merge();
            }
            return true;
        } else return false;
    }

    public final boolean withinBounds(GridScanner aScan) {
        // Without a snapshot no point counts as covered; the scanner's seed pixel is tested
        // inclusively against the averaged centre bounds.
        if (merged == null) return false;

        int x = aScan.x;
        int y = aScan.y;
        if (x < merged.minX) return false;
        if (x > merged.maxX) return false;
        if (y < merged.minY) return false;
        if (y > merged.maxY) return false;
        return true;
    }
}
