package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.obnomex.base.App;
import com.obnomex.base.AppConfig;
import com.obnomex.base.DeviceSettings;
import com.obnomex.p4p.account.PdfDocument;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.EpaperBackend;
import de.wr.epaper.android.R;

/**
 * The first start after installing: the first-start guide (login page, hello message, push
 * settings, tutorial) through to the kiosk, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.FreshInstall.class, qualifiers = "de-rDE")
public class FirstStartGuideTest {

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
    public void aFreshInstallGoesThroughTheGuideToTheKiosk() {
        MainActivity activity = AppStart.launch();

        // the SSO login page; the reader skips the login
        LoginFragment login = (LoginFragment) activity.getCurrentFragment();
        // Only the URL the login WebView last loaded is checked: the backend's SSO login page.
        assertEquals(backend.baseUrl() + "/sso/login", shadowOf(login.webView).getLastLoadedUrl());
        activity.findViewById(R.id.login_btn_next).performClick();

        // the hello message (the stand-in has none)
        assertTrue(AppStart.idleUntil(() -> activity.getCurrentFragment() instanceof TutorialFragment, 10));
        activity.findViewById(R.id.tutorial_btn_next).performClick();
        assertTrue(AppStart.idleUntil(() -> activity.getCurrentFragment() instanceof PushSettingsFragment, 10));

        // push settings as the server has them; the reader switches both off
        PushSettingsFragment push = (PushSettingsFragment) activity.getCurrentFragment();
        // Waits for the server's push settings before reading the switches.
        assertTrue("channels loaded", AppStart.idleUntil(() -> push.pushSetting != null, 20));
        assertTrue(push.newIssueSwitch.isChecked());
        assertTrue(push.newsSwitch.isChecked());
        // Each performClick turns a checked switch off.
        push.newIssueSwitch.performClick();
        push.newsSwitch.performClick();
        activity.findViewById(R.id.push_btn_next).performClick();
        assertTrue(AppStart.idleUntil(() -> activity.getCurrentFragment() instanceof TutorialFragment, 10));
        // The backend is queried by app id and stable device id; with new-issue pushes off, only
        // the channel of the secondary product id may remain subscribed.
        String appId = AppConfig.instance.getSecondaryId();
        String udid = DeviceSettings.getInstance().getStableDeviceId();
        Set<String> newsOnly = Collections.singleton(MMApp.getInstance2().getSecondaryProductId());
        assertTrue("channels sent", AppStart.idleUntil(() -> newsOnly.equals(backend.subscribedPushChannels(appId, udid)), 20));
        // With the news switch off, the backend must record 0 for the in-app news setting.
        assertTrue("news setting sent", AppStart.idleUntil(() -> Integer.valueOf(0).equals(backend.inAppNews(udid)), 20));

        // the tutorial of the config's hello messages, as the app unpacked it; its last link ends the guide
        TutorialFragment tutorial = (TutorialFragment) activity.getCurrentFragment();
        // The tutorial loads from a local folder ending in .tutorial.
        assertTrue(shadowOf(tutorial.webView).getLastLoadedUrl().endsWith("/.tutorial/index.html"));
        followLink(tutorial.webView, "close://");
        // The never-true condition only idles while the guide closes.
        AppStart.idleUntil(() -> false, 2);

        assertNull(activity.getCurrentFragment());
        assertTrue(MMApp.getInstance2().isBoardingDone());
        assertEquals("Kurier", MMApp.getInstance2().getCurrentRegion().getShortName());
        // The kiosk dates in the order they are shown.
        assertEquals(Arrays.asList("Montag, 2.Juni 2025", "Dienstag, 3.Juni 2025"), AppStart.kioskDates(activity));
        // the trial check at the end asks the stand-in, which grants no trial: no issue is open to read
        for (PdfDocument issue : MMApp.getInstance2().getCurrentRegion().getDocuments()) {
            // No document of the region is accepted for reading: no trial is granted and nothing
            // is bought.
            assertFalse(App.getInstance().getIssueManager().accepts(issue));
        }
        // No dialog is left open at the end.
        assertNull(AppStart.dialog());
    }

    /** A tap on a link of the page: WebView asks the client the app installed, and loads the URL unless it takes it. */
    private static void followLink(WebView view, String url) {
        // A minimal request for a main-frame GET with a gesture, no redirect and no headers.
        WebResourceRequest tap = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // The URL is loaded only when the client does not handle it.
        if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, tap)) {
            view.loadUrl(url);
        }
    }
}
