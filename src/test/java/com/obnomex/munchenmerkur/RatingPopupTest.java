/*
 * Checks the rating prompt from start to finish. A class-wide setup copies the test data into a
 * temporary folder, switches its config so the prompt is shown, and starts the backend on that
 * copy, which the test shares until teardown stops it. The test launches the main activity, leaves
 * it and resumes it to count as use, and answers the first dialog with yes. It then expects a
 * second dialog whose positive button starts a view intent at the store entry. Dialogs are found
 * by fragment tag, through a helper that fails the test when the tag is absent.
 */
package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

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

import backend.EpaperBackend;
import de.wr.epaper.android.R;

/**
 * The rating popup when the app config turns it on ("ratePopup": true, in a copy of the stand-in's
 * data; its "ratePopupTimer" is 0 minutes of use): after some use the app asks, and rating opens
 * the store. SettingsJobsTest shows it stays off with the stand-in's own config.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "de-rDE", instrumentedPackages = "sandbox.rating")
public class RatingPopupTest {

    /**
     * A class rule wraps the class-level setup and teardown, so the folder exists before the data
     * is copied into it and is deleted only after the backend has stopped.
     */
    @ClassRule
    public static final TemporaryFolder TEMP = new TemporaryFolder();

    private static EpaperBackend backend;

    @BeforeClass
    public static void startBackend() throws IOException {
        File data = StandInData.copy(TEMP);
        Path config = data.toPath().resolve("companies.json");
        String json = new String(Files.readAllBytes(config), StandardCharsets.UTF_8);
        // The replace is literal: if the file spells the entry with other spacing, nothing
        // changes, the prompt stays off, and the first dialog lookup fails.
        Files.write(config, json.replace("\"ratePopup\": false", "\"ratePopup\": true").getBytes(StandardCharsets.UTF_8));
        // Started only after the edit, so the backend serves the copy with the prompt switched on.
        backend = AppStart.startBackend(data);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void afterSomeUseTheAppAsksForARatingAndRatingOpensTheStore() {
        ActivityController<MainActivity> controller = AppStart.launchController();
        MainActivity activity = controller.get();
        FragmentManager fragments = activity.getSupportFragmentManager();
        // On the first start no prompt is expected; it is looked for only after the activity has
        // been left and resumed.
        assertNull("no use yet", fragments.findFragmentByTag("startDialog"));

        SettingsJobsTest.leaveAndComeBack(controller);
        AlertDialog ask = dialog(fragments, "startDialog");
        assertEquals(activity.getString(R.string.ratingDialog1Title), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // yes, I like it
        // With a condition that never holds, this only drains pending work for the given bound, so
        // the dialog the click leads to is attached before the lookup below.
        AppStart.idleUntil(() -> false, 1);

        AlertDialog rate = dialog(fragments, "ratingDialog");
        assertEquals(activity.getString(R.string.ratingDialog2Msg), ((TextView) rate.findViewById(android.R.id.message)).getText().toString());
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // rate
        AppStart.idleUntil(() -> false, 1);
        // Robolectric starts nothing for real; the store intent is read from the shadow's record
        // of started activities.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=de.wr.epaper.android"), store.getData());
    }

    private static AlertDialog dialog(FragmentManager fragments, String tag) {
        // findFragmentByTag returns null when no fragment carries the tag, and the assertion turns
        // that into a failure named by the tag.
        DialogFragment fragment = (DialogFragment) fragments.findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }
}
