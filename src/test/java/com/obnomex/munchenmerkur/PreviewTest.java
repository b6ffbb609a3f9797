/*
 * Goes through the buy screen twice against the backend. First comes issue 5101, whose cover tap
 * must start neither a download nor a reader. Then comes the first issue of the current region,
 * whose cover tap must download its preview and ask for a reader with the page cap, while the
 * issue stays unbought. The PDF in the reader's intent is compared byte for byte with the
 * backend's preview file, and the opened reader's screen is saved.
 */
package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.base.App;
import com.obnomex.p4p.account.PdfDocument;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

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
 * The preview of an issue without access, from the start against the stand-in: the Kurier's group
 * offers 2 preview pages (pagesreview), the Bote's none. On the buy screen the cover reads the
 * preview: its zip is downloaded and the reader opens it with its page cap, nothing bought.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "de-rDE")
public class PreviewTest {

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
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theCoverOfALockedIssueOpensItsPreviewWithoutAPurchase() throws Exception {
        MainActivity activity = AppStart.launch();

        // a publication without previews: its cover reads nothing
        PdfDocument bote = App.getInstance().getAppState().getBundle().getDocumentById(5101);
        activity.openDocument(bote);
        // A fixed idle of 1, since the condition is never true, for the buy screen to come up.
        AppStart.idleUntil(() -> false, 1);
        assertTrue("the buy screen", activity.getCurrentFragment() instanceof BuyReadFragment);
        AppStart.tap(activity, activity.findViewById(R.id.buyCoverContainer));
        AppStart.idleUntil(() -> false, 2);
        assertEquals(0, App.getInstance().createDownload(bote).getState());
        // getNextStartedActivity removes what it returns, but here nothing may have been started
        // at all.
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onBackPressed();
        // Waiting for no current fragment ensures the buy screen is gone before the second issue
        // is tapped.
        AppStart.idleUntil(() -> activity.getCurrentFragment() == null, 5);

        PdfDocument kurier = MMApp.getInstance2().getCurrentRegion().getDocuments().get(0);
        assertFalse(App.getInstance().getIssueManager().accepts(kurier));
        RecyclerView issues = activity.findViewById(R.id.homeFragmentMainIssuesRecyclerView);
        // The first child of the home list is taken to be the region's first document, fetched
        // above.
        AppStart.tap(activity, issues.getChildAt(0));
        assertTrue("the buy screen", activity.getCurrentFragment() instanceof BuyReadFragment);
        AppStart.tap(activity, activity.findViewById(R.id.buyCoverContainer));

        assertTrue("reader asked for", AppStart.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 30));
        // peek, unlike get, leaves the intent recorded, so startNextActivity can start the reader
        // from it below.
        Intent preview = shadowOf(activity).peekNextStartedActivity();
        assertEquals(2, preview.getIntExtra("PDF_PREVIEW_MAX_PAGES", -1));
        File pdf = new File(preview.getStringExtra("PDF_FILE_PATH"));
        // The PDF lies in a folder named after the preview zip, which shows it came from the
        // preview download and not the full issue.
        assertEquals("5001.preview.zip", pdf.getParentFile().getName());
        assertArrayEquals(Files.readAllBytes(new File(AppStart.BACKEND_DATA, "issues/5001/preview/5001.pdf").toPath()), Files.readAllBytes(pdf.toPath()));
        assertFalse("nothing bought", App.getInstance().getIssueManager().accepts(kurier));

        PdfActivity reader = (PdfActivity) AppStart.startNextActivity(activity);
        // The wait's result is not checked; the screenshot is saved whatever it found.
        AppStart.idleUntil(() -> AppStarter.screen(reader) == null, 5); // page 1 drawn (tiles render while drawn)
        AppStarter.savePng(reader, new File("target/preview.png"));
    }
}
