// Stand-in for the app's native PDF engine, the library "pdf" (libpdf.so) behind
// com.obnomex.pdf.engine.PDFCore, which is not to be had here. A Robolectric shadow of PDFCore: its
// static initializer without System.loadLibrary, and its native methods handed on to Apache PDFBox,
// which opens the file, gives page count and page sizes (in PDF points) and renders the tile asked for.
package pdfengine;

import android.graphics.Bitmap;

import com.obnomex.pdf.engine.PDFCore;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The native side of PDFCore. A tile is asked for as the callers (Tile, CompoundTile,
 * PdfPageRenderService) pass it: renderPage(page, bitmap, pageWidth, pageHeight, x, y, width,
 * height) draws the page scaled to pageWidth x pageHeight pixels and puts the part at (x, y) of
 * width x height into the bitmap's top left corner.
 */
@Implements(PDFCore.class)
public class ShadowPDFCore {

    private PDDocument document;
    private PDFRenderer renderer;
    private int selectedPage = -1;

    /**
     * Robolectric runs this method in place of PDFCore's own static initializer, so that
     * initializer's other statements never run and only fileId is set.
     */
    @Implementation
    protected static void __staticInitializer__() {
        PDFCore.fileId = -1;
    }

    /** Opens the file; the number of pages, or -1 when it can't be read. */
    @Implementation
    protected int openFile(String path, int resolution) {
        releaseFile();
        try {
            document = Loader.loadPDF(new File(path));
            renderer = new PDFRenderer(document);
            return document.getNumberOfPages();
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected void releaseFile() {
        if (document != null) {
            try {
                document.close();
            } catch (IOException ignored) {
                // closed anyway
            }
        }
        document = null;
        renderer = null;
        selectedPage = -1;
    }

    @Implementation
    protected int getPageWidth(int page) {
        return Math.round(turned(page) ? height(page) : width(page));
    }

    @Implementation
    protected int getPageHeight(int page) {
        return Math.round(turned(page) ? width(page) : height(page));
    }

    @Implementation
    protected void selectPage(int page) {
        selectedPage = page;
    }

    @Implementation
    protected boolean renderPage(int page, Bitmap bmp, int pageWidth, int pageHeight, int x, int y, int width, int height) {
        if (document == null || page < 0 || page >= document.getNumberOfPages() || width <= 0 || height <= 0) {
            return false;
        }
        BufferedImage tile = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = tile.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setBackground(Color.WHITE); // PDFBox clears the page with the background colour
            g.clearRect(0, 0, width, height);
            g.translate(-x, -y);
            renderer.renderPageToGraphics(page, g, pageWidth / (float) getPageWidth(page), pageHeight / (float) getPageHeight(page));
        } catch (IOException e) {
            return false;
        } finally {
            g.dispose();
        }
        int w = Math.min(width, bmp.getWidth());
        int h = Math.min(height, bmp.getHeight());
        int[] argb = tile.getRGB(0, 0, w, h, null, 0, w);
        bmp.setPixels(argb, 0, w, 0, 0, w, h);
        return true;
    }

    @Implementation
    protected boolean renderSelectedPage(Bitmap bmp, int pageWidth, int pageHeight, int x, int y, int width, int height) {
        return renderPage(selectedPage, bmp, pageWidth, pageHeight, x, y, width, height);
    }

    private PDPage pdfPage(int page) {
        return document.getPage(page);
    }

    private float width(int page) {
        return pdfPage(page).getCropBox().getWidth();
    }

    private float height(int page) {
        return pdfPage(page).getCropBox().getHeight();
    }

    /** A page turned by 90 or 270 degrees shows its box the other way round (as PDFBox renders it). */
    private boolean turned(int page) {
        return pdfPage(page).getRotation() % 180 != 0;
    }
}
