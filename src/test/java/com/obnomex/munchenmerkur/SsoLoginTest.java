package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.base.App;
import com.obnomex.base.DeviceSettings;
import com.obnomex.p4p.account.PdfDocument;

import java.io.IOException;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.EpaperBackend;
import de.wr.epaper.android.R;

/**
 * Login with the publisher's SSO page (from the top bar) against the backend stand-in, the login
 * state in the menu, the subscription of the login's account, and the logout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "de-rDE")
public class SsoLoginTest {

    /**
     * The backend knows this pair only after grantLogin below; before that the same pair must be
     * refused.
     */
    private static final String EMAIL = "leser@example.invalid";
    private static final String PASSWORD = "Geheim-123";

    private static EpaperBackend backend;

    @BeforeClass
    public static void startBackend() throws IOException {
        // One backend for the whole class, stopped once after all tests.
        backend = AppStart.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void theSsoLoginOpensTheSubscriptionOfItsAccountAndTheLogoutEndsIt() throws IOException {
        MainActivity activity = AppStart.launch();
        List<PdfDocument> kurier = MMApp.getInstance2().getCurrentRegion().getDocuments();
        // Precondition: nothing is granted yet, so the first issue is locked; the later accepts
        // checks prove that the login's subscription opened it.
        assertFalse(App.getInstance().getIssueManager().accepts(kurier.get(0)));
        // an issue without access: the buy screen, which offers the login
        RecyclerView issues = activity.findViewById(R.id.homeFragmentMainIssuesRecyclerView);
        AppStart.tap(activity, issues.getChildAt(0));
        assertTrue(activity.getCurrentFragment() instanceof BuyReadFragment);
        assertTrue(activity.findViewById(R.id.buyPopupLoginBtn).isShown());
        activity.onBackPressed();
        // Back must close the buy screen completely before the top bar's login button can be
        // tapped.
        AppStart.idleUntil(() -> activity.getCurrentFragment() == null, 5);

        View loginButton = activity.findViewById(R.id.top_nav_btn_login);
        AppStart.tap(activity, loginButton);
        LoginFragment login = (LoginFragment) activity.getCurrentFragment();
        String page = backend.baseUrl() + "/sso/login";
        // The login fragment loads the SSO page under the backend's base URL; SsoPage.submit needs
        // this same address.
        assertEquals(page, shadowOf(login.webView).getLastLoadedUrl());

        // a login the SSO does not know: the page again, still logged out
        assertNull(SsoPage.submit(login.webView, page, EMAIL, PASSWORD));
        // A condition that never holds just runs the looper for the whole time, giving a wrongly
        // accepted login the chance to show.
        AppStart.idleUntil(() -> false, 1);
        assertFalse(App.getInstance().isSsoLoggedIn());
        assertSame(login, activity.getCurrentFragment());

        // the SSO knows it: the page goes on to webview/<appId>/<ssoId>/<token>, which the app takes
        backend.grantLogin(EMAIL, PASSWORD, "de.wr.epaper.kurier.abo.monthly");
        String loggedIn = SsoPage.submit(login.webView, page, EMAIL, PASSWORD);
        assertNotNull(loggedIn);
        // Waits for the login flag and the closed login fragment together; checking only the flag
        // could pass before the fragment is gone.
        assertTrue("logged in", AppStart.idleUntil(() -> App.getInstance().isSsoLoggedIn() && activity.getCurrentFragment() == null, 20));
        // Setting 15 is the id the backend's session is looked up by below; the redirect path must
        // contain settings 11 and 15 in this order, so the app stored what it took from the URL.
        String ssoId = DeviceSettings.getInstance().getString(15, null);
        assertTrue(loggedIn, loggedIn.contains("/webview/" + DeviceSettings.getInstance().getString(11, null) + "/" + ssoId + "/"));
        // The backend maps the stored id to the e-mail, so the id the app keeps is the one the SSO
        // issued.
        assertEquals(EMAIL, backend.ssoSession(ssoId));
        assertFalse(loginButton.isShown());
        // the account's subscription: the Kurier's issues are open to read
        assertTrue("subscription applied", AppStart.idleUntil(() -> App.getInstance().getIssueManager().accepts(kurier.get(0)), 20));
        assertTrue(App.getInstance().getIssueManager().accepts(kurier.get(1)));

        AppStart.tap(activity, activity.findViewById(R.id.nav_burger_menu));
        TextView state = activity.findViewById(R.id.settMainLoginStateInfo);
        // The menu fills its login text asynchronously, hence the wait.
        assertTrue("user info", AppStart.idleUntil(() -> state.getText().toString().equals("Angemeldet als " + EMAIL), 20));

        // logout, confirmed
        AppStart.tap(activity, activity.findViewById(R.id.settMainLoginBtn));
        ((AlertDialog) AppStart.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("logged out", AppStart.idleUntil(() -> !App.getInstance().isSsoLoggedIn(), 20));
        // The backend session is gone too, so the logout reached the server and did not only
        // change the local state.
        assertNull(backend.ssoSession(ssoId));
        // Runs the looper a while longer so the menu's text can update before it is read.
        AppStart.idleUntil(() -> false, 1);
        assertEquals(activity.getString(R.string.extAboLogin), state.getText().toString());
        assertFalse(activity.findViewById(R.id.settMainLoginBtn).isShown());
    }
}
