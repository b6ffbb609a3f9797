/*
 * Checks the limits App puts on the auto-delete day count, and which downloaded issues
 * ExpiredIssueFinder returns for a given count, with an EpaperBackend running. OldIssues sets up
 * downloads of issues 5001 and 5002 aged seven and five days. queryOldIssues is then asked with
 * thresholds on either side of those ages.
 */
package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertEquals;

import com.obnomex.base.App;
import com.obnomex.p4p.account.PdfDocument;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.EpaperBackend;

/**
 * The rules of the auto-delete of old issues: the days the settings page can set, and which
 * downloaded issues count as old (ExpiredIssueFinder).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "de-rDE", instrumentedPackages = "sandbox.autodeleterules")
public class AutoDeleteRulesTest {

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
    public void daysStayBetweenOneAndAYear() {
        App app = App.getInstance();
        assertEquals(1, app.setAutoDeleteOldIssuesDays(0)); // minus at 1: never "delete everything at once"
        assertEquals(1, app.getAutoDeleteOldIssuesDays());
        // The setter returns the value it kept: 366 is lowered to 365, and an in-range 30 stays as
        // given.
        assertEquals(365, app.setAutoDeleteOldIssuesDays(366));
        assertEquals(30, app.setAutoDeleteOldIssuesDays(30));
    }

    @Test
    public void onlyFinishedDownloadsOlderThanTheDaysCount() throws IOException {
        AppStart.launch();
        OldIssues downloads = OldIssues.downloadedEarlier(5001, 5002);
        downloads.age(5001, 7);
        downloads.age(5002, 5);
        ExpiredIssueFinder finder = new ExpiredIssueFinder(MMApp.getInstance2());
        Date now = new Date();

        // At a threshold of 6 only the seven-day-old issue counts. At 4 both count, and they are
        // sorted because the finder's order is not asserted. At 8 neither counts.
        assertEquals(List.of(5001), downloads.ids(finder.queryOldIssues(now, 6)));
        assertEquals(List.of(5001, 5002), sorted(downloads.ids(finder.queryOldIssues(now, 4))));
        assertEquals(List.of(), downloads.ids(finder.queryOldIssues(now, 8)));

        // without bookmarks, keeping bookmarked issues keeps none
        MMApp.setAutodeleteExcludeBookmarked(true);
        assertEquals(List.of(5001), downloads.ids(finder.queryOldIssues(now, 6)));

        // an old issue whose download did not finish (its pack file still there) is not touched
        PdfDocument unfinished = OldIssues.document(5001);
        // An empty _pack_ file in the download's directory is enough to mark the download
        // unfinished, and it drops 5001 even from the threshold-6 result.
        new File(App.getInstance().createDownload(unfinished).getDir(), "_pack_").createNewFile();
        assertEquals(List.of(), downloads.ids(finder.queryOldIssues(now, 6)));
    }

    private static List<Integer> sorted(List<Integer> ids) {
        // Sorts in place by natural order (null comparator) and returns the same list, so the
        // caller's list must be mutable.
        ids.sort(null);
        return ids;
    }
}
