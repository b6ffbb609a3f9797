/*
 * Shared helpers for the Robolectric UI tests. They start EpaperBackend and publish its address as
 * a system property, prepare external storage and the media service binding, and build
 * MainActivity. They drive the main looper either by polling (idleUntil) or frame by frame with
 * drawing (frames), which tap uses to send a down and up pair. They also read the kiosk's dates,
 * start the activity that was requested, and find the dialog in front. startBackend has to run
 * before the Application is created, and launch before any tap. service is replaced on every
 * launch.
 */
package com.obnomex.munchenmerkur;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media.MediaBrowserServiceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.base.App;
import com.obnomex.munchenmerkur.audio.MMMediaBrowserService;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import backend.EpaperBackend;
import de.wr.epaper.android.R;

/**
 * A start of the app under Robolectric, shared by the start tests and AppStarter: the backend
 * stand-in, and MainActivity as the launcher starts it.
 */
final class AppStart {

    /**
     * A relative path, resolved against the directory the tests run in.
     */
    static final File BACKEND_DATA = new File("stubs/backend/data");

    /** The product that buys issue 5001 alone (stubs/backend/data/issues/5001/issue.json). */
    static final String ISSUE_5001 = "de.wr.epaper.kurier.single.2025_06_02";

    /** The media browser service that launch creates and MainActivity binds. */
    static MMMediaBrowserService service;

    private AppStart() {
    }

    /**
     * Starts the backend stand-in and points the app at it (StandInApp reads the address when
     * Robolectric creates the Application, so this runs before).
     */
    static EpaperBackend startBackend() throws IOException {
        return startBackend(BACKEND_DATA);
    }

    /** The same with another data folder (a changed copy of the stand-in's data). */
    static EpaperBackend startBackend(File data) throws IOException {
        EpaperBackend backend = EpaperBackend.start(data);
        // A JVM-wide property: each startBackend overwrites it, which noBackend relies on.
        System.setProperty("epaper.serverUrl", backend.baseUrl());
        return backend;
    }

    /** Points the app at an address of the stand-in where it no longer runs. */
    static void noBackend() throws IOException {
        // Starts a backend and stops it at once, so the property is left naming an address where
        // nothing answers any more.
        startBackend().stop();
    }

    /**
     * Launches MainActivity and lets the startup sync finish. Before, what Android provides and
     * Robolectric lacks: mounted external storage, and the binder of the media browser service
     * that MainActivity binds.
     */
    static MainActivity launch() {
        return launchController().get();
    }

    /** The same, for tests that take the activity through more of its life (leave, come back). */
    static ActivityController<MainActivity> launchController() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The app's own external files directory has a state of its own and is marked as mounted
        // separately.
        ShadowEnvironment.setExternalStorageState(app.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        // create() runs the service's onCreate before the binder is taken from it.
        service = Robolectric.buildService(MMMediaBrowserService.class).create().get();
        // Robolectric does not connect bindService calls by itself; with this entry,
        // MainActivity's bind to the service gets the binder onBind returns for the media browser
        // interface.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MMMediaBrowserService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));

        // setup() takes the activity through create, start, postCreate, resume and visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits up to 60 seconds for the app state that the startup sync sets; the result is not
        // checked, so a start that never gets one takes the full minute.
        idleUntil(() -> App.getInstance().getAppState() != null, 60);
        idleUntil(() -> false, 2); // the screen shows the state, covers come in
        return controller;
    }

