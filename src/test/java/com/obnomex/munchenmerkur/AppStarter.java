/*
 * A console entry point that launches the app once under Robolectric and reports what the screen
 * shows, plus helpers the tests reuse to read and draw a screen. main starts or skips the backend
 * according to system properties and redirects System.err into the log file. It then runs the
 * nested Screen test through JUnitCore, restores the console, prints any failures and exits with
 * the result. Screen.start launches MainActivity, saves the picture and prints the startup-sync
 * status and the visible texts. It then optionally opens the first issue in the reader.
 */
package com.obnomex.munchenmerkur;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnomex.base.App;
import com.obnomex.base.AppState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import backend.EpaperBackend;

/**
 * Starts the app under Robolectric as the launcher would, against the backend stand-in, and shows
 * what the screen then shows: its texts on the console, the window in target/screen.png. The app's
 * own log output goes to target/start.log. With -Dstart.read=true the reader has bought issue 5001
 * (granted on the stand-in before the start), taps it in the kiosk and the reader it opens is
 * shown in target/reader.png.
 * <pre>
 *   mvn -q test-compile exec:exec@start                      (with the stand-in)
 *   mvn -q test-compile exec:exec@start -Dstart.backend=false (the stand-in not running)
 *   mvn -q test-compile exec:exec@start -Dstart.read=true     (then issue 5001 read)
 * </pre>
 */
public final class AppStarter {

    /**
     * Relative paths resolve against the JVM's working directory; each writer creates the parent
     * directory first.
     */
    static final File SCREEN = new File("target/screen.png");
    static final File LOG = new File("target/start.log");
    static final File READER = new File("target/reader.png");

    private AppStarter() {
    }

    public static void main(String[] args) throws IOException {
        EpaperBackend backend = null;
        // start.backend defaults to true, so the backend runs unless the property is explicitly
        // false; start.read uses Boolean.getBoolean and is off unless set to true.
        if (Boolean.parseBoolean(System.getProperty("start.backend", "true"))) {
            backend = AppStart.startBackend();
            System.out.println("Backend stand-in: " + backend.baseUrl());
            if (Boolean.getBoolean("start.read")) {
                // The purchase is granted before the app starts so that its startup sync already
                // sees issue 5001 as bought.
                backend.grantPurchase(AppStart.ISSUE_5001);
                System.out.println("Bought on the stand-in: " + AppStart.ISSUE_5001);
            }
        } else {
            AppStart.noBackend();
            // Prints whatever epaper.serverUrl holds after noBackend, i.e. the address the app
            // will fail to reach.
            System.out.println("Backend stand-in: not running (" + System.getProperty("epaper.serverUrl") + ")");
        }
        // FileOutputStream fails on a missing directory, so target is created first.
        LOG.getAbsoluteFile().getParentFile().mkdirs();
        PrintStream console = System.err;
        // Autoflush is on so that log lines are in the file even though the JVM ends through
        // System.exit; everything written to stderr during the run lands here.
        System.setErr(new PrintStream(new FileOutputStream(LOG), true));

        // Running Screen through JUnitCore gives it the Robolectric runner and its sandbox, which
        // a direct call from main would not have.
        Result result = JUnitCore.runClasses(Screen.class);

        // The console comes back before failures are printed, so that the traces go to the
        // terminal.
        System.setErr(console);
        for (Failure failure : result.getFailures()) {
            System.out.println("The start failed: " + failure.getTrace());
        }
        if (backend != null) {
            backend.stop();
        }
        System.exit(result.wasSuccessful() ? 0 : 1); // the app's threads would keep the JVM running
    }

