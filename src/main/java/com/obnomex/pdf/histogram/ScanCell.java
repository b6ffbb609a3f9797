/*
 * Models one box found by growing a rectangle outward from a seed pixel while each new edge strip
 * reaches an expected coverage under a ColorHistogram. All measuring happens in the constructor.
 * isValid or isValidAligned then judge size, coverage and centring, and store the result in the
 * matched flag that later readers use. GridScanner assigns each cell its grid position with
 * setIndex.
 */
package com.obnomex.pdf.histogram;

public final class ScanCell {
    protected int left;
    protected int top;
    protected int width;
    protected int height;

    protected boolean matched;
    /**
     * Histogram coverage of the whole box; set to zero when the central sample fails.
     */
    protected float score = 0.0f;
    protected float minScore;

    /**
     * Growth stops once either side exceeds these limits, and such a cell then fails validation.
     */
    protected int maxWidth;
    protected int maxHeight;

    /**
     * Column and row of the cell in its scanner's grid.
     */
    protected int indexX;
    protected int indexY;

    protected int id;


    /**
     * Seed point the cell grew from, used for the centring check.
     */
    protected int pixelX;
    protected int pixelY;

    /**
     * Seeds a 3x3 box centred on (x, y); a seed under full coverage is left at that size with its
     * seed score. The grown box must have at least aMinScore background coverage to be valid.
     */
    ScanCell(int id, int[][] pixels, ColorHistogram hist, int x, int y, int aMaxWidth, int aMaxHeight, double expectedRatio, double aMinScore) {
        this.id = id;
        minScore = (float) aMinScore;
        if (id == 43) {
            pixelX = -1;
        }
        pixelX = x;
        pixelY = y;
        maxWidth = aMaxWidth;
        maxHeight = aMaxHeight;

        left = x - 1;
        top = y - 1;
        width = 3;
        height = 3;

        score = hist.coverage(pixels, left, top, width, height);
        if (score < 1.0f) return;
        int numErrors = 0;
        // The growth budget is twice the combined size limits, e.g. limits of 54 and 54 give 216
        // steps.
        int numIters = (maxWidth + maxHeight) * 2;
        // grow the cell one side at a time while the new edge strip has enough background coverage
        for (int i = 0; i < numIters && numErrors < 8; i++) {
            // Steps cycle right, bottom, left, top by i % 4; eight rejections in a row, two full
            // rounds with no side accepted, end growth early.
            switch (i % 4) {
                case 1:
                    float score1 = hist.coverage(pixels, left, top + height, width, 1);
                    if (score1 == Float.NaN || !(score1 >= expectedRatio)) numErrors++;
                    else {
                        numErrors = 0;
                        height++;
                    }
                    break;
                case 2:
                    // Growing left or up also moves the origin, so the opposite edge stays fixed.
                    score1 = hist.coverage(pixels, left - 1, top, 1, height);
                    if (score1 == Float.NaN || !(score1 >= expectedRatio)) numErrors++;
                    else {

                        numErrors = 0;
                        width++;
                        left--;
                    }
                    break;
                case 3:
                    score1 = hist.coverage(pixels, left, top - 1, width, 1);
                    if (score1 == Float.NaN || !(score1 >= expectedRatio)) numErrors++;
                    else {

                        numErrors = 0;
                        height++;
                        top--;
                    }
                    break;
                case 0:
                    score1 = hist.coverage(pixels, left + width, top, 1, height);
                    if (score1 == Float.NaN || !(score1 >= expectedRatio)) numErrors++;
                    else {

                        numErrors = 0;
                        width++;
                    }
                    break;
            }
            if (width > maxWidth || height > maxHeight) break;

        }
        // The score is measured again over the whole grown box, since the edge checks only looked
        // at one-pixel strips.
        score = hist.coverage(pixels, left, top, width, height);

        // A passing cell must also reach 0.99 coverage in a small sample up and left of centre;
        // for a 40 by 40 box at (100, 200) the centre is (120, 220), and the sample starts at
        // (110, 210) and is 5 by 5.
        int cSize = width / 4;
        int cSize2 = height / 4;
        if (score >= this.minScore) {
            if (hist.coverage(pixels, getCenterX() - cSize, getCenterY() - cSize2, cSize >> 1, cSize2 >> 1) < 0.99f) {
                {
                    score = 0.0f;
                }
            }
        }
    }

    public final int getIndexX() {
        return indexX;
    }

    public final void setIndex(int x, int y) {
        indexX = x;
        indexY = y;
    }

    /**
     * Checks size limits and coverage; the result is also stored as matched, so a later call with
     * another width changes isMatched.
     */
    public final boolean isValid(int minWidth) {
        boolean res = width >= minWidth && height >= minWidth && score >= minScore && width <= maxWidth && height <= maxHeight;
        matched = res;
        return res;
    }

    public final int getIndexY() {
        return indexY;
    }

    /**
     * Same checks as isValid plus centring: the centre may move from the seed by at most 15
     * percent of the size on each axis. With width 40, seed x 100 and centre 107, 7/40 = 0.175
     * fails.
     */
    public final boolean isValidAligned(int minWidth) {
        boolean res = width >= minWidth && height >= minWidth && score >= minScore && width <= maxWidth && height <= maxHeight;
        matched = res;

        if (res) {
            float errorRatio = Math.abs(pixelX - getCenterX()) / (float) width;
            if (errorRatio > .15f) {
                matched = false;
                return false;
            }
            errorRatio = Math.abs(pixelY - getCenterY()) / (float) height;
            if (errorRatio > .15f) {
                matched = false;
                return false;
            }

        }

        return matched;
    }

    public final int getCenterY() {
        return top + (height >> 1);
    }

    /**
     * The centre rounds down: left 10 and width 5 give 12.
     */
    public final int getCenterX() {
        return left + (width >> 1);
    }

    public final boolean isMatched() {
        return matched;
    }

    public final int getLeft() {
        return left;
    }

    public final int getTop() {
        return top;
    }

    /**
     * Right and bottom are one past the last covered pixel.
     */
    public final int getRight() {
        return left + width;
    }

    public final int getBottom() {
        return top + height;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    @Override
    public final String toString() {
        return " CWCell [CenterX=" + getCenterX() + ", CenterY=" + getCenterY() + ", getCellWidth()="
                + width + ", getCellHeight()=" + height + "]";
    }
}