    /** Runs the main looper until the condition holds or the seconds are over; returns the condition. */
    static boolean idleUntil(BooleanSupplier condition, int seconds) {
        // Computed in long arithmetic; for example, 20 seconds gives an end 20000 ms after now.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            // idle runs every main-looper task that is due, and work from other threads queues
            // more in between, hence the loop with short sleeps.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                // The condition is evaluated again on return, so it still reports true if it
                // became true just after the deadline check.
                return condition.getAsBoolean();
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Wrapped unchecked, so this method declares no checked exception.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Lets the milliseconds pass on the main looper frame by frame, drawing the window each frame
     * as Android does (what moves while drawn, like the drawer sliding open, moves on).
     */
    static void frames(Activity activity, int millis) {
        View window = activity.getWindow().getDecorView();
        // createBitmap fails for a zero size, so the window must already have been laid out; the
        // bitmap is only drawn into and never read.
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // In 16 ms steps: 300 ms gives 19 steps (t = 0, 16, …, 288), so 304 ms of looper time, and
        // 50 ms gives 4 steps, or 64 ms.
        for (int t = 0; t < millis; t += 16) {
            // idleFor advances Robolectric's clock by 16 ms and runs whatever falls due in that
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(canvas);
        }
    }

    /** A finger tap on the middle of the view. */
    static void tap(Activity activity, View view) {
        int[] at = new int[2];
        // These are window coordinates, which is what activity.dispatchTouchEvent expects.
        view.getLocationInWindow(at);
        tap(activity, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    /** A finger tap at x, y of the window: the window hands it to whatever is on top there. */
    static void tap(Activity activity, float x, float y) {
        long down = SystemClock.uptimeMillis();
        // Down and up share the down time as the start of the gesture.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // 64 ms between down and up (frames rounds 50 up to 4 steps), well short of a long press.
        frames(activity, 50);
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // About half a second afterwards lets the click's effects, such as a fragment change, run
        // and draw.
        frames(activity, 500);
    }

    /** The release dates of the issues the kiosk shows, in order ("Montag, 2.Juni 2025"). */
    static List<String> kioskDates(Activity activity) {
        RecyclerView issues = activity.findViewById(R.id.homeFragmentMainIssuesRecyclerView);
        List<String> dates = new ArrayList<>();
        // Only the items that are currently laid out are read, so issues scrolled off screen are
        // not listed.
        for (int i = 0; i < issues.getChildCount(); i++) {
            View item = issues.getChildAt(i);
            // The three date texts are each trimmed, then joined with single spaces.
            dates.add(((TextView) item.findViewById(R.id.itemHomeMainPdfDateText)).getText().toString().trim() + " "
                    + ((TextView) item.findViewById(R.id.itemHomeMainPdfDateText2)).getText().toString().trim() + " "
                    + ((TextView) item.findViewById(R.id.itemHomeMainPdfDateText3)).getText().toString().trim());
        }
        return dates;
    }

    /**
     * Starts the activity that the given one asked for, as Android would (Robolectric only records
     * the intent); null when it asked for none. The reader runs in a process of its own on a
     * device, here in the same one.
     */
    static Activity startNextActivity(Activity from) throws ClassNotFoundException {
        // Takes the intent off Robolectric's record, so a second call returns the next one, or
        // null.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        // Needs an explicit component; the named class has to be an Activity or asSubclass throws.
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // The intent is passed on, so the new activity sees its extras.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * The start with -Dstart.read=true: the reader bought issue 5001 on the stand-in, taps it in
     * the kiosk, and the PDF reader it asks for opens once the issue is downloaded and unpacked.
     */
    static PdfActivity openReader(EpaperBackend backend) throws ClassNotFoundException {
        // Granted before launch, so the startup sync already sees the purchase.
        backend.grantPurchase(ISSUE_5001);
        PdfActivity reader = openFirstIssue(launch());
        idleUntil(() -> false, 2); // page 1 rendered
        return reader;
    }

    /** Taps the first issue of the kiosk; the reader it asks for once downloaded, or null. */
    static PdfActivity openFirstIssue(MainActivity activity) throws ClassNotFoundException {
        RecyclerView issues = activity.findViewById(R.id.homeFragmentMainIssuesRecyclerView);
        // performClick on the first laid-out item, not a tap.
        issues.getChildAt(0).performClick();
        // Polls for up to a minute for the start request that follows the download and unpacking;
        // peek leaves it recorded for startNextActivity.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 60);
        // Null if no start was requested in time; the cast fails if something other than the
        // reader was requested.
        return (PdfActivity) startNextActivity(activity);
    }

    /** The dialog in front, or null. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the most recently shown dialog is checked: if it has been dismissed, the result is
        // null even when an older dialog is still showing.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }
}
