/*
 * Two UI tests of the topic monitor against a backend started on a temporary copy of the data, so
 * that the first test can add an issue while the server runs. Both open the monitor from the menu
 * and save a phrase as a topic through the search. They read the results through TmgsManager's
 * monitor query with ArchiveSearchTest.hits. The first then filters by region and waits for the
 * new-hits count and the menu badge; the second switches the topic's chip off and then removes it.
 * The helpers are static so other tests can take the same steps.
 */
package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.tmgs.TmgsManager;
import com.obnomex.p4p.tmgs.TmgsTopicListFragment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import backend.EpaperBackend;
import de.wr.epaper.android.R;

/**
 * The topic monitor (Themenagent in the menu), from the start against the backend stand-in (on a
 * copy of its data, where a new issue can come in): a topic is saved from the search, the monitor
 * lists its articles, filtered by region, and the menu counts those that came in since it was
 * saved. Each test has a sandbox of its own (its instrumented package).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "de-rDE")
public class TopicMonitorTest {

    /**
     * A class rule creates the folder before startBackend runs and deletes it after stopBackend.
     */
    @ClassRule
    public static final TemporaryFolder TEMP = new TemporaryFolder();

    private static File data;
    private static EpaperBackend backend;

    @BeforeClass
    public static void startBackend() throws IOException {
        // The backend serves the copy, so the files the first test writes below change what it
        // serves.
        data = StandInData.copy(TEMP);
        backend = AppStart.startBackend(data);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    @Config(instrumentedPackages = "sandbox.monitor")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSavedTopicListsItsArticlesByRegionAndCountsTheNewOnes() throws Exception {
        MainActivity activity = AppStart.launch();
        Fragment monitor = openMonitor(activity);
        // A fresh sandbox has no topics, so the monitor shows its no-topics hint.
        assertTrue(monitor.requireView().findViewById(R.id.noTopicsInfo).isShown());

        saveTopic(activity, monitor, "Titelseite");
        assertEquals(Collections.singletonList("Titelseite"), chips(monitor));
        // Before the new issue arrives, the hits are the newest three from both regions, newest
        // first.
        assertEquals(Arrays.asList("2025-06-04 Titelseite", "2025-06-03 Titelseite", "2025-06-03 Brückenbau: Bürger reden mit"),
                ArchiveSearchTest.hits(TmgsManager.getInstance().getMonitorQuery())); // the newest three of both regions
        // Nothing is new yet; the count only counts what comes in after the topic was saved.
        assertEquals(0, TmgsManager.getInstance().getNewHitsCount());

        // a second Kurier of 4 June comes in, then the reader keeps to that region
        Path issue = data.toPath().resolve("issues/5003");
        // Clones issue 5001 as 5003; issue.json and the PDF's name are then changed to the new id,
        // with groupId 101 and the date 2025-06-04.
        StandInData.copyTree(data.toPath().resolve("issues/5001"), issue);
        Files.write(issue.resolve("issue.json"), "{\"id\": 5003, \"groupId\": 101, \"releaseDate\": \"2025-06-04\"}".getBytes(StandardCharsets.UTF_8));
        Files.move(issue.resolve("zip/5001.pdf"), issue.resolve("zip/5003.pdf"));
        // Tapping the first group, Musterstadt Kurier, selects it as the filter; cancel closes the
        // dialog afterwards.
        Dialog regions = ArchiveSearchTest.openFilter(activity, monitor, R.id.filter_group_button);
        RecyclerView groups = regions.findViewById(R.id.filter_pdf_groups_list);
        assertEquals("Musterstadt Kurier", ((TextView) groups.getChildAt(0).findViewById(R.id.filter_pdf_group_name)).getText().toString());
        groups.getChildAt(0).performClick();
        regions.cancel();
        List<String> kurier = Arrays.asList("2025-06-04 Neue Brücke für die Altstadt", "2025-06-03 Brückenbau: Bürger reden mit",
                "2025-06-02 Neue Brücke für die Altstadt");
        // The filter and the new issue reach the query asynchronously, hence the wait; the
        // expected list is the failure message.
        assertTrue(kurier.toString(), AppStart.idleUntil(() -> kurier.equals(ArchiveSearchTest.hits(TmgsManager.getInstance().getMonitorQuery())), 20));
        // Exactly one new hit, counted from the moment the topic was saved.
        assertTrue("one new", AppStart.idleUntil(() -> TmgsManager.getInstance().getNewHitsCount() == 1, 10));

        SettingsJobsTest.openMenu(activity);
        TextView count = activity.findViewById(R.id.menu_btn_themenagent_indicator);
        assertTrue(count.isShown());
        assertEquals("1", count.getText().toString());
        // Closes the drawer and lets frames run, so the screenshot shows the monitor and not the
        // menu.
        activity.closeDrawer();
        AppStart.frames(activity, 500);
        // Written under target for viewing; the image is not compared with anything.
        AppStarter.savePng(activity, new File("target/topic-monitor.png"));
    }

    @Test
    @Config(instrumentedPackages = "sandbox.topics")
    public void aTopicSwitchedOffListsNothingAndARemovedTopicIsGone() {
        MainActivity activity = AppStart.launch();
        Fragment monitor = openMonitor(activity);
        saveTopic(activity, monitor, "Landkreis");
        assertEquals(Arrays.asList("2025-06-04 Landkreis", "2025-06-03 Landkreis"), ArchiveSearchTest.hits(TmgsManager.getInstance().getMonitorQuery()));

        RecyclerView chips = monitor.requireView().findViewById(R.id.folderList);
        // Child 1 is the topic's chip; child 0 is the add chip.
        View chip = chips.getChildAt(1);
        chip.performClick(); // off
        // Switching the only topic off leaves the query empty, and the empty view then shows.
        assertTrue(AppStart.idleUntil(() -> ArchiveSearchTest.hits(TmgsManager.getInstance().getMonitorQuery()).isEmpty(), 20));
        AppStart.frames(activity, 400);
        assertTrue(monitor.requireView().findViewById(R.id.emptyView).isShown());

        // A long click on the chip opens the remove dialog.
        chip.performLongClick();
        AppStart.frames(activity, 400);
        Dialog remove = AppStart.dialog();
        ((TextView) remove.findViewById(R.id.remove_button)).performClick();
        // Waits for the topic list to be empty and the dialog to be closed.
        assertTrue("removed", AppStart.idleUntil(() -> TmgsManager.getInstance().getTopics().isEmpty() && !remove.isShowing(), 20));
        AppStart.frames(activity, 400);
        assertEquals(Collections.emptyList(), chips(monitor));
        assertTrue(monitor.requireView().findViewById(R.id.noTopicsInfo).isShown());
    }

    // ------------------------------------------------------------------ the user's steps

    /** Themenagent in the menu. */
    static Fragment openMonitor(MainActivity activity) {
        // frames lets the fragment transaction and its animation finish before main_container is
        // read.
        SettingsJobsTest.openMenu(activity);
        SettingsJobsTest.click(activity, R.id.menu_btn_themenagent);
        AppStart.frames(activity, 500);
        // getCurrentFragment is null while the monitor is shown (see saveTopic), so the monitor is
        // looked up in main_container instead.
        Fragment monitor = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertTrue(monitor instanceof TmgsTopicListFragment);
        return monitor;
    }

    /**
     * The monitor's first chip (Thema hinzufügen) opens the search; the phrase found, "Als Thema
     * speichern" saves it, and Thema hinzufügen goes back to the monitor, which shows its articles.
     */
    static void saveTopic(MainActivity activity, Fragment monitor, String phrase) {
        ((RecyclerView) monitor.requireView().findViewById(R.id.folderList)).getChildAt(0).performClick();
        AppStart.frames(activity, 400);
        Fragment search = activity.getCurrentFragment();
        // After the search, phraseSwitch saves the searched phrase as a topic.
        ArchiveSearchTest.search(search, phrase);
        search.requireView().findViewById(R.id.phraseSwitch).performClick();
        // getTopics can still be null before the manager has loaded them, hence the null check.
        assertTrue("saved", AppStart.idleUntil(() -> TmgsManager.getInstance().getTopics() != null
                && TmgsManager.getInstance().getTopics().size() == 1, 20));
        search.requireView().findViewById(R.id.addButton).performClick();
        // Any link of this chain can still be null while the query loads; the wait ends once it
        // holds result items.
        assertTrue("articles", AppStart.idleUntil(() -> TmgsManager.getInstance().getMonitorQuery() != null
                && TmgsManager.getInstance().getMonitorQuery().getLoader() != null
                && !TmgsManager.getInstance().getMonitorQuery().getLoader().getResultItems().isEmpty(), 20));
        AppStart.frames(activity, 500);
        // Back on the monitor, where no fragment is on top.
        assertTrue(activity.getCurrentFragment() == null);
    }

    /** The topics the monitor shows as chips (after its first, Thema hinzufügen). */
    static List<String> chips(Fragment monitor) {
        RecyclerView chips = monitor.requireView().findViewById(R.id.folderList);
        List<String> shown = new ArrayList<>();
        // Starts at 1 to skip the add chip; only children the RecyclerView has laid out are
        // counted.
        for (int i = 1; i < chips.getChildCount(); i++) {
            shown.add(((TextView) chips.getChildAt(i).findViewById(R.id.topicFolderTitle)).getText().toString());
        }
        return shown;
    }
}
