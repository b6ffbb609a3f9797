/*
 * Finds a grid of similarly sized boxes around one seed point in a pixel image. The constructor
 * turns fractional page coordinates into pixels. scan then builds a histogram around the seed,
 * grows a start cell and probes its eight neighbours using that cell's size. From each aligned
 * match it floods outward using the averaged size. Results land in a sparse matrix that is cropped
 * to the matched extent and left in cells, with validCount recording how many cells passed.
 * Callers must run scan before reading cells or validCount; until then cells is null and
 * validCount is zero.
 */
package com.obnomex.pdf.histogram;

import com.obnomex.pdf.interactive.DefaultBoxDetectorConfig;

import java.util.ArrayList;
import java.util.List;

public final class GridScanner {

    /**
     * Cropped grid of cells indexed row first; null until scan finds a valid start cell, and it
     * may hold null slots and unmatched cells.
     */
    ScanCell cells[][];

    /**
     * Seed position, search radius and minimum box width as fractions; radius and minimum width
     * are both scaled by image width, not height.
     */
    final double scanXf;
    final double scanYf;
    final double radiusF;
    final double minBoxWidthF;

    /**
     * Pixel equivalents of the fractions above, e.g. scanXf 0.5 on an 800-pixel-wide image gives x
     * = 400.
     */
    final int x;
    final int y;
    final int radius;
    final int minBoxWidth;

    final int imageWidth;
    final int imageHeight;
    final int[][] pixels;

    /**
     * Running id source for every cell built, valid or not.
     */
    int cellCount = 0;
    /**
     * Number of cells that passed validation, including the start cell; ObjectParser and ScanGroup
     * read it to decide whether the scan found a grid.
     */
    int validCount = 0;
    final DefaultBoxDetectorConfig config;

    public GridScanner(DefaultBoxDetectorConfig aConf, final int[][] aPixels, final float scanXf, final float scanYf, double radiusF, double minBoxWidthF) {
        config = aConf;
        pixels = aPixels;
        // Rows are the outer index, so height is pixels.length and width is the length of the
        // first row; an empty array throws here.
        imageHeight = aPixels.length;
        imageWidth = aPixels[0].length;
        this.scanXf = scanXf;
        this.scanYf = scanYf;
        this.radiusF = radiusF;
        this.minBoxWidthF = minBoxWidthF;

        x = (int) Math.round(this.scanXf * imageWidth);
        y = (int) Math.round(this.scanYf * imageHeight);
        radius = (int) Math.round(radiusF * imageWidth);
        minBoxWidth = (int) Math.round(minBoxWidthF * imageWidth);
    }

