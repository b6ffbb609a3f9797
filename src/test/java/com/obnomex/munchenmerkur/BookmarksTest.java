/*
 * Splits one bookmark round trip over two Robolectric classes that a JUnit Suite runs in order,
 * sharing the EpaperBackend started in the suite's BeforeClass. BeforeRestart creates the bookmark
 * through the reader and copies the app's data and external files into SAVED. AfterRestart runs
 * under Restarted, which copies those files back before the app's onCreate, so the second app
 * starts from the first one's files. The helpers openList, row and cloudKeys are also used by
 * BookmarkServiceTest.
 */
package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.base.DeviceSettings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import backend.EpaperBackend;
import de.wr.epaper.android.R;

/**
 * Bookmarks from the -Dstart.read=true start against the backend stand-in: in the reader of the
 * bought issue 5001 the reader bookmarks page 2 (the "more" button of the controls); the page
 * shows in the bookmark list (menu, Downloads, tab Merkzettel), still does after a restart of the
 * app, is in the stand-in's cloud after the sync, opens at its page from the list and, removed in
 * the list, is gone from it and from the stand-in. The restart: the first run's app files are put
 * back before the second run's app starts, in a sandbox of its own (a new process), while the
 * stand-in runs on. The list after the restart is saved in target/bookmarks.png.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({BookmarksTest.BeforeRestart.class, BookmarksTest.AfterRestart.class})
public class BookmarksTest {

    // Holds the first run's app files between the two classes. It is cleared at suite start, so a
    // copy left by an earlier run cannot reach AfterRestart.
    static final File SAVED = new File("target/bookmarks-restart");
    static final File PICTURE = new File("target/bookmarks.png");

    // Started once for the whole suite, so it keeps running between the two classes and still
    // holds what the first run synced.
    private static EpaperBackend backend;

    @BeforeClass
    public static void startBackend() throws IOException {
        backend = AppStart.startBackend();
        backend.grantPurchase(AppStart.ISSUE_5001); // as the -Dstart.read=true start
        if (SAVED.exists()) {
            try (Stream<Path> old = Files.walk(SAVED.toPath())) {
                // The walk's paths are deleted in reverse order, deepest first, because a
                // directory can only be deleted once it is empty.
                old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(application = StandInApp.class, qualifiers = "de-rDE")
    public static final class BeforeRestart {

        @Test
        public void aPageBookmarkedInTheReaderShowsInTheList() throws Exception {
            MainActivity activity = AppStart.launch();
            PdfActivity reader = AppStart.openFirstIssue(activity);
            AppStart.idleUntil(() -> false, 2); // page 1 rendered
            reader.goToRawPage(new int[] {1}, false); // page 2
            // Rendering frames for a while lets the page change settle before the tap.
            AppStart.frames(reader, 1000);
            View page = reader.findViewById(R.id.pager);
            // A tap near the lower middle of the pager shows the overlay controls, which hold the
            // more button.
            AppStart.tap(reader, page.getWidth() / 2f, page.getHeight() * 0.85f);
            assertTrue("the controls", reader.isOverlayShown());

            AppStart.tap(reader, reader.findViewById(R.id.moreButton));
            AlertDialog added = (AlertDialog) AppStart.dialog();
            assertEquals(reader.getString(R.string.pdf_merk_added),
                    ((TextView) added.findViewById(android.R.id.message)).getText().toString());
            // Confirming the dialog and leaving the reader brings the test back to MainActivity,
            // where the list is opened.
            added.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            reader.findViewById(R.id.pdfBackToKioskButton).performClick();

            RecyclerView list = openList(activity);
            assertEquals("Seite 2 Musterstadt Kurier 02.06.2025,", row(list));

            // The copies are taken after the bookmark shows in the list, so AfterRestart starts
            // with it already stored.
            copy(RuntimeEnvironment.getApplication().getDataDir(), new File(SAVED, "data"));
            copy(activity.getExternalFilesDir(null), new File(SAVED, "files"));
        }
    }

    // The different instrumentedPackages gives this class a Robolectric sandbox separate from
    // BeforeRestart's. Native graphics is needed so that savePng draws real pixels.
    @RunWith(RobolectricTestRunner.class)
    @Config(application = Restarted.class, qualifiers = "de-rDE", instrumentedPackages = "sandbox.restart")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static final class AfterRestart {

        @Test
        public void theBookmarkIsListedSyncedOpensItsPageAndIsRemoved() throws Exception {
            MainActivity activity = AppStart.launch();
            RecyclerView list = openList(activity);
            assertEquals("Seite 2 Musterstadt Kurier 02.06.2025,", row(list));
            AppStarter.savePng(activity, PICTURE);
            // The value DeviceSettings holds under 11 is passed as the account, the appId the
            // cloud is queried with.
            String account = DeviceSettings.getInstance().getString(11, null);
            assertTrue("synced", cloudKeys(account).contains("bmp_5001_2")); // issue 5001, page 2

            // Row 1 is the bookmark, after the date header in row 0. Tapping it must start the
            // reader.
            AppStart.tap(activity, list.getChildAt(1));
            assertTrue(AppStart.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 10));
            PdfActivity reader = (PdfActivity) AppStart.startNextActivity(activity);
            AppStart.idleUntil(() -> false, 2);
            // The visible pages are zero-based, so 1 means page 2.
            assertEquals("opened at page 2", 1, reader.getVisiblePhysicalPages()[0]);
            reader.findViewById(R.id.pdfBackToKioskButton).performClick();

            // Entering selection mode, selecting the row, then deleting and confirming removes the
            // bookmark both locally and in the cloud.
            SettingsJobsTest.click(activity, R.id.select_button);
            AppStart.tap(activity, list.getChildAt(1));
            SettingsJobsTest.click(activity, R.id.delete_button);
            SettingsJobsTest.press(AppStart.dialog(), DialogInterface.BUTTON_POSITIVE);
            // The empty header shows once no bookmark is left.
            assertTrue("gone from the list", AppStart.idleUntil(() -> activity.findViewById(R.id.empty_header).isShown(), 10));
            assertEquals(0, list.getChildCount());
            assertTrue("gone from the stand-in", !cloudKeys(account).contains("bmp_5001_2"));
        }
    }

    /** The app after a restart: the files of the run before, then the start. */
    public static class Restarted extends StandInApp {
        @Override
        public void onCreate() {
            // Copied before super.onCreate, so the app reads the first run's state while it
            // starts; copying afterwards would come too late.
            copy(new File(SAVED, "data"), getDataDir());
            copy(new File(SAVED, "files"), getExternalFilesDir(null));
            super.onCreate();
        }
    }

    /** Menu, Downloads, tab Merkzettel: the bookmark list, once it shows a bookmark (after its date header). */
    static RecyclerView openList(MainActivity activity) {
        SettingsJobsTest.openMenu(activity);
        SettingsJobsTest.click(activity, R.id.menu_btn_donwloads);
        SettingsJobsTest.click(activity, R.id.dlTabBookmarks);
        RecyclerView list = activity.findViewById(R.id.bookmark_list);
        // More than one child means at least the header and one bookmark. The frames that follow
        // let the rows finish their layout.
        assertTrue("listed", AppStart.idleUntil(() -> list.getChildCount() > 1, 20));
        AppStart.frames(activity, 500);
        return list;
    }

    /** The texts of the list's first bookmark: title, publication, date. */
    static String row(RecyclerView list) {
        View row = list.getChildAt(1);
        // Title, source and date are joined with single spaces. Only the date is trimmed, so
        // whitespace around it does not affect the comparison.
        return ((TextView) row.findViewById(R.id.item_title)).getText() + " " + ((TextView) row.findViewById(R.id.item_source)).getText()
                + " " + ((TextView) row.findViewById(R.id.item_date)).getText().toString().trim();
    }

    /** The keys the stand-in's cloud holds for the account, asked as the app asks (kvstore). */
    static Set<String> cloudKeys(String account) throws IOException, JSONException {
        // The base URL comes from the system property epaper.serverUrl. A POST with the account as
        // appId returns a JSON array of objects, and the keys of every object are collected.
        HttpURLConnection kvstore = (HttpURLConnection) new URL(System.getProperty("epaper.serverUrl") + "/cloud/kvstore?appId=" + account).openConnection();
        kvstore.setRequestMethod("POST");
        try (InputStream in = kvstore.getInputStream()) {
            JSONArray values = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // A TreeSet keeps the keys sorted and unique, so a key found in several objects counts
            // once.
            Set<String> keys = new TreeSet<>();
            for (int i = 0; i < values.length(); i++) {
                for (Iterator<String> k = values.getJSONObject(i).keys(); k.hasNext(); ) {
                    keys.add(k.next());
                }
            }
            return keys;
        }
    }

    static void copy(File from, File to) {
        try (Stream<Path> files = Files.walk(from.toPath())) {
            // Files.walk yields each directory before its contents, so a target directory exists
            // before files are copied into it. Existing files are overwritten.
            for (Path f : (Iterable<Path>) files::iterator) {
                // For example, from = data and f = data/a/b.xml give a/b.xml, which lands at
                // to/a/b.xml.
                Path target = to.toPath().resolve(from.toPath().relativize(f));
                if (Files.isDirectory(f)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            // Wrapped unchecked so that copy can be called from onCreate, which declares no
            // IOException.
            throw new UncheckedIOException(e);
        }
    }
}
