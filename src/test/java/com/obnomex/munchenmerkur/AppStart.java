package com.obnomex.munchenmerkur;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.media.MediaBrowserServiceCompat;

import com.obnomex.base.App;
import com.obnomex.munchenmerkur.audio.MMMediaBrowserService;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import backend.EpaperBackend;

/**
 * A start of the app under Robolectric, shared by AppStartTest and AppStarter: the backend
 * stand-in, and MainActivity as the launcher starts it.
 */
final class AppStart {

    static final File BACKEND_DATA = new File("stubs/backend/data");

    /** The product that buys issue 5001 alone (stubs/backend/data/issues/5001/issue.json). */
    static final String ISSUE_5001 = "de.wr.epaper.kurier.single.2025_06_02";

    private AppStart() {
    }

    /**
     * Starts the backend stand-in and points the app at it (StandInApp reads the address when
     * Robolectric creates the Application, so this runs before).
     */
    static EpaperBackend startBackend() throws IOException {
        EpaperBackend backend = EpaperBackend.start(BACKEND_DATA);
        System.setProperty("epaper.serverUrl", backend.baseUrl());
        return backend;
    }

    /** Points the app at an address of the stand-in where it no longer runs. */
    static void noBackend() throws IOException {
        startBackend().stop();
    }

    /**
     * Launches MainActivity and lets the startup sync finish. Before, what Android provides and
     * Robolectric lacks: mounted external storage, and the binder of the media browser service
     * that MainActivity binds.
     */
    static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(app.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        MMMediaBrowserService service = Robolectric.buildService(MMMediaBrowserService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MMMediaBrowserService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> App.getInstance().getAppState() != null, 60);
        idleUntil(() -> false, 2); // the screen shows the state, covers come in
        return activity;
    }

    /** Runs the main looper until the condition holds or the seconds are over; returns the condition. */
    static boolean idleUntil(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                return condition.getAsBoolean();
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Starts the activity that the given one asked for, as Android would (Robolectric only records
     * the intent); null when it asked for none. The reader runs in a process of its own on a
     * device, here in the same one.
     */
    static Activity startNextActivity(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The dialog in front, or null. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }
}
