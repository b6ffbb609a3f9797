/*
 * Replaces Android printing in Robolectric tests with two shadows that share static state. Manager
 * records every print call as a PrintJobInfo in JOBS. It then drives the app's
 * PrintDocumentAdapter through onStart, onLayout and onWrite into a PDF file under the cache
 * directory. Written records the outcome and enters the file in DOCUMENTS once the write finishes.
 * Pdf draws each started page into a white bitmap, and writeTo turns those bitmaps into a real PDF
 * with PDFBox, so the spooled file has pages. Tests read the results through jobs() and
 * document(), and the Resetter empties both collections between tests.
 */
package com.obnomex.munchenmerkur;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * What Android offers and Robolectric lacks: printing. Robolectric's PrintManager has no print
 * service (print returns null and lists no job), and its PdfDocument writes nothing (the native
 * PDF writer is missing).
 */
public final class PrintSpooler {

    /**
     * Static, so jobs from any PrintManager instance land in one list that tests can read; only
     * Manager.reset empties it. Its order is the order of the print calls, and its size also
     * numbers the spool files.
     */
    private static final List<PrintJobInfo> JOBS = new ArrayList<>();
    /**
     * Gets an entry only when a write finishes, so failed jobs and jobs without an adapter have
     * none.
     */
    private static final Map<PrintJobId, File> DOCUMENTS = new HashMap<>();

    private PrintSpooler() {
    }

    /** The print jobs the app started, in order. */
    static List<PrintJobInfo> jobs() {
        // Returns the live list rather than a copy, so it shows jobs added after the call and is
        // emptied by reset.
        return JOBS;
    }

    /** The document the printer got for the job, or null. */
    static File document(PrintJobInfo job) {
        // Null for a job that failed, had no adapter, or was never spooled.
        return DOCUMENTS.get(job.getId());
    }

    /**
     * Android's PrintManager with a printer that takes every job at once: a job is created with
     * the app's name for it, the app's document adapter lays it out for A4 and writes it into a
     * file as the print spooler does, and the job is completed (failed when the adapter fails).
     * Robolectric's WebView has no print engine and gives no adapter: such a job is kept, with no
     * document.
     */
    @Implements(PrintManager.class)
    public static class Manager {

        /**
         * Passed to every PrintJob built here, so each job refers back to this manager.
         */
        @RealObject
        private PrintManager manager;

        @Resetter
        public static void reset() {
            // Robolectric calls this between tests, so one test's jobs and files never show up in
            // the next.
            JOBS.clear();
            DOCUMENTS.clear();
        }

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            // The job is added to JOBS as created before spooling, so it stays listed even if
            // layout or write fails; spooling only moves its state.
            PrintJobInfo job = new PrintJobInfo();
            job.setId(new PrintJobId());
            job.setLabel(name);
            job.setAttributes(attributes);
            job.setState(PrintJobInfo.STATE_CREATED);
            JOBS.add(job);
            if (adapter != null) {
                // The name uses the size after adding, so the first job writes print-spooler/1.pdf
                // and the second 2.pdf. After reset the numbering restarts and the old file is
                // truncated. Spooling runs inside this call, so the state is final on return when
                // the adapter calls back before returning.
                spool(job, adapter, new File(RuntimeEnvironment.getApplication().getCacheDir(), "print-spooler/" + JOBS.size() + ".pdf"));
            }
            // PrintJob's constructor is not public API, so it is called through reflection.
            return ReflectionHelpers.callConstructor(PrintJob.class,
                    ClassParameter.from(PrintJobInfo.class, job), ClassParameter.from(PrintManager.class, manager));
        }

        @Implementation
        protected List<PrintJob> getPrintJobs() {
            // Builds a fresh PrintJob wrapper around each recorded info, in print order, including
            // failed and adapterless jobs.
            List<PrintJob> jobs = new ArrayList<>();
            for (PrintJobInfo job : JOBS) {
                jobs.add(ReflectionHelpers.callConstructor(PrintJob.class,
                        ClassParameter.from(PrintJobInfo.class, job), ClassParameter.from(PrintManager.class, manager)));
            }
            return jobs;
        }

        @Implementation
        protected PrintJobInfo getPrintJobInfo(PrintJobId id) {
            // Returns the stored object itself, so state changes made during spooling show
            // through. Returns null for an unknown id.
            for (PrintJobInfo job : JOBS) {
                if (job.getId().equals(id)) {
                    return job;
                }
            }
            return null;
        }

