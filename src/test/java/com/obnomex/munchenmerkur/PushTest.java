/*
 * Exercises push handling from app start against an EpaperBackend, which is started before the
 * tests and stopped after them. Each test launches MainActivity through AppStart and creates
 * GCMIntentService directly. The test feeds the service tokens, and RemoteMessages built by push,
 * as FCM would. It then checks the shadow NotificationManager and what the backend recorded,
 * polling with AppStart.idleUntil. Moving the activity controller through pause, stop, restart and
 * resume switches the app between background and foreground, which decides whether a push shows a
 * notification. Intents the app starts are taken from the shadows and started by hand.
 */
package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.obnomex.base.App;
import com.obnomex.base.AppConfig;
import com.obnomex.base.DeviceSettings;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.pushlib.PushManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import backend.EpaperBackend;
import de.wr.epaper.android.R;

/**
 * Push from the start of the app against the backend stand-in: the push settings of the menu,
 * receiving a push (Firebase Cloud Messaging is not here: the test hands the message to
 * GCMIntentService as FCM would, and starts the services and activities the app asks for as
 * Android would), the notification and its tap, and the auto-download a push starts.
 * Each test names its own instrumented package only to get a sandbox of its own (a new process).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "de-rDE", shadows = ShadowPageAnimator.class)
public class PushTest {

    /** The push channels of the stand-in's app: new issue (the primary product) and news. */
    private static final Set<String> BOTH = new HashSet<>(Arrays.asList("20696", "20697"));

    /** The payload of a new-issue message; a newsticker message names its article (externalId). */
    private static final String NEW_ISSUE = "{\"alert\":\"Die neue Ausgabe ist da\"}";
    /**
     * The trackId names the message. The tap test later looks for its trackId among the pushes the
     * backend saw confirmed.
     */
    private static final String NEWSTICKER = "{\"externalId\":\"a-77\",\"trackId\":\"t-news\"}";

    /**
     * Static because the BeforeClass and AfterClass methods that start and stop it are static.
     */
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
    @Config(instrumentedPackages = "sandbox.settings")
    public void pushSettingsReachTheStandInReadBackAndSuppressTheirPushes() {
        // The controller is kept so the test can later send the app to the background and bring it
        // back.
        ActivityController<MainActivity> controller = AppStart.launchController();
        MainActivity activity = controller.get();
        // The backend keys the push settings by this stable device id together with the secondary
        // id.
        String udid = DeviceSettings.getInstance().getStableDeviceId();
        String appId = AppConfig.instance.getSecondaryId();

        PushSettingsDialog page = openPushSettings(activity);
        // Both switches start on, matching what the backend reports before any change.
        assertTrue("as the stand-in has them", page.newIssueSwitch.isChecked() && page.newsSwitch.isChecked());
        page.newIssueSwitch.performClick();
        page.newsSwitch.performClick();
        close(activity, page);
        // idleUntil polls the condition until it holds or its limit of 20 runs out, and returns
        // whether it held. With both switches off, the backend's subscribed set must be exactly
        // {"20697"}.
        assertTrue("channels sent", AppStart.idleUntil(() -> Set.of("20697").equals(backend.subscribedPushChannels(appId, udid)), 20));
        assertTrue("news setting sent", AppStart.idleUntil(() -> Integer.valueOf(0).equals(backend.inAppNews(udid)), 20));

        // in the background, the pushes of both switched-off settings show nothing
        controller.pause().stop();
        GCMIntentService fcm = Robolectric.buildService(GCMIntentService.class).create().get();
        fcm.onMessageReceived(push("acction", "{\"trackId\":\"t1\"}", "apps", NEW_ISSUE));
        fcm.onMessageReceived(push("acction", NEWSTICKER, "message", "Eilmeldung"));
        // A condition that never holds turns idleUntil into a fixed wait of 2. This gives
        // asynchronous push handling time to post anything before asserting that nothing was
        // shown.
        AppStart.idleUntil(() -> false, 2);
        assertTrue(notifications().isEmpty());

        controller.restart().resume();
        page = openPushSettings(activity);
        // A freshly opened page loads the settings from the backend again, so both switches read
        // back off.
        assertFalse("read back", page.newIssueSwitch.isChecked() || page.newsSwitch.isChecked());
        page.newIssueSwitch.performClick();
        page.newsSwitch.performClick();
        close(activity, page);
        assertTrue("channels sent", AppStart.idleUntil(() -> BOTH.equals(backend.subscribedPushChannels(appId, udid)), 20));
        assertTrue("news setting sent", AppStart.idleUntil(() -> Integer.valueOf(1).equals(backend.inAppNews(udid)), 20));

        controller.pause().stop();
        // Only the news push is sent now. Its notification is asserted right after
        // onMessageReceived returns, with no wait, and carries the message text as its body.
        fcm.onMessageReceived(push("acction", NEWSTICKER, "message", "Eilmeldung"));
        List<Notification> shown = notifications();
        assertEquals(1, shown.size());
        assertEquals("Eilmeldung", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    @Config(instrumentedPackages = "sandbox.receive")
    public void aNewIssuePushShowsItsNotificationWhoseTapOpensTheAppAndConfirmsIt() throws Exception {
        ActivityController<MainActivity> controller = AppStart.launchController();
        // The issue the push is about. Its cover URL goes into the media-url field.
        PdfDocument issue = App.getInstance().getAppState().getBundle().getDocumentById(5002);
        GCMIntentService fcm = Robolectric.buildService(GCMIntentService.class).create().get();

        // FCM hands the app its token: registered at the push server, whose push state reads back on
        fcm.onNewToken("fcm-token-1");
        String appId = AppConfig.instance.getPrimaryId();
        // The token reaches the backend asynchronously, and the backend stores it under the
        // primary id.
        assertTrue(AppStart.idleUntil(() -> "fcm-token-1".equals(backend.pushToken(appId)), 10));
        // isRegistered is only polled after fetchPushState has asked the server for the current
        // push state.
        PushManager.getCurrent().fetchPushState();
        assertTrue(AppStart.idleUntil(() -> PushManager.getCurrent().isRegistered(), 10));

        // The same message is delivered twice: first with the app in front, then again after stop.
        RemoteMessage message = push("acction", "{\"trackId\":\"t-5002\"}", "apps", NEW_ISSUE, "media-url", issue.getCoverUrl(false));
        fcm.onMessageReceived(message);
        AppStart.idleUntil(() -> false, 2);
        assertTrue("none while the app is in front", notifications().isEmpty());

        controller.pause().stop();
        fcm.onMessageReceived(message);
        // Both a single notification and its picture are awaited, because the picture is loaded
        // from media-url after the push arrives.
        assertTrue("its picture loaded", AppStart.idleUntil(() -> notifications().size() == 1
                && notifications().get(0).extras.get(Notification.EXTRA_PICTURE) != null, 20));
        Notification shown = notifications().get(0);
        assertEquals(app().getString(R.string.app_name), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app().getString(R.string.push_default_msg_new_issue_available),
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Bitmap picture = (Bitmap) shown.extras.get(Notification.EXTRA_PICTURE);
        // The cover is portrait, so a height greater than the width tells it apart from other
        // images.
        assertTrue("the issue's cover", picture.getHeight() > picture.getWidth());

        // the tap opens the app with the push; it confirms the message to the push server
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Starting MainActivity with that intent is what Android does on a tap. The activity reads
        // the push from it and confirms its trackId.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        String udid = DeviceSettings.getInstance().getStableDeviceId();
        assertTrue("confirmed", AppStart.idleUntil(() -> backend.confirmedPushes(udid).contains("t-5002"), 20));
        AppStart.idleUntil(() -> false, 2);
        // After the extra wait, the kiosk lists the pushed issue's date.
        assertTrue(AppStart.kioskDates(opened).contains("Dienstag, 3.Juni 2025"));
    }

    @Test
    @Config(instrumentedPackages = "sandbox.autodownload")
    public void anAutoDownloadPushDownloadsTheNewIssueWithAccessAndNotTheOneWithout() throws Exception {
        // Granted before launch, so the app sees access to 5002 when it loads. Document 5102 gets
        // no grant.
        backend.grantPurchase("de.wr.epaper.kurier.single.2025_06_03"); // issue 5002, the Kurier's newest
        ActivityController<MainActivity> controller = AppStart.launchController();
        // the reader has auto-download on (no screen of this build offers it) and is on Wi-Fi
        App.getAppPreferencesEditor().putBoolean("prefAutoDownloadEnabled", true).commit();
        ConnectivityManager network = app().getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi network is reported as the active one.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        controller.pause().stop();
        // Cleared so that getNextStartedService returns the service the push starts, not the ones
        // started at launch.
        shadowOf(app()).clearStartedServices();

        GCMIntentService fcm = Robolectric.buildService(GCMIntentService.class).create().get();
        fcm.onMessageReceived(push("acction", "{\"trackId\":\"t-auto\"}", "apps", NEW_ISSUE));
        // Checked at once: for this push no notification is posted, because the download service
        // handles it.
        assertTrue("no push notification: the download takes it", notifications().isEmpty());

        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(AutoDownloadService.ACTION_RUN_INIT, start.getAction());
        // Built with the started intent, then created and given startCommand with flags 0 and
        // startId 1, as Android would.
        AutoDownloadService service = Robolectric.buildService(AutoDownloadService.class, start).create().startCommand(0, 1).get();
        assertEquals(app().getString(R.string.autodownload_running),
                shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));

        PdfDocument kurier = App.getInstance().getAppState().getBundle().getDocumentById(5002);
        PdfDocument bote = App.getInstance().getAppState().getBundle().getDocumentById(5102);
        // The test counts state 3 as downloaded. Document 5102, which has no access, must still be
        // at 0 at the end.
        assertTrue("downloaded", AppStart.idleUntil(() -> App.getInstance().createDownload(kurier).getState() == 3, 60));
        // The service's finished notification, with its done text, must be the only one left.
        assertTrue("done", AppStart.idleUntil(() -> notifications().size() == 1 && app().getString(R.string.autodownload_done)
                .equals(notifications().get(0).extras.getString(Notification.EXTRA_TEXT)), 20));
        assertEquals(0, App.getInstance().createDownload(bote).getState());
    }

    // ------------------------------------------------------------------ the user's steps

    /** Settings menu, "Benachrichtigungen": the page once it has the settings from the push server. */
    private static PushSettingsDialog openPushSettings(MainActivity activity) {
        // Reuses the menu helpers of SettingsJobsTest.
        SettingsJobsTest.openMenu(activity);
        SettingsJobsTest.click(activity, R.id.settMainPushBtn);
        // After the click, the push settings page is the top of the drawer's navigation stack.
        PushSettingsDialog page = (PushSettingsDialog) activity.getDrawerMenuFragment().navigationContainer.getPageStack().peek();
        // pushSettings is filled once the settings arrive from the push server. Until then the
        // switches don't show the server's state.
        assertTrue("loaded", AppStart.idleUntil(() -> page.pushSettings != null, 20));
        return page;
    }

    /** Back to the menu, and the drawer closed. */
    private static void close(MainActivity activity, PushSettingsDialog page) {
        page.getView().findViewById(R.id.backBtn).performClick();
        // Runs 400 frames after each step so the page and drawer animations finish before the next
        // step.
        AppStart.frames(activity, 400);
        activity.closeDrawer();
        AppStart.frames(activity, 400);
    }

    // ------------------------------------------------------------------ what FCM and Android do

    /** A message of the push server as FCM delivers it (sender, then data: key, value, ...). */
    private static RemoteMessage push(String... data) {
        // Every message carries the same "from". Arguments are read as key and value pairs, so
        // push("acction", X, "apps", NEW_ISSUE) yields the keys from, acction and apps. An odd
        // count throws at data[i + 1].
        Bundle message = new Bundle();
        message.putString("from", "sender-1");
        for (int i = 0; i < data.length; i += 2) {
            message.putString(data[i], data[i + 1]);
        }
        return new RemoteMessage(message);
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // All notifications currently posted through the shadow manager.
        return shadowOf(manager).getAllNotifications();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