    public final void scan() throws Exception {
        int x = this.x;
        int y = this.y;
        int searchRadius = radius;
        // The initial histogram window is a square of side twice the radius, centred on the seed.
        int scanTop = y - searchRadius;

        int scanWidth = searchRadius + searchRadius;
        int scanHeight = scanWidth;
        int[][] pixels = this.pixels;
        double minCoverage;
        double minScanCoverage;
        int tolerance;

        ColorHistogram hist = null;

        // The start-cell histogram is built from the seed window with the startCell keys; the
        // neighbour and flood steps build new ones with the nextCell keys over smaller squares.
        minCoverage = config.getDouble("startCellMinBgMainColorCoverage");
        minScanCoverage = config.getDouble("startCellMinBgColorTotalCoverage");
        tolerance = config.getInt("startCellMainBgColorTolerance");
        hist = new ColorHistogram(pixels, x - searchRadius, scanTop, scanWidth, scanHeight, minCoverage, minScanCoverage, tolerance);
        int idx = cellCount++;
        double expectedCoverage = config.getDouble("startCellMinStepBgCoverage");
        double minStartCellBgCoverage = config.getDouble("startCellMinTotalBgCoverage");

        // The start cell may grow up to the full window size before it counts as too large.
        ScanCell startCell = new ScanCell(idx, pixels, hist, x, this.y, scanWidth, scanHeight, expectedCoverage, minStartCellBgCoverage);
        // isValid also sets the cell's matched flag, which the placement loop reads below; when it
        // fails, cells stays null and validCount stays zero.
        if (startCell.isValid(this.minBoxWidth)) {
            this.validCount = 1;

            int sumw = startCell.getWidth();
            int sumh = startCell.getHeight();
            int cellw = startCell.getWidth();
            int cellh = startCell.getHeight();
            int cx = startCell.getCenterX();
            int cy = startCell.getCenterY();
            // Sample size and growth limit for later cells come from the start cell: for a 40 by
            // 48 cell, scanw = 40 - 10 = 30 is the histogram square and minimum width, and scanh =
            // 48 + 6 = 54 caps growth.
            int scanw = Math.min(cellw, cellh) - (Math.min(cellw, cellh) >> 2);
            int scanh = Math.max(cellw, cellh) + (Math.max(cellw, cellh) >> 3);
            // Offsets for the centre followed by the eight neighbours clockwise from the top-left;
            // index 0 is the start cell itself.
            int dx[] = {0, -1, 0, 1, 1, 1, 0, -1, -1};
            int dy[] = {0, -1, -1, -1, 0, 1, 1, 1, 0};

            ScanCell cchain[] = new ScanCell[9];
            cchain[0] = startCell;

            for (int j = 1; j < 9; j++) {
                // Neighbours sit one start-cell size away from its centre, and each histogram
                // square starts half a cell up and left of that point.
                int rx = cx + dx[j] * cellw;
                int ry = cy + dy[j] * cellh;
                minCoverage = config.getDouble("nextCellMinBgMainColorCoverage");
                minScanCoverage = config.getDouble("nextCellMinBgColorTotalCoverage");
                tolerance = config.getInt("nextCellMainBgColorTolerance");
                hist = new ColorHistogram(pixels, rx - (cellw >> 1), ry - (cellh >> 1), scanw, scanw, minCoverage, minScanCoverage, tolerance);
                idx = cellCount++;
                expectedCoverage = config.getDouble("nextCellMinStepBgCoverage");
                minStartCellBgCoverage = config.getDouble("nextCellMinTotalBgCoverage");

                ScanCell cell = new ScanCell(idx, pixels, hist, rx, ry, scanh, scanh, expectedCoverage, minStartCellBgCoverage);
                cchain[j] = cell;

                // Neighbours must also stay centred on their seed point; only matched neighbours
                // add to the size averages.
                if (cell.isValidAligned(scanw)) {
                    this.validCount++;
                    sumw += cell.getWidth();
                    sumh += cell.getHeight();
                }
            }
            // validCount is at least 1 here because the start cell passed, so the division is
            // defined.
            int avgw = sumw / this.validCount;
            int avgh = sumh / this.validCount;

            // The matrix holds twice as many cells as fit across the image, plus one, with the
            // start cell at the centre: an 800-wide image with avgw 40 gives 41 columns and centre
            // column 20.
            int scanW = (imageWidth * 2) / avgw + 1;
            int scanH = (imageHeight * 2) / avgh + 1;

            ScanCell mx[][] = new ScanCell[scanH][scanW];
            int imx = scanW >> 1;
            int imy = scanH >> 1;
            List<ScanCell> newPatchChain = new ArrayList<>();
            // minX/maxX track rows, minY/maxY track columns
            int minX = imy;
            int maxX = imy;
            int minY = imx;
            int maxY = imx;
            // Every probe, matched or not, is stored so its slot is never probed again, but only
            // matched cells widen the bounds and seed the flood.
            for (int j = 0; j < cchain.length; j++) {
                int cx2 = imy + dy[j];
                int cy2 = imx + dx[j];

                // setIndex takes the column first and the row second, which is how the flood reads
                // getIndexX and getIndexY.
                cchain[j].setIndex(cy2, cx2);
                mx[cx2][cy2] = cchain[j];
                if (cchain[j].isMatched()) {
                    if (cx2 > maxX) maxX = cx2;
                    if (cx2 < minX) minX = cx2;
                    if (cy2 < minY) minY = cy2;
                    if (cy2 > maxY) maxY = cy2;

                    if (j > 0) newPatchChain.add(cchain[j]);
                }
            }

            // Breadth-first flood: each round snapshots the frontier, clears it and probes the
            // empty neighbours of every frontier cell; it ends when a round adds no matched cell.
            while (!newPatchChain.isEmpty()) {
                ScanCell[] newCells = new ScanCell[newPatchChain.size()];
                newPatchChain.toArray(newCells);
                newPatchChain.clear();
                for (int k = 0; k < newCells.length; k++) {
                    ScanCell c = newCells[k];
                    for (int j = 1; j < 9; j++) {
                        int newY = c.getIndexY() + dy[j];
                        int newX = c.getIndexX() + dx[j];
                        // An occupied slot was already probed, whether it matched or not.
                        if (mx[newY][newX] != null) continue;

                        // Later cells step by the averaged size from the probing cell's measured
                        // centre, so each step follows the measured position rather than the start
                        // cell's spacing.
                        int rx = c.getCenterX() + dx[j] * avgw;
                        int ry = c.getCenterY() + dy[j] * avgh;
                        minCoverage = config.getDouble("nextCellMinBgMainColorCoverage");
                        minScanCoverage = config.getDouble("nextCellMinBgColorTotalCoverage");
                        tolerance = config.getInt("nextCellMainBgColorTolerance");
                        hist = new ColorHistogram(pixels, rx - (avgw >> 1), ry - (avgh >> 1), scanw, scanw, minCoverage, minScanCoverage, tolerance);

                        idx = cellCount++;
                        expectedCoverage = config.getDouble("nextCellMinStepBgCoverage");
                        minStartCellBgCoverage = config.getDouble("nextCellMinTotalBgCoverage");

                        ScanCell cell = new ScanCell(idx, pixels, hist, rx, ry, scanh, scanh, expectedCoverage, minStartCellBgCoverage);
                        mx[newY][newX] = cell;

                        cell.setIndex(newX, newY);
                        if (cell.isValidAligned(scanw)) {
                            validCount++;
                            if (newY > maxX) maxX = newY;
                            if (newY < minX) minX = newY;
                            if (newX < minY) minY = newX;
                            if (newX > maxY) maxY = newX;

                            newPatchChain.add(cell);
                        }
                    }
                }
            }

            // Crop to the rows and columns spanned by matched cells; unmatched cells inside that
            // box are kept.
            this.cells = new ScanCell[maxX + 1 - minX][maxY + 1 - minY];
            for (int i = 0; i < this.cells.length; i++) {
                for (int j = 0; j < this.cells[0].length; j++) {

                    this.cells[i][j] = mx[i + minX][j + minY];
                }

            }
        }
    }

    @Override
    public final String toString() {
        return "CWScan [mImg=" + pixels[0].length + "x" + pixels.length + ", mScanXf=" + scanXf + ", mScanYf="
                + scanYf + ", mRadiusF=" + radiusF + ", mMinBoxWidthF=" + minBoxWidthF + ", x=" + x + ", y=" + y
                + ", r=" + radius + ", minBoxW=" + minBoxWidth + "]";
    }
}