        private static void spool(PrintJobInfo job, PrintDocumentAdapter adapter, File file) {
            // The layout always uses A4 at 300 by 300 dpi, in color, with no margins. The
            // attributes the app passed to print are only stored on the job.
            PrintAttributes a4 = new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                    .setResolution(new PrintAttributes.Resolution("stand-in", "300 dpi", 300, 300))
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                    .build();
            // MODE_CREATE creates the file but not its directory, so print-spooler must exist
            // before the descriptor opens.
            file.getParentFile().mkdirs();
            // The calls follow the print spooler's order, onStart, onLayout, onWrite and then
            // onFinish. Every outcome path ends in exactly one onFinish.
            adapter.onStart();
            adapter.onLayout(null, a4, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                @Override
                public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                    try {
                        // Truncates any earlier file of the same name. The info and changed flag
                        // are ignored, and all pages are always requested. An IOException is
                        // routed to onLayoutFailed so the job still fails and onFinish still runs.
                        ParcelFileDescriptor out = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE
                                | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_WRITE_ONLY);
                        adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, out, new CancellationSignal(), new Written(job, adapter, file));
                    } catch (IOException e) {
                        onLayoutFailed(e.toString());
                    }
                }

                @Override
                public void onLayoutFailed(CharSequence error) {
                    // A failed layout leaves no DOCUMENTS entry.
                    job.setState(PrintJobInfo.STATE_FAILED);
                    adapter.onFinish();
                }
            }, new Bundle());
        }
    }

    private static final class Written extends PrintDocumentAdapter.WriteResultCallback {
        private final PrintJobInfo job;
        private final PrintDocumentAdapter adapter;
        private final File file;

        Written(PrintJobInfo job, PrintDocumentAdapter adapter, File file) {
            this.job = job;
            this.adapter = adapter;
            this.file = file;
        }

        @Override
        public void onWriteFinished(PageRange[] pages) {
            // This is the only place a document is registered. The pages argument is not checked.
            DOCUMENTS.put(job.getId(), file);
            job.setState(PrintJobInfo.STATE_COMPLETED);
            adapter.onFinish();
        }

        @Override
        public void onWriteFailed(CharSequence error) {
            job.setState(PrintJobInfo.STATE_FAILED);
            adapter.onFinish();
        }
    }

    /**
     * Android's PdfDocument (which PrintedPdfDocument and the print adapters write with): each
     * page is drawn into a bitmap of its size in points, clipped to its content rectangle, and
     * the document is written as a PDF of these pages (Apache PDFBox).
     */
    @Implements(PdfDocument.class)
    public static class Pdf {

        /**
         * Holds one bitmap per startPage call, in page order. It is per shadow instance, so each
         * PdfDocument keeps its own pages.
         */
        private final List<Bitmap> pages = new ArrayList<>();

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
            // Points are used as pixels. A page of 595 by 842 points becomes a 595 by 842 bitmap.
            Bitmap page = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
            // A new ARGB bitmap is transparent. Export to TYPE_INT_RGB drops the alpha, so undrawn
            // pixels would turn black without this white fill.
            page.eraseColor(Color.WHITE);
            pages.add(page);
            Rect content = info.getContentRect();
            Canvas canvas = new Canvas(page);
            // Clip first, then translate. With a content rectangle at left 36 and top 36, drawing
            // at (0,0) lands at (36,36), and nothing outside the rectangle shows.
            canvas.clipRect(content);
            canvas.translate(content.left, content.top);
            // The Page wraps this canvas, so whatever the app draws goes straight into the bitmap
            // already held in pages.
            return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                    ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
        }

        @Implementation
        protected void finishPage(PdfDocument.Page page) {
        }

        @Implementation
        protected void writeTo(OutputStream out) throws IOException {
            try (PDDocument pdf = new PDDocument()) {
                for (Bitmap page : pages) {
                    int w = page.getWidth();
                    int h = page.getHeight();
                    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                    // Needs w times h ints, for example 595 × 842 = 500,990. getPixels yields ARGB
                    // ints, and setRGB on an RGB image ignores the alpha byte.
                    int[] pixels = new int[w * h];
                    page.getPixels(pixels, 0, w, 0, 0, w, h);
                    image.setRGB(0, 0, w, h, pixels, 0, w);
                    // The PDF page is w by h points and the image fills it from the origin, so one
                    // bitmap pixel maps to one point and the page keeps its size.
                    PDPage sheet = new PDPage(new PDRectangle(w, h));
                    pdf.addPage(sheet);
                    try (PDPageContentStream content = new PDPageContentStream(pdf, sheet)) {
                        // LosslessFactory keeps the pixels exact. The content stream is closed
                        // before the next page is added or the document saved.
                        content.drawImage(LosslessFactory.createFromImage(pdf, image), 0, 0, w, h);
                    }
                }
                pdf.save(out);
            }
        }

        @Implementation
        protected void close() {
        }
    }
}
