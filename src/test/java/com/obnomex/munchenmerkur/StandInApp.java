/*
 * Three Application subclasses for Robolectric. Each writes the backend address into the app's
 * preferences before super.onCreate, so the app reads it on its first start; two of them also
 * write a finished guide with the Kurier region. install is the step they share, and the class
 * named in a test's @Config decides which state the app starts in.
 */
package com.obnomex.munchenmerkur;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.obnomex.base.AppConfig;

import java.nio.ByteBuffer;

/**
 * The app as installed for a run here: before it starts, the setting "serverUrl" of its
 * preferences is pointed at the backend stand-in named by the system property epaper.serverUrl.
 * The reader has been through the first-start guide (login, tutorial, push settings) and chose
 * the stand-in's publication ("Kurier"), so the app opens with its kiosk.
 */
public class StandInApp extends CloneApp {

    @Override
    public void onCreate() {
        // Must run before super.onCreate, which starts the app on these preferences.
        install(this, true);
        super.onCreate();
    }

    /** Points the app at the stand-in; with guideDone, the guide is done and the "Kurier" chosen. */
    static void install(Application app, boolean guideDone) {
        // A first native call with a buffer, on the main thread: Robolectric's native runtime loads its
        // NIO buffer classes then; loaded first from the render thread, it can abort the run (x86).
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        // If the system property is not set, its default is written as serverUrl.
        SharedPreferences.Editor prefs = app.getSharedPreferences(AppConfig.preferencesName, MODE_PRIVATE).edit()
                .putString("serverUrl", System.getProperty("epaper.serverUrl", ""));
        if (guideDone) {
            prefs.putBoolean("boardingDone", true).putString("selectedRegionCode", "Kurier");
        }
        // commit writes synchronously, before super.onCreate starts the app.
        prefs.commit();
    }

    /** The app just installed: only the setting "serverUrl"; the first-start guide is still to come. */
    public static class FreshInstall extends CloneApp {
        @Override
        public void onCreate() {
            install(this, false);
            super.onCreate();
        }
    }

    /**
     * The build on MMApp itself (without CloneApp's settings): it offers the choice of a regional
     * edition (CloneApp's shouldShowPromo hides it). Guide done, "Kurier" chosen.
     */
    public static class Regional extends MMApp {
        @Override
        public void onCreate() {
            install(this, true);
            super.onCreate();
        }
    }
}
