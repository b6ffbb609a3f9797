/*
 * Launches the app under Robolectric against a local EpaperBackend and checks two outcomes of the
 * startup sync. With the backend running, the kiosk list shows both issues with their German
 * dates, their covers are decoded, and no dialog appears. With the backend stopped before launch,
 * a message dialog carries the update-check error while the activity stays open. The backend is
 * started in startBackend and stopped in stopBackend. The helpers date, text and cover read the
 * views of one kiosk row.
 */
package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import backend.EpaperBackend;
import de.wr.epaper.android.R;

/**
 * The start of the app (CloneApp, MainActivity, the startup sync) against the backend stand-in.
 * The two tests differ in graphics mode, so each runs in its own Robolectric sandbox (class
 * loader): the app's process-wide singletons start fresh, as in a new process on Android, and
 * each sandbox runs startBackend once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "de-rDE")
public class AppStartTest {

    private static EpaperBackend backend;

    @BeforeClass
    public static void startBackend() throws IOException {
        backend = AppStart.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // covers decoded for real
    public void kioskShowsTheIssuesAndCoversOfTheStandIn() throws IOException {
        MainActivity activity = AppStart.launch();

        RecyclerView issues = activity.findViewById(R.id.homeFragmentMainIssuesRecyclerView);
        // stubs/backend/data/issues: 5001 of 2025-06-02 and 5002 of 2025-06-03
        assertEquals(2, issues.getChildCount());
        assertEquals("Montag, 2.Juni 2025", date(issues.getChildAt(0)));
        assertEquals("Dienstag, 3.Juni 2025", date(issues.getChildAt(1)));
        // Covers are bound after the rows appear, so the app is left to idle until both rows hold
        // a BitmapDrawable; cover returns null until then.
        assertTrue("covers bound", AppStart.idleUntil(() -> cover(issues.getChildAt(0)) != null && cover(issues.getChildAt(1)) != null, 20));
        BufferedImage served = ImageIO.read(new File(AppStart.BACKEND_DATA, "issues/5001/cover.jpg"));
        // The bound bitmap's size is compared with the JPEG the backend serves from BACKEND_DATA,
        // written as width x height so that a mismatch shows both sizes; this holds only because
        // NATIVE mode really decodes the image.
        assertEquals(served.getWidth() + "x" + served.getHeight(), cover(issues.getChildAt(0)).getWidth() + "x" + cover(issues.getChildAt(0)).getHeight());
        // No dialog means the startup sync reported no error.
        assertNull(AppStart.dialog());
    }

    @Test
    public void withoutTheStandInTheAppShowsItsErrorMessage() {
        // Stopping the backend before launch makes the startup sync fail to reach the server.
        backend.stop();
        MainActivity activity = AppStart.launch();

        Dialog dialog = AppStart.dialog();
        assertNotNull("message dialog", dialog);
        assertEquals(activity.getString(R.string.update_check_error),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The error is only shown as a message: the activity is not finished.
        assertFalse(activity.isFinishing());
    }

    /**
     * Joins the three date TextViews of a row, each trimmed, with single spaces, giving the
     * weekday and day-month-year form asserted above.
     */
    private static String date(View item) {
        return text(item, R.id.itemHomeMainPdfDateText) + " " + text(item, R.id.itemHomeMainPdfDateText2) + " "
                + text(item, R.id.itemHomeMainPdfDateText3);
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString().trim();
    }

    /**
     * Returns null for an empty ImageView or any drawable that is not a BitmapDrawable, which is
     * the state idleUntil waits past.
     */
    private static Bitmap cover(View item) {
        Drawable cover = ((ImageView) item.findViewById(R.id.itemHomeMainCoverImg)).getDrawable();
        return cover instanceof BitmapDrawable ? ((BitmapDrawable) cover).getBitmap() : null;
    }
}
