/*
 * Robolectric tests that start the app against a locally running EpaperBackend and drive the
 * drawer menu the way a reader would: help, legal pages and licences, the feedback mail,
 * auto-delete of old issues and moving issues between storage volumes. Each test launches
 * MainActivity through AppStart, opens the drawer, and then checks the fragments, dialogs,
 * intents, files and preferences that its taps produce. The static helpers at the bottom perform
 * the user's steps, and each advances the looper with AppStart.frames or idleUntil so that
 * animations and background work finish before the next assertion. The backend is shared by every
 * test and must be running before any launch.
 */
package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.obnomex.base.App;
import com.obnomex.base.DeviceSettings;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.util.download.FinishedDownload;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

import backend.EpaperBackend;
import de.wr.epaper.android.R;

/**
 * The jobs of the settings menu (the drawer), each from the start of the app against the backend
 * stand-in: help, legal pages and licences; feedback mail (and no rating popup, which the
 * stand-in's config leaves off); auto-delete of old issues; the storage location. Each test names
 * its own instrumented package only to get its own Robolectric
 * sandbox, so each start runs as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "de-rDE")
public class SettingsJobsTest {

    /**
     * Static so every test in the class talks to the same backend process, which is started once
     * before the first test and stopped after the last.
     */
    private static EpaperBackend backend;

    @BeforeClass
    public static void startBackend() throws IOException {
        // Runs before any test launches the app, so the app's start can already fetch its config
        // and pages from this backend.
        backend = AppStart.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    @Config(instrumentedPackages = "sandbox.legal")
    public void helpLegalPagesAndLicences() throws IOException {
        MainActivity activity = AppStart.launch();
        openMenu(activity);

        // the pages of the config's filesHTML, cached from the stand-in during the start
        assertEquals(served("html/impressum.html"), html(open(activity, R.id.settMainImpressumBtn)));
        // Each html call closes its page before returning, so the next open finds a fresh fragment
        // under the shared tag rather than the previous page.
        assertEquals(served("html/privacy.html"), html(open(activity, R.id.settMainDatenschutzBtn)));
        assertEquals(served("html/agb.html"), html(open(activity, R.id.settMainAGBBtn)));

        // help: the tutorial of the config's hello messages, unpacked from the stand-in's zip
        InAppWebFragment help = open(activity, R.id.settMainHelpBtn);
        // The help page is loaded by URL from the unpacked tutorial rather than through
        // loadDataWithBaseURL, so it is checked through getLastLoadedUrl instead of html().
        File tutorial = new File(activity.getExternalFilesDir(null), ".tutorial/index.html");
        assertEquals(Uri.fromFile(tutorial).toString(), shadowOf(help.webView).getLastLoadedUrl());
        assertEquals(served("html/tutorial.html"), new String(Files.readAllBytes(tutorial.toPath()), StandardCharsets.UTF_8));
        // Closed by hand because html(), which would close it, is not used for this page.
        close(help);

        click(activity, R.id.settLicensesBtn);
        ExpandableListView licences = AppStart.dialog().findViewById(R.id.options_list);
        String[] libraries = activity.getResources().getStringArray(R.array.option_groups);
        // One group row per entry of the option_groups resource array, before anything is
        // expanded.
        assertEquals(libraries.length, licences.getExpandableListAdapter().getGroupCount());
        assertEquals("Glide", ((TextView) licences.getChildAt(2)).getText().toString());
        // Clicking the group at position 2 expands it, which inserts its child row directly below
        // it.
        licences.performItemClick(licences.getChildAt(2), 2, licences.getItemIdAtPosition(2));
        // The child count rising above the group count shows that the child row has been added to
        // the list.
        AppStart.idleUntil(() -> licences.getChildCount() > libraries.length, 2);
        // The expanded child sits at position 3, right after its group at position 2, and holds
        // that library's licence text.
        assertTrue(((TextView) licences.getChildAt(3)).getText().toString().contains("Bump Technologies"));
    }

    @Test
    @Config(instrumentedPackages = "sandbox.feedback")
    public void contactWritesAMailToTheFeedbackAddressAndNoRatingPopupComes() {
        // A controller rather than a bare activity, because leaveAndComeBack has to drive pause,
        // stop and restart.
        ActivityController<MainActivity> controller = AppStart.launchController();
        MainActivity activity = controller.get();
        openMenu(activity);

        click(activity, R.id.settMainKontaktBtn);
        // The intent that the contact button started; Robolectric records it instead of opening a
        // mail app.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mailto URI has no address, so the recipient travels only in EXTRA_EMAIL.
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertArrayEquals(new String[] {"leserservice@example.invalid"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)); // feedbackEmailAndroid "de"
        assertEquals(activity.getString(R.string.feedbackMailSubject, DeviceSettings.getInstance().getSetting(11, null)),
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body carries the app description so the feedback shows which app and build it came
        // from.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(App.getInstance().getAppDescription()));

        // the stand-in's config has ratePopup false: after use, leaving and coming back, no popup
        leaveAndComeBack(controller);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("startDialog"));
        assertNull(AppStart.dialog());
    }

    @Test
    @Config(instrumentedPackages = "sandbox.autodelete")
    public void autoDeleteRemovesOldIssuesAtTheNextSync() {
        backend.grantPurchase(AppStart.ISSUE_5001); // bought: the download of a locked issue is its preview
        backend.grantPurchase("de.wr.epaper.kurier.single.2025_06_03");
        ActivityController<MainActivity> controller = AppStart.launchController();
        MainActivity activity = controller.get();
        // The test tracks issues 5001 and 5002 as downloaded; age then moves 5001 thirty days into
        // the past, while 5002 stays at today.
        OldIssues downloads = OldIssues.downloadedEarlier(5001, 5002);
        downloads.age(5001, 30);
        openMenu(activity);

        click(activity, R.id.settMainAutoremoveOldIssuesBtn);
        SwitchCompat on = activity.findViewById(R.id.settAutoRemoveOldIssuesSwitch);
        TextView days = activity.findViewById(R.id.settAutoRemoveOldIssuesDays);
        View plus = activity.findViewById(R.id.settAutoRemoveOldIssuesPlus);
        // Defaults: auto-delete is off, the days field shows 7, and the plus button stays disabled
        // while the switch is off.
        assertFalse(on.isChecked());
        assertEquals("7", days.getText().toString());
        assertFalse(plus.isEnabled());
        click(activity, R.id.settAutoRemoveOldIssuesSwitch);
        assertTrue(plus.isEnabled());
        // The counter goes 7 to 8 with plus, then back to 7 and on to 6 with the two minus taps.
        click(activity, R.id.settAutoRemoveOldIssuesPlus);
        assertEquals("8", days.getText().toString());
        click(activity, R.id.settAutoRemoveOldIssuesMinus);
        click(activity, R.id.settAutoRemoveOldIssuesMinus);
        assertEquals("6", days.getText().toString());
        click(activity, R.id.settAutoRemoveOldIssuesExcludeBookmarkedSwitch);
        // The taps are stored in the app's settings at once, without any save button.
        assertTrue(App.getInstance().isAutoDeleteOldIssuesEnabled());
        assertEquals(6, App.getInstance().getAutoDeleteOldIssuesDays());
        assertTrue(MMApp.isAutodeleteExcludeBookmarked()); // no bookmarks here: keeps none

        List<Object> deleted = new ArrayList<>();
        // Registered before leaving, so that the event fired by the sync after coming back is not
        // missed.
        EventBus.register("evOldIssuesAutoDeleteTaskDone", (EventListener) (event, data) -> deleted.add(data));
        leaveAndComeBack(controller);
        assertTrue("the next sync ran the expiry check", AppStart.idleUntil(() -> !deleted.isEmpty(), 30));
        // With a limit of 6 days, 5001 at 30 days old is past it and gets deleted, while 5002 at 0
        // days is kept.
        assertEquals(List.of(5001), downloads.ids((List<?>) deleted.get(0)));
        assertFalse("older than 6 days: deleted", downloads.isOnDisk(5001));
        assertTrue("downloaded today: kept", downloads.isOnDisk(5002));
        assertEquals(List.of(5002), downloads.archived());
    }

    @Test
    @Config(shadows = ShadowStorageCard.class, instrumentedPackages = "sandbox.storage")
    public void issuesMoveFromTheMemoryCardToTheInternalStorage() throws IOException {
        // The shadow adds a second external volume named sdcard1 and returns its root.
        File card = ShadowStorageCard.insert("sdcard1");
        File onCard = issueOnTheCardThatIsOut(card);

        MainActivity activity = AppStart.launch();
        // The stored storage path points at the card, which is marked removed, so the start shows
        // the unmounted dialog instead of going on.
        androidx.appcompat.app.AlertDialog missing = (androidx.appcompat.app.AlertDialog) AppStart.dialog();
        assertEquals(activity.getString(R.string.storage_primary_unmounted_title),
                ((TextView) missing.findViewById(android.R.id.message)).getText().toString());

        // the reader puts the card back and chooses another storage location
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        // The neutral button of the unmounted dialog leads to the storage chooser.
        press(missing, DialogInterface.BUTTON_NEUTRAL);
        androidx.appcompat.app.AlertDialog chooser = (androidx.appcompat.app.AlertDialog) AppStart.dialog();
        RadioGroup volumes = chooser.findViewById(R.id.volume_group);
        assertEquals(2, volumes.getChildCount());
        RadioButton internal = (RadioButton) volumes.getChildAt(0);
        RadioButton memoryCard = (RadioButton) volumes.getChildAt(1);
        assertTrue(internal.getText().toString().startsWith(activity.getString(R.string.storageNameInternal) + " ("));
        assertTrue(memoryCard.getText().toString().startsWith(activity.getString(R.string.storageNameIndexed, 1)));
        // The card is the volume that the stored path names, so it is labelled active and
        // preselected.
        assertTrue(memoryCard.getText().toString().endsWith(" - ACTIVE"));
        assertTrue(memoryCard.isChecked());
        // OK stays disabled while the current volume is selected and only becomes enabled once
        // another one is chosen.
        assertFalse(chooser.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        internal.performClick();
        press(chooser, DialogInterface.BUTTON_POSITIVE);

        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) AppStart.dialog();
        assertEquals(activity.getString(R.string.storage_change_title), title(ask));
        press(ask, DialogInterface.BUTTON_POSITIVE); // move
        File moved = new File(activity.getExternalFilesDir(null), ".zips/5001/5001.pdf");
        // Waits up to 20 seconds for the file to appear on internal storage and to vanish from the
        // card.
        assertTrue("moved", AppStart.idleUntil(() -> moved.isFile() && !onCard.exists(), 20));
        assertTrue("done", AppStart.idleUntil(() -> AppStart.dialog() != null
                && activity.getString(R.string.storage_move_done_title).equals(title(AppStart.dialog())), 10));
        // After the move, the stored path names the internal files directory.
        assertEquals(activity.getExternalFilesDir(null).getPath(), App.getAppPreferences().getString("prefP4PStoragePrimaryStoragePath", null));
        // Same size as the 4096 bytes written to the card, so the content was copied, not just
        // created.
        assertEquals(4096, moved.length());
    }

    @Test
    @Config(shadows = ShadowStorageCard.class, instrumentedPackages = "sandbox.storage.away")
    public void aMoveThatEndsWhileTheAppIsAwayStillTellsThatTheAppIsReady() throws IOException {
        File card = ShadowStorageCard.insert("sdcard1");
        File onCard = issueOnTheCardThatIsOut(card);
        ActivityController<MainActivity> controller = AppStart.launchController();
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        press(AppStart.dialog(), DialogInterface.BUTTON_NEUTRAL);
        Dialog chooser = AppStart.dialog();
        ((RadioGroup) chooser.findViewById(R.id.volume_group)).getChildAt(0).performClick();
        press(chooser, DialogInterface.BUTTON_POSITIVE);
        List<Object> ready = new ArrayList<>();
        // Registered before the move starts, so that its readiness event is caught even if it
        // comes quickly.
        EventBus.register("evAppInitDone", (EventListener) (event, data) -> ready.add(data));
        ((androidx.appcompat.app.AlertDialog) AppStart.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // move
        // Stopping right after confirming sends the move's end into a time when no activity is in
        // the foreground.
        controller.pause().stop(); // the reader leaves the app at once

        assertTrue("moved", AppStart.idleUntil(() -> !onCard.exists(), 20));
        // Even with the activity stopped, the end of the move still sends evAppInitDone.
        assertTrue("the app's parts are told", AppStart.idleUntil(() -> !ready.isEmpty(), 5));
    }

    /** Earlier the reader chose the memory card; its issues are there. The app starts while the card is out. */
    static File issueOnTheCardThatIsOut(File card) throws IOException {
        // Removed state makes the stored card path unreadable at start.
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_REMOVED);
        // StatFs gives internal storage 2,000,000 free and available blocks and the card
        // 7,000,000, so both volumes report free space for the chooser.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 4_000_000, 2_000_000, 2_000_000);
        ShadowStatFs.registerStats(card, 8_000_000, 7_000_000, 7_000_000);
        // Issue 5001's folder under .zips in the card's files directory, with its PDF inside.
        File onCard = new File(FinishedDownload.create(new File(ShadowStorageCard.filesDir(), ".zips"), "5001"), "5001.pdf");
        // 4096 zero bytes; only their length is checked after the move.
        Files.write(onCard.toPath(), new byte[4096]);
        // Committed synchronously so that the path is stored before the app start reads it.
        App.getAppPreferencesEditor().putString("prefP4PStoragePrimaryStoragePath", ShadowStorageCard.filesDir().getPath()).commit();
        return onCard;
    }

    // ------------------------------------------------------------------ the user's steps

    /** The burger button opens the drawer with the menu. */
    static void openMenu(MainActivity activity) {
        click(activity, R.id.nav_burger_menu);
        // 500 frames let the drawer's slide-in animation finish before its open state is checked.
        AppStart.frames(activity, 500);
        assertTrue("drawer open", ((DrawerLayout) activity.findViewById(R.id.main_drawer)).isDrawerOpen(Gravity.LEFT));
    }

    /** Taps a view the user sees. */
    static void click(MainActivity activity, int id) {
        View view = activity.findViewById(id);
        // The message names the resource id, and the check fails for a view that is hidden, for
        // instance one in a closed drawer.
        assertTrue(activity.getResources().getResourceEntryName(id) + " shown", view.isShown());
        view.performClick();
        // Lets the click's animations and posted work run before the caller checks the result.
        AppStart.frames(activity, 400);
    }

    /** Taps a menu entry that opens a page in the in-app browser (on a phone, a popup). */
    static InAppWebFragment open(MainActivity activity, int id) {
        click(activity, id);
        // Pages opened from the menu are shown as a fragment tagged bigPopup.
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("bigPopup");
        assertTrue(page instanceof InAppWebFragment);
        return (InAppWebFragment) page;
    }

    /** The page's HTML as loaded into its WebView; the page is closed with its close button. */
    static String html(InAppWebFragment page) {
        // Only set when the page was loaded as data; a page loaded by URL leaves it null and fails
        // here.
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(page.webView).getLastLoadDataWithBaseURL();
        assertNotNull("page loaded", loaded);
        close(page);
        return loaded.data;
    }

    static void close(InAppWebFragment page) {
        page.closeButton.performClick();
        // Waits up to 2 seconds for the fragment to be removed, so that a following open does not
        // find it.
        AppStart.idleUntil(() -> !page.isAdded(), 2);
    }

    /** The user leaves the app (home button) for longer than its stop delay, then comes back. */
    static void leaveAndComeBack(ActivityController<MainActivity> controller) {
        // A condition that never holds makes idleUntil run for its full limit, here so that
        // pending work can settle.
        AppStart.idleUntil(() -> false, 1);
        controller.pause().stop();
        // After the stop delay the app drops its state, which must happen within 15 seconds.
        assertTrue("state dropped after the stop delay", AppStart.idleUntil(() -> !App.getInstance().getAppState().isValid(), 15));
        controller.restart().resume(); // restart includes onStart
        // A valid state again means the start sync after coming back has finished.
        assertTrue("synced again", AppStart.idleUntil(() -> App.getInstance().getAppState().isValid(), 30));
        AppStart.idleUntil(() -> false, 2);
    }

    static void press(Dialog dialog, int button) {
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(button).performClick();
        // Lets the dialog's click handler and whatever dialog it opens run before the caller looks
        // for it.
        AppStart.idleUntil(() -> false, 1);
    }

    static String title(Dialog dialog) {
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        // Null when the dialog has no title view, so callers can compare it without a null check.
        return title != null ? title.getText().toString() : null;
    }

    static String served(String page) throws IOException {
        // Reads the file that the backend serves from BACKEND_DATA, as UTF-8, for comparison with
        // what the app loaded.
        return new String(Files.readAllBytes(new File(AppStart.BACKEND_DATA, page).toPath()), StandardCharsets.UTF_8);
    }
}