    /** The texts on the screen, one a line: the window, then a dialog in front of it. */
    static String screenText(Activity activity) {
        // The window's texts come first, then a "[Dialog]" marker line and the dialog's texts,
        // matching the drawing order in screen.
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        Dialog dialog = AppStart.dialog();
        if (dialog != null) {
            text.append("[Dialog]\n");
            collect(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // An invisible or zero-sized view is skipped together with all its children, so texts of
        // collapsed layouts never appear.
        if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        // Only non-blank texts are kept; they are trimmed, and line breaks become spaces so that
        // each text stays on one output line.
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            text.append(((TextView) view).getText().toString().trim().replace('\n', ' ')).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // The loop walks from the last child down to index 1 and stops at the first one that
            // covers the group. For example, with children 0 to 3 and child 2 covering, first
            // becomes 2 and only children 2 and 3 are read. Child 0 is never tested, since
            // starting at 0 reads everything anyway.
            int first = 0; // children drawn later cover earlier ones: start at the last that hides the rest
            for (int i = group.getChildCount() - 1; i > 0 && first == 0; i--) {
                first = covers(group.getChildAt(i), group) ? i : 0;
            }
            for (int i = first; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }

    /** True when view fills parent's area with an opaque background (its own or a filling child's). */
    private static boolean covers(View view, View parent) {
        // Only sizes are compared, not positions: a view at least as wide and high as the parent
        // counts as filling it.
        if (view.getVisibility() != View.VISIBLE || view.getWidth() < parent.getWidth() || view.getHeight() < parent.getHeight()) {
            return false;
        }
        // Only a background whose getOpacity is PixelFormat.OPAQUE hides what lies behind it;
        // translucent or unknown opacity does not.
        if (view.getBackground() != null && view.getBackground().getOpacity() == PixelFormat.OPAQUE) {
            return true;
        }
        // Otherwise any descendant that itself fills the original parent opaquely counts; the
        // recursion keeps measuring against that same parent.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (covers(((ViewGroup) view).getChildAt(i), parent)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Draws the window, and a dialog in front of it (dimmed behind, centred), into a PNG file
     * (real pixels need GraphicsMode NATIVE).
     */
    static void savePng(Activity activity, File file) throws IOException {
        Bitmap bitmap = screen(activity);
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The window drawn, with a dialog in front of it dimmed behind and centred. */
    static Bitmap screen(Activity activity) {
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws on a zero width or
        // height, so the window must have been laid out.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        window.draw(canvas);
        Dialog dialog = AppStart.dialog();
        if (dialog != null) {
            View front = dialog.getWindow().getDecorView();
            // A translucent black over the whole canvas dims the window before the dialog is drawn
            // on top.
            canvas.drawColor(0x99000000);
            // Offsets by half the size difference to centre the dialog; for example, a window 1080
            // wide and a dialog 900 wide give an x offset of 90.
            canvas.translate((window.getWidth() - front.getWidth()) / 2f, (window.getHeight() - front.getHeight()) / 2f);
            front.draw(canvas);
        }
        return bitmap;
    }

    /** The start itself, run by Robolectric. */
    @RunWith(RobolectricTestRunner.class)
    @Config(application = StandInApp.class, qualifiers = "de-rDE")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static final class Screen {

        @Test
        public void start() throws Exception {
            MainActivity activity = AppStart.launch();
            savePng(activity, SCREEN);
            // Any status other than STATUS_OK or STATUS_CACHE is reported as failed.
            int status = App.getInstance().getAppState().getStatusCode();
            System.out.println("Startup sync: " + (status == AppState.STATUS_OK ? "loaded" : status == AppState.STATUS_CACHE ? "from the cache"
                    : "failed") + " (AppState status " + status + ")");
            System.out.println("The screen shows:");
            // The multiline regex matches every line start, indenting each screen text by two
            // spaces.
            System.out.print(screenText(activity).replaceAll("(?m)^", "  "));
            System.out.println("Picture of the window: " + SCREEN + ", log of the app: " + LOG);
            // The reader opens only with start.read, the same flag under which main granted the
            // purchase.
            if (Boolean.getBoolean("start.read")) {
                read(activity);
            }
        }

        /** Taps the first issue of the kiosk and shows the reader that opens it. */
        private static void read(MainActivity activity) throws Exception {
            Activity reader = AppStart.openFirstIssue(activity);
            // Without a reader, the screen's texts on one line show what appeared instead.
            if (reader == null) {
                System.out.println("Tapped the first issue: no reader opened (screen: " + screenText(activity).replace('\n', ' ') + ")");
                return;
            }
            AppStart.idleUntil(() -> screen(reader) == null, 5); // tiles render in the background while the pages are drawn
            savePng(reader, READER);
            // getVisiblePhysicalPages is zero-based, hence the +1 for the printed page number.
            System.out.println("Tapped the first issue: downloaded, the reader shows \"" + reader.getIntent().getStringExtra("PDF_TITLE")
                    + "\", page " + (((PdfActivity) reader).getVisiblePhysicalPages()[0] + 1) + " of " + PdfActivity.getActiveDocument().getPageCount()
                    + "; picture: " + READER);
        }
    }
}
