/*
 * Each test edits the copied companies.json before it launches the app, so the startup sync
 * fetches the changed config. The coupon test also rewrites inappmsg.json. The first test checks
 * that message 3 is stored as a page under .inappmsgs and is shown in the bigPopup fragment from
 * the second sync on. It also checks that the message is reported as read, is not shown after the
 * next sync, and opens again from the menu. The coupon test checks the redeemed page, the issues
 * it opens and its read report. The update test checks the blocking dialog, the store intent and
 * that the activity finishes.
 */
package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;


import com.obnomex.base.App;
import com.obnomex.base.DeviceSettings;
import com.obnomex.p4p.account.PdfDocument;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import backend.EpaperBackend;
import de.wr.epaper.android.R;

/**
 * Messages of the app config, each from the start on a changed copy of the stand-in's data: the
 * in-app messages of the push server (inAppMsg on; the stand-in's inappmsg.json holds one page,
 * the coupon test puts a coupon message there) and the update message (a minVersion above the
 * app's version). Pictures: target/inapp-message.png, target/update-message.png. Each test runs in
 * a sandbox of its own (a new process, its own stand-in and data copy).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "de-rDE")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppMessagesTest {

    @ClassRule
    public static final TemporaryFolder TEMP = new TemporaryFolder();

    private static EpaperBackend backend;
    private static Path config;
    /**
     * The unchanged text of companies.json. configWith always starts from it, so changes never add
     * up.
     */
    private static String original;

    @BeforeClass
    public static void startBackend() throws IOException {
        File data = StandInData.copy(TEMP);
        config = data.toPath().resolve("companies.json");
        // Read before the backend starts serving the copy.
        original = new String(Files.readAllBytes(config), StandardCharsets.UTF_8);
        // The backend serves from the copy, which configWith then changes before each launch.
        backend = AppStart.startBackend(data);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** The stand-in's app config with one change. */
    private static void configWith(String from, String to) throws IOException {
        // Fails with the searched text as its message when the original does not contain it;
        // without this, the replace would change nothing and the test would run on the unchanged
        // config.
        assertTrue(from, original.contains(from));
        // Rewrites the whole file from original: two calls leave only the second change.
        Files.write(config, original.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    @Config(instrumentedPackages = "sandbox.inapp")
    public void aNewInAppMessageShowsOnceIsConfirmedAndDoesNotShowAgain() throws IOException {
        // Must come before the launch, because the launch runs the startup sync that reads the
        // config.
        configWith("\"inAppMsg\": false", "\"inAppMsg\": true");
        ActivityController<MainActivity> controller = AppStart.launchController();
        MainActivity activity = controller.get();
        // The page of message 3 is stored in a folder named after its id, in the app's external
        // files directory.
        File page = new File(activity.getExternalFilesDir(null), ".inappmsgs/3/index.html");
        assertTrue("fetched with its page", page.isFile());
        // The first start of an install gets its App-ID from the stand-in, so its state counts as
        // stale until the next sync (App.onAppIdChanged): messages show from then on.
        SettingsJobsTest.leaveAndComeBack(controller);

        InAppWebFragment message = (InAppWebFragment) activity.getSupportFragmentManager().findFragmentByTag("bigPopup");
        assertNotNull("message shown", message);
        // Robolectric's WebView shadow records the last loaded URL, which must be the stored local
        // file and not a remote address.
        assertEquals(Uri.fromFile(page).toString(), shadowOf(message.webView).getLastLoadedUrl());
        // The stored page has the same text as the HTML file in the data copy.
        assertEquals(new String(Files.readAllBytes(TEMP.getRoot().toPath().resolve("data/html/inappmsg.html")), StandardCharsets.UTF_8),
                new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));
        AppStarter.savePng(activity, new File("target/inapp-message.png"));
        String udid = DeviceSettings.getInstance().getStableDeviceId();
        // The read report reaches the backend asynchronously, so it is polled for up to 10 seconds
        // by device id and message id 3.
        assertTrue("confirmed", AppStart.idleUntil(() -> backend.inAppMessagesRead("de.wr.epaper.android", udid).contains(3), 10));
        SettingsJobsTest.close(message);

        SettingsJobsTest.leaveAndComeBack(controller); // the next sync
        // A message that has been reported as read is not shown again by the sync.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("bigPopup"));
        // the menu's entry of the in-app messages shows it again
        SettingsJobsTest.openMenu(activity);
        assertEquals(Uri.fromFile(page).toString(), shadowOf(SettingsJobsTest.open(activity, R.id.settMainInappMsgBtn).webView).getLastLoadedUrl());
    }

    @Test
    @Config(instrumentedPackages = "sandbox.coupon")
    public void aCouponMessageRedeemsItsCouponAndShowsItsPage() throws IOException {
        configWith("\"inAppMsg\": false", "\"inAppMsg\": true");
        // Replaces the message list with one COUPON message, id 4, with an HTML page and a
        // couponCode, which the backend is told about on the next line.
        Files.write(config.resolveSibling("inappmsg.json"), ("{\"de.wr.epaper.android\": [{\"id\": 4, \"type\": \"COUPON\", \"format\": \"html\","
                + " \"msg\": \"${base}/html/inappcoupon.html\", \"couponCode\": \"KUR-2025\"}]}").getBytes(StandardCharsets.UTF_8));
        backend.grantCoupon("KUR-2025", 101); // the Kurier
        ActivityController<MainActivity> controller = AppStart.launchController();
        SettingsJobsTest.leaveAndComeBack(controller); // as above, messages show from the second sync

        File page = new File(controller.get().getExternalFilesDir(null), ".inappmsgs/4/index.html");
        // Polled for up to 10 seconds rather than checked once.
        assertTrue("coupon page shown", AppStart.idleUntil(() -> controller.get().getSupportFragmentManager().findFragmentByTag("bigPopup") != null, 10));
        InAppWebFragment message = (InAppWebFragment) controller.get().getSupportFragmentManager().findFragmentByTag("bigPopup");
        assertEquals(Uri.fromFile(page).toString(), shadowOf(message.webView).getLastLoadedUrl());
        String html = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
        // The stored page must contain the redeemed heading and no "{{" at all.
        assertTrue(html, html.contains("<h1>Ihr Gutschein wurde eingelöst</h1>") && !html.contains("{{"));
        // Every issue of the current region must be open after the coupon.
        for (PdfDocument issue : MMApp.getInstance2().getCurrentRegion().getDocuments()) {
            assertTrue("opened by the coupon", App.getInstance().getIssueManager().accepts(issue));
        }
        String udid = DeviceSettings.getInstance().getStableDeviceId();
        assertTrue("confirmed", AppStart.idleUntil(() -> backend.inAppMessagesRead("de.wr.epaper.android", udid).contains(4), 10));
    }

    @Test
    @Config(instrumentedPackages = "sandbox.update")
    public void aHigherMinVersionShowsTheUpdateMessageWithTheStoreLink() throws IOException {
        // Inserted right after the opening brace, so the rest of the Android object stays as it
        // was.
        configWith("\"Android\": {", "\"Android\": { \"minVersion\": { \"default\": \"99.0.0\" },");
        MainActivity activity = AppStart.launch();

        Dialog dialog = AppStart.dialog();
        assertNotNull("update message", dialog);
        assertEquals("Bitte aktualisieren Sie die App.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The kiosk's issue list is not in the view hierarchy while the update message is in
        // front.
        assertNull("no kiosk", activity.findViewById(R.id.homeFragmentMainIssuesRecyclerView));
        AppStarter.savePng(activity, new File("target/update-message.png"));
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper for one second, so the click's handler starts the store activity.
        AppStart.idleUntil(() -> false, 1);
        Intent store = shadowOf(activity).getNextStartedActivity();
        // The intent opens the store page of this app's package.
        assertEquals(Uri.parse("market://details?id=de.wr.epaper.android"), store.getData());
        assertTrue("the app ends", activity.isFinishing());
    }
}
