/*
 * Runs the PDF test app outside a test suite. main starts the EpaperBackend, optionally grants
 * issue 5001, sends stderr to the log file and runs the nested Screen class through JUnitCore.
 * Screen launches the main screen, saves and prints it, and when start.read is set it opens the
 * first issue in the reader. Runner and StandIn give that run, and the PDF test app's own tests,
 * the test app's resource configuration and an application class wired to the backend. launch,
 * grid, issues and openIssue are the steps those tests share.
 */
package com.obnomex.munchenmerkur;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;

import com.obnomex.R;
import com.obnomex.base.App;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdftest.PdfTestApp;
import com.obnomex.pdftest.PdfTestMainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import backend.EpaperBackend;

/**
 * Starts the second app, the PDF test app (com.obnomex.pdftest, manifest src/pdftest), under
 * Robolectric as its launcher would, against the backend stand-in: PdfTestApp with its setting
 * "serverUrl" pointed at the stand-in, then PdfTestMainActivity; prints what the screen shows and
 * saves the window in target/pdftest.png (the app's log: target/pdftest.log). With
 * -Dstart.read=true it buys issue 5001 on the stand-in, then taps it, the first issue of the grid,
 * which downloads, taps it again and shows the reader that opens it in target/pdftest-reader.png.
 * <pre>
 *   mvn -q test-compile exec:exec@pdftest [-Dstart.read=true]
 * </pre>
 */
public final class PdfTestStarter {

    static final File SCREEN = new File("target/pdftest.png");
    static final File LOG = new File("target/pdftest.log");
    static final File READER = new File("target/pdftest-reader.png");

    private PdfTestStarter() {
    }

    public static void main(String[] args) throws IOException {
        EpaperBackend backend = AppStart.startBackend();
        System.out.println("Backend stand-in: " + backend.baseUrl());
        // Boolean.getBoolean is true only when the system property start.read equals "true",
        // ignoring case; unset, the issue stays unbought and Screen does not read.
        if (Boolean.getBoolean("start.read")) {
            backend.grantPurchase(AppStart.ISSUE_5001); // the first issue of the grid, which the start reads
            System.out.println("Bought on the stand-in: " + AppStart.ISSUE_5001);
        }
        LOG.getAbsoluteFile().getParentFile().mkdirs();
        PrintStream console = System.err;
        // Everything the app writes to stderr during the run goes to the log, flushed on each
        // write; the console stream is kept so it can be restored before failures are printed.
        System.setErr(new PrintStream(new FileOutputStream(LOG), true));

        // Runs Screen as a one-class JUnit run, so its Runner builds the Robolectric sandbox just
        // as for a test.
        Result result = JUnitCore.runClasses(Screen.class);

        System.setErr(console);
        for (Failure failure : result.getFailures()) {
            System.out.println("The start failed: " + failure.getTrace());
        }
        backend.stop();
        System.exit(result.wasSuccessful() ? 0 : 1); // the app's threads would keep the JVM running
    }

    /**
     * Robolectric on the test app's manifest and resource table (target/pdftest/resources.ap_,
     * made by tools/prepare-android.sh) instead of the main app's.
     */
    public static final class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected Properties getBuildSystemApiProperties() {
            Properties properties = new Properties();
            try (InputStream in = Runner.class.getClassLoader().getResourceAsStream("com/android/tools/pdftest_config.properties")) {
                properties.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return properties;
        }
    }

    /** PdfTestApp as installed for a run here: its setting "serverUrl" points at the stand-in. */
    public static final class StandIn extends PdfTestApp {
        @Override
        public void onCreate() {
            // The install runs before super.onCreate, so the setting is already in place before
            // anything in PdfTestApp's onCreate can use it.
            StandInApp.install(this, false);
            super.onCreate();
        }
    }

    /** Launches PdfTestMainActivity and lets the startup sync finish and the covers come in. */
    static PdfTestMainActivity launch() {
        // External storage is marked mounted both in general and for the app's external files
        // directory, so code that asks for either state sees it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(RuntimeEnvironment.getApplication().getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        PdfTestMainActivity activity = Robolectric.buildActivity(PdfTestMainActivity.class).setup().get();
        // Up to 60 for the first cell, which needs the startup sync; the fixed idle of 2 after it,
        // whose condition is never true, gives the covers time to load.
        AppStart.idleUntil(() -> grid(activity).getChildCount() > 0, 60);
        AppStart.idleUntil(() -> false, 2);
        return activity;
    }

    static GridView grid(Activity activity) {
        return activity.findViewById(R.id.grid);
    }

    /** The issues of the grid, in its order (DownloadListFragment's list). */
    static List<? extends PdfDocument> issues() {
        App app = App.getInstance();
        // Built from the same pages and store the grid uses, so an index here matches a grid
        // position.
        return app.getArchStore().entriesForAll(app.getAppState().getPages(), false, app.getIssueManager());
    }

    /**
     * Taps the issue at the position of the grid, which downloads it, and once downloaded taps it
     * again; the reader it asks for, started as Android would (here in the same process), or null.
     */
    static PdfReaderActivity openIssue(PdfTestMainActivity activity, int position) throws ClassNotFoundException {
        PdfDocument issue = issues().get(position);
        AppStart.tap(activity, grid(activity).getChildAt(position));
        // The second tap only opens the reader once the download has reached state 3; the wait is
        // bounded at 60 and its result is not checked.
        AppStart.idleUntil(() -> App.getInstance().createDownload(issue).getState() == 3, 60);
        AppStart.tap(activity, grid(activity).getChildAt(position));
        AppStart.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 10);
        // The peek above leaves the recorded intent in place, so startNextActivity can still take
        // it and build the activity.
        PdfReaderActivity reader = (PdfReaderActivity) AppStart.startNextActivity(activity);
        if (reader != null) {
            AppStart.idleUntil(() -> AppStarter.screen(reader) == null, 5); // tiles render in the background while the pages are drawn
        }
        return reader;
    }

    /** The start itself, run by Robolectric. */
    @RunWith(Runner.class)
    @Config(application = StandIn.class, qualifiers = "de-rDE")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static final class Screen {

        @Test
        public void start() throws Exception {
            // The superclass is printed because the running application is StandIn, a subclass of
            // PdfTestApp.
            System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getSuperclass().getName()
                    + " (" + RuntimeEnvironment.getApplication().getPackageName() + ")");
            PdfTestMainActivity activity = launch();
            AppStarter.savePng(activity, SCREEN);
            System.out.println("Startup sync: AppState status " + App.getInstance().getAppState().getStatusCode()
                    + ", " + grid(activity).getCount() + " issues in the grid");
            System.out.println("The screen shows:");
            // The (?m) flag makes ^ match at every line start, so each line of the screen text is
            // indented by two spaces.
            System.out.print(AppStarter.screenText(activity).replaceAll("(?m)^", "  "));
            System.out.println("Picture of the window: " + SCREEN + ", log of the app: " + LOG);
            if (Boolean.getBoolean("start.read")) {
                PdfReaderActivity reader = openIssue(activity, 0);
                if (reader == null) {
                    System.out.println("Tapped the first issue: no reader opened");
                    return;
                }
                AppStarter.savePng(reader, READER);
                // Visible pages count from zero, so one is added for the printed page number.
                System.out.println("Tapped the first issue: downloaded; tapped again, the reader shows page "
                        + (reader.getVisiblePhysicalPages()[0] + 1) + " of " + PdfReaderActivity.getActiveDocument().getPageCount()
                        + "; picture: " + READER);
            }
        }
    }
}
