/*
 * Runs the menu's restore and active-subscription flows against an EpaperBackend started once for
 * the class. Without billing, the restore ends in the app's failure message, and the list of
 * active subscriptions stays empty. After a login that the backend grants with a monthly
 * subscription, the list shows exactly one row, with an end date within the next 30 days.
 * tapInMenu scrolls an entry into view and lets frames run before tapping, because taps hit the
 * window at the view's on-screen position.
 */
package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.base.App;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.EpaperBackend;
import de.wr.epaper.android.R;

/**
 * Restoring purchases and the list of active subscriptions in the menu, against the backend
 * stand-in. Billing (Google Play) is absent: the restore fails with the app's message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "de-rDE")
public class ActiveAbosTest {

    /**
     * Shared by every test of the class and stopped after the last one.
     */
    private static EpaperBackend backend;

    @BeforeClass
    public static void startBackend() throws IOException {
        // Also sets the system property that holds the app's server address, so it has to run
        // before the app is launched.
        backend = AppStart.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void withoutBillingNothingIsRestoredAndTheListShowsTheSubscriptionOfTheLogin() throws IOException {
        MainActivity activity = AppStart.launch();
        AppStart.tap(activity, activity.findViewById(R.id.nav_burger_menu));

        tapInMenu(activity, R.id.settMainRestoreBtn);
        // A ProgressDialog is itself a Dialog, so it is excluded; the wait ends only on the
        // message that follows it, or after 20 seconds.
        assertTrue("message shown (not the progress)", AppStart.idleUntil(() -> AppStart.dialog() != null && !(AppStart.dialog() instanceof ProgressDialog), 20));
        Dialog message = AppStart.dialog();
        assertEquals(activity.getString(R.string.abo_restore_failed), ((TextView) message.findViewById(android.R.id.message)).getText().toString());
        message.dismiss();

        tapInMenu(activity, R.id.settMainActiveAbosBtn);
        ListView abos = activity.findViewById(R.id.settActiveAbosListView);
        assertTrue(abos.isShown());
        // Before any login, no subscription is listed.
        assertEquals(0, abos.getCount());
        // Back to the menu, so the later taps on menu entries find them.
        AppStart.tap(activity, activity.findViewById(R.id.backBtn));

        // a login whose account holds the Kurier's monthly subscription
        backend.grantLogin("leser@example.invalid", "Geheim-123", "de.wr.epaper.kurier.abo.monthly");
        AppStart.tap(activity, activity.findViewById(R.id.settMainLoginStateInfo));
        LoginFragment login = (LoginFragment) activity.getCurrentFragment();
        // Fills and submits the login page in the fragment's WebView with the credentials the
        // backend was told to accept.
        SsoPage.submit(login.webView, backend.baseUrl() + "/sso/login", "leser@example.invalid", "Geheim-123");
        // The login counts as done only when three things hold: the SSO state is set, the login
        // fragment has closed, and the region's latest issue is opened by the granted
        // subscription.
        assertTrue("logged in", AppStart.idleUntil(() -> App.getInstance().isSsoLoggedIn() && activity.getCurrentFragment() == null
                && App.getInstance().getIssueManager().accepts(MMApp.getInstance2().getCurrentRegion().getLatestDocument()), 20));

        tapInMenu(activity, R.id.settMainActiveAbosBtn);
        // The same ListView is reused; the menu entry refills it, so the earlier reference now
        // shows the new count.
        assertEquals(1, abos.getCount());
        String row = ((TextView) abos.getAdapter().getView(0, null, abos)).getText().toString();
        // matches needs the whole row text: title, any whitespace, then the end date as two-digit
        // day, two-digit month and four-digit year.
        Matcher validUntil = Pattern.compile("Musterstadt Kurier\\s*gültig bis (\\d\\d\\.\\d\\d\\.\\d{4})").matcher(row);
        assertTrue(row, validUntil.matches());
        // the running month of the subscription
        LocalDate end = LocalDate.parse(validUntil.group(1), DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        // The end lies after today and at most 30 days ahead, which is the range the current month
        // of a monthly subscription falls into.
        assertTrue(row, end.isAfter(LocalDate.now()) && !end.isAfter(LocalDate.now().plusDays(30)));
    }

    /** A tap on an entry of the open menu, scrolled to it first as the reader would. */
    private static void tapInMenu(MainActivity activity, int entry) {
        View view = activity.findViewById(entry);
        // Asks the scrolling parents to bring the whole entry on screen at once (immediate is
        // true).
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        // 300 ms of drawn frames let the scroll settle before tap reads the entry's window
        // location.
        AppStart.frames(activity, 300);
        AppStart.tap(activity, view);
    }
}
