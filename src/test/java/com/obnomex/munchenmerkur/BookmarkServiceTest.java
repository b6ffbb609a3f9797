package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.base.App;
import com.obnomex.base.DeviceSettings;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarkFactory;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.p4p.cloud.CloudBookmarksService;
import com.obnomex.p4p.cloud.CloudFile;
import com.obnomex.p4p.cloud.CloudStore;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.EpaperBackend;
import de.wr.epaper.android.R;

/**
 * On a device the reader runs in a process of its own, which reaches the bookmarks through the
 * bound CloudBookmarksService (MMApp's CloudBookmarkManager.initialize binds it there). Here the
 * app has started against the backend stand-in and a manager bound as the reader's process binds
 * it saves a cut-out of page 1 (as the reader's crop export does) and bookmarks page 3: both land in
 * the app's cloud store, the cut-out's picture in its file, and after the sync (file upload and
 * the content index of the stand-in) both are in the bookmark list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "de-rDE")
public class BookmarkServiceTest {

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
    public void theReadersProcessSavesACutOutAndABookmarkThroughTheService() throws Exception {
        MainActivity activity = AppStart.launch();
        Application app = RuntimeEnvironment.getApplication();
        CloudBookmarksService service = Robolectric.setupService(CloudBookmarksService.class);
        Intent bind = new Intent(app, CloudBookmarksService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, CloudBookmarksService.class), service.onBind(bind));
        CloudBookmarkManager readerProcess = CloudBookmarkFactory.bindManager(app);
        AppStart.idleUntil(() -> false, 1); // connected

        PdfDocument issue = App.getInstance().getAppState().getBundle().getDocumentById(5001);
        Bitmap crop = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        crop.eraseColor(Color.RED);
        CloudBookmark cutOut = CloudBookmarkManager.getBookmarkStore().createCutOut(crop, issue.getId(), issue.getGroupId(), issue.getReleaseDateFull(), 0);
        Thread.sleep(1000); // saved in a later second than it was made
        assertTrue("saved", readerProcess.saveBookmark(cutOut));
        readerProcess.setBookmark(issue.getId(), issue.getGroupId(), issue.getReleaseDateFull(), 2);
        assertTrue(readerProcess.hasBookmark(issue.getId(), 2));
        assertTrue("in the app's store", CloudBookmarkManager.getInstance().hasBookmark(issue.getId(), 2));
        assertEquals(1, CloudStore.getInstance().getFiles().size());
        assertTrue("the picture in its file", CloudStore.getInstance().getFiles().get(0).getFile().length() > 0);
        assertEquals("made at", cutOut.getCloudFile().getLastModified().getTime() / 1000,
                CloudStore.getInstance().getFiles().get(0).getLastModified().getTime() / 1000);
        readerProcess.setLastReadPage(issue.getId(), 3);
        assertEquals(3, readerProcess.getLastReadPage(issue.getId()));

        readerProcess.sync();
        RecyclerView list = BookmarksTest.openList(activity);
        assertTrue("both listed", AppStart.idleUntil(() -> list.getChildCount() == 3, 10)); // date header, two bookmarks
        assertTrue(BookmarksTest.cloudKeys(DeviceSettings.getInstance().getString(11, null)).contains("bmp_5001_3"));
        Set<String> rows = new TreeSet<>();
        for (int i = 1; i < 3; i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
        assertEquals(Set.of("Seite 1", "Seite 3"), rows);
        CloudFile file = CloudStore.getInstance().getFiles().get(0);
        try (InputStream served = new URL(CloudStore.getInstance().resolvePath(file.getName2())).openStream()) {
            assertArrayEquals("the stand-in's copy", Files.readAllBytes(file.getFile().toPath()), served.readAllBytes());
        }
    }
}
