/*
 * Drives the App-ID page of the menu against an EpaperBackend started once for the class. It
 * checks the shown App-ID, which is the one DeviceSettings stores under 11, and the mail intent
 * that carries it. An ID one character short is rejected. An ID the server does not know fails and
 * changes nothing, and a granted one replaces the stored ID and opens the issues. Unregistering
 * all devices and then this one restores the device's own ID. confirm and closeMessage answer and
 * read the dialogs that each step shows.
 */
package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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
 * The App-ID page of the menu against the backend stand-in: mailing this device's App-ID,
 * registering the device under the App-ID of another one (at least 10 characters, accepted by the
 * server), unregistering all devices of it and this device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "de-rDE")
public class AppIdTest {

    /**
     * Shared by every test of the class and stopped after it.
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
    public void anotherDevicesAppIdTheServerAcceptsOpensItsSubscription() throws IOException {
        MainActivity activity = AppStart.launch();
        List<PdfDocument> kurier = MMApp.getInstance2().getCurrentRegion().getDocuments();
        // Read before any registration, so the later steps can check against the device's own ID.
        String ownId = DeviceSettings.getInstance().getString(11, null);
        AppStart.tap(activity, activity.findViewById(R.id.nav_burger_menu));

        // this build hides the menu entry (SettingsMenu); the page as the entry opens it
        View entry = activity.findViewById(R.id.settMainAppIdBtn);
        assertFalse(entry.isShown());
        // performClick runs the entry's click handler directly, which a tap at the position of a
        // hidden view could not reach.
        entry.performClick();
        AppStart.frames(activity, 500);
        TextView current = activity.findViewById(R.id.settAppIdCurrAppIdTextView);
        assertTrue(current.isShown());
        assertEquals(ownId, current.getText().toString());

        AppStart.tap(activity, activity.findViewById(R.id.settAppIdSendByMailButton));
        // Robolectric records started activities instead of starting them; the next recorded one
        // is the mail intent.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The body is the app's text with the own App-ID formatted in.
        assertEquals(activity.getString(R.string.settAppIdSendByMailBody, ownId), mail.getStringExtra(Intent.EXTRA_TEXT));

        EditText other = activity.findViewById(R.id.settAppIdEdit);
        other.setText("ABCDE1234"); // 9 characters: too short
        AppStart.tap(activity, activity.findViewById(R.id.settAppIdRegisterButton));
        assertEquals(activity.getString(R.string.settAppIdEnterIdTooShort), closeMessage());

        other.setText("ABCDE12345"); // 10 characters: sent, but the server knows no such App-ID
        AppStart.tap(activity, activity.findViewById(R.id.settAppIdRegisterButton));
        assertEquals(activity.getString(R.string.settAppIdDeviceRegisterFailed), closeMessage());
        // A failed registration leaves the stored ID as it was.
        assertEquals(ownId, DeviceSettings.getInstance().getString(11, null));
        // ...and leaves the first issue locked.
        assertFalse(App.getInstance().getIssueManager().accepts(kurier.get(0)));

        // From here on the server knows that App-ID with a monthly subscription, so the same ten
        // characters succeed.
        backend.grantAppId("ABCDE12345", "de.wr.epaper.kurier.abo.monthly");
        other.setText("ABCDE12345");
        AppStart.tap(activity, activity.findViewById(R.id.settAppIdRegisterButton));
        assertEquals(activity.getString(R.string.settAppIdDeviceRegisterSuccess), closeMessage());
        // The page shows the new ID at once, and the setting under 11 holds it as well.
        assertEquals("ABCDE12345", current.getText().toString());
        assertEquals("ABCDE12345", DeviceSettings.getInstance().getString(11, null));
        assertTrue(App.getInstance().getIssueManager().accepts(kurier.get(0)));
        // The subscription of the other device's App-ID opens more than the first issue.
        assertTrue(App.getInstance().getIssueManager().accepts(kurier.get(1)));

        AppStart.tap(activity, activity.findViewById(R.id.settAppIdUnregisterAllButton));
        // Each unregister step first asks a question, which is answered with yes.
        confirm();
        assertEquals(activity.getString(R.string.settAppIdUnregisterAllDevicesSuccess), closeMessage());

        AppStart.tap(activity, activity.findViewById(R.id.settAppIdUnregisterButton));
        confirm();
        assertEquals(activity.getString(R.string.settAppIdUnregisterDeviceSuccess), closeMessage());
        // Unregistering this device restores the ID it had before the registration, on the page
        // and in the setting.
        assertEquals(ownId, DeviceSettings.getInstance().getString(11, null));
        assertEquals(ownId, current.getText().toString());
    }

    /** Yes on the question the app asks. */
    private static void confirm() {
        // The question is the latest showing dialog; the cast fails if anything other than an
        // AlertDialog is in front.
        AlertDialog question = (AlertDialog) AppStart.dialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits up to 5 seconds for the click to close the question; the result is not checked.
        AppStart.idleUntil(() -> !question.isShowing(), 5);
    }

    /** The text of the message dialog the app shows (waiting for it), after which it is closed. */
    private static String closeMessage() {
        // Skips the progress dialog and waits up to 20 seconds for the message itself.
        assertTrue("message shown (not the progress)", AppStart.idleUntil(() -> AppStart.dialog() != null && !(AppStart.dialog() instanceof ProgressDialog), 20));
        Dialog dialog = AppStart.dialog();
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        // A condition that never holds just runs the main looper for one second, so the dismissal
        // and anything queued after it finish before the next step.
        AppStart.idleUntil(() -> false, 1);
        return text;
    }
}
