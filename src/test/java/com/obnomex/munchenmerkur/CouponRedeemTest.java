/*
 * Walks the menu's coupon redemption against EpaperBackend. It starts without a login, then logs
 * in by SSO through the login fragment's web view. It then sends a short code, a long code the
 * server does not know, and the same code after the backend grants it. Every message is read and
 * dismissed through closeMessage, which waits for a dialog that is not the progress dialog, so
 * each step starts with no dialog open.
 */
package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.obnomex.base.App;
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
 * Redeeming a coupon in the menu against the backend stand-in: only after an SSO login, only a
 * code of at least 8 characters, and only one the server accepts opens issues.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "de-rDE")
public class CouponRedeemTest {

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
    public void aCouponTheServerAcceptsOpensTheIssuesOfItsPublication() throws IOException {
        MainActivity activity = AppStart.launch();
        // The current region's documents: the first two must both open once the coupon is granted
        // for the first one's group.
        List<PdfDocument> kurier = MMApp.getInstance2().getCurrentRegion().getDocuments();
        AppStart.tap(activity, activity.findViewById(R.id.nav_burger_menu));

        // not logged in: a warning, no coupon page
        AppStart.tap(activity, activity.findViewById(R.id.settMainCouponBtn));
        assertEquals(activity.getString(R.string.codeRedeemWithoutLoginWarning), closeMessage());
        // Before a login the edit field may not exist at all, so null counts as not shown.
        assertFalse(activity.findViewById(R.id.couponRedeemAboCodeEdit) != null && activity.findViewById(R.id.couponRedeemAboCodeEdit).isShown());

        // the login offered in the menu
        backend.grantLogin("leser@example.invalid", "Geheim-123");
        AppStart.tap(activity, activity.findViewById(R.id.settMainLoginStateInfo));
        LoginFragment login = (LoginFragment) activity.getCurrentFragment();
        SsoPage.submit(login.webView, backend.baseUrl() + "/sso/login", "leser@example.invalid", "Geheim-123");
        // Logged in and with the login fragment closed, so the coupon button in the menu can be
        // tapped again.
        assertTrue("logged in", AppStart.idleUntil(() -> App.getInstance().isSsoLoggedIn() && activity.getCurrentFragment() == null, 20));

        AppStart.tap(activity, activity.findViewById(R.id.settMainCouponBtn));
        EditText code = activity.findViewById(R.id.couponRedeemAboCodeEdit);
        assertTrue(code.isShown());
        code.setText("KUR-202"); // 7 characters: too short
        AppStart.tap(activity, activity.findViewById(R.id.couponRedeemSendButton));
        assertEquals(activity.getString(R.string.gutschein_code_failed_too_short), closeMessage());

        code.setText("KUR-2025"); // 8 characters: enough
        AppStart.tap(activity, activity.findViewById(R.id.couponRedeemSendButton));
        // A code of the right length that the server does not know gets the general failure and
        // opens nothing.
        assertEquals(activity.getString(R.string.gutschein_code_failed), closeMessage());
        assertFalse(App.getInstance().getIssueManager().accepts(kurier.get(0)));

        // The grant ties the code to the group of the region's first issue, so sending the same
        // code again must now succeed.
        backend.grantCoupon("KUR-2025", kurier.get(0).getGroup().getId());
        AppStart.tap(activity, activity.findViewById(R.id.couponRedeemSendButton));
        assertEquals(activity.getString(R.string.gutschein_code_completed), closeMessage());
        // Both the first and the second issue must open, which shows that the coupon covers the
        // group and not a single issue.
        assertTrue("issues opened", AppStart.idleUntil(() -> App.getInstance().getIssueManager().accepts(kurier.get(0))
                && App.getInstance().getIssueManager().accepts(kurier.get(1)), 20));
    }

    /** The text of the message dialog the app shows (waiting for it), after which it is closed. */
    private static String closeMessage() {
        // A ProgressDialog shows while the request runs, so the wait skips it and takes the
        // message dialog that follows.
        assertTrue("message shown (not the progress)", AppStart.idleUntil(() -> AppStart.dialog() != null && !(AppStart.dialog() instanceof ProgressDialog), 20));
        Dialog dialog = AppStart.dialog();
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        // Idles briefly after dismissing, so the next tap does not land while the dialog is still
        // closing.
        AppStart.idleUntil(() -> false, 1);
        return text;
    }
}
