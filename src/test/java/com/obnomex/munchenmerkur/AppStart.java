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

import androidx.media.MediaBrowserServiceCompat;

import com.obnomex.base.App;
import com.obnomex.munchenmerkur.audio.MMMediaBrowserService;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import backend.EpaperBackend;

/**
 * A start of the app under Robolectric, shared by AppStartTest and AppStarter: the backend
 * stand-in, and MainActivity as the launcher starts it.
 */
final class AppStart {

    static final File BACKEND_DATA = new File("stubs/backend/data");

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
        return launchController().get();
    }

    /** The same, for tests that take the activity through more of its life (leave, come back). */
    static ActivityController<MainActivity> launchController() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(app.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        MMMediaBrowserService service = Robolectric.buildService(MMMediaBrowserService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MMMediaBrowserService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> App.getInstance().getAppState() != null, 60);
        idleUntil(() -> false, 2); // the screen shows the state, covers come in
        return controller;
    }

    /**
     * Lets the display draw frames for the given time, as Android does while something animates
     * (Robolectric draws none by itself): the drawer slides open only frame by frame.
     */
    static void frames(Activity activity, int millis) {
        Bitmap frame = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        for (int t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(new Canvas(frame));
        }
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

    /** The dialog in front, or null. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }
}
