/*
 * Renders the first four pages of issue 5001 with PDFBox, converts each to a matrix of grey values
 * and runs the detection pipeline on it. Only the fourth page may yield an object. The test then
 * detects that page again and spells out the crossword's cell grid, one character per square, to
 * compare it with the expected layout.
 */
package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertEquals;

import com.obnomex.pdf.histogram.ObjectParser;
import com.obnomex.pdf.interactive.DefaultBoxDetectorConfig;
import com.obnomex.pdf.interactive.InteractiveDetectionPipeline;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.model.Cell;
import com.obnomex.pdf.model.CrosswordAnnotation;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Test;

/**
 * The reader's crossword detection (ObjectParser with the default config) on the pages of issue
 * 5001 as a small screen renders them (320 px wide, Robolectric's default): the grid of page 4 is
 * found square by square, and the other pages, with a coloured header and text, hold none.
 */
public class CrosswordDetectionTest {

    @Test
    public void theGridOfPage4IsFoundAndNoneOnTheOtherPages() throws Exception {
        try (PDDocument issue = Loader.loadPDF(new File(AppStart.BACKEND_DATA, "issues/5001/zip/5001.pdf"))) {
            for (int page = 0; page < 4; page++) {
                // 320 / 595f is the scale PDFRenderer uses in pixels per point, so a page 595
                // points wide renders 320 px wide.
                List<InteractiveObject> found = detect(new PDFRenderer(issue).renderImage(page, 320 / 595f));
                // Page index 3, the fourth page, must give exactly one object and every other page
                // none; the message counts pages from one.
                assertEquals("page " + (page + 1), page == 3 ? 1 : 0, found.size());
            }
            // The count check above has already proved a single object here; if it is not a
            // CrosswordAnnotation the cast throws ClassCastException.
            Cell[][] grid = ((CrosswordAnnotation) detect(new PDFRenderer(issue).renderImage(3, 320 / 595f)).get(0)).getCells();
            StringBuilder rows = new StringBuilder();
            for (Cell[] row : grid) {
                for (Cell cell : row) {
                    // A null cell (no square) prints '_', any other the first letter of its
                    // state's enum name; every row ends with a space, so the expected string has a
                    // trailing one.
                    rows.append(cell == null ? '_' : cell.getState().name().charAt(0));
                }
                rows.append(' ');
            }
            assertEquals("EEEEEE E_E_E_ EEEEEE E_E_E_ EEEEEE ", rows.toString());
        }
    }

    /** The page in grey values as InteractiveObjectManager.toGrayMatrix makes them, then detected. */
    private static List<InteractiveObject> detect(BufferedImage page) {
        int[][] grey = new int[page.getHeight()][page.getWidth()];
        for (int y = 0; y < grey.length; y++) {
            for (int x = 0; x < grey[y].length; x++) {
                int p = page.getRGB(x, y);
                // Averages the blue, green and red bytes of the packed ARGB pixel and drops alpha:
                // 0xFF306090 gives (0x90 + 0x60 + 0x30) / 3 = (144 + 96 + 48) / 3 = 96. The mask
                // keeps the value within 0..255.
                grey[y][x] = (((p & 0xff) + ((p >> 8) & 0xff) + ((p >> 16) & 0xff)) / 3) & 0xff;
            }
        }
        // Each call builds a new pipeline and parser from the default config.
        return new InteractiveDetectionPipeline(new ObjectParser(DefaultBoxDetectorConfig.createDefaultConfig())).detect(grey);
    }
}
