package com.obnomex.munchenmerkur;

import com.obnomex.base.AppConfig;

/**
 * The app as installed for a run here: before it starts, the setting "serverUrl" of its
 * preferences is pointed at the backend stand-in named by the system property epaper.serverUrl.
 * The reader has been through the first-start guide (login, tutorial, push settings) and chose
 * the stand-in's publication ("Kurier"), so the app opens with its kiosk.
 */
public class StandInApp extends CloneApp {

    @Override
    public void onCreate() {
        getSharedPreferences(AppConfig.preferencesName, MODE_PRIVATE).edit()
                .putString("serverUrl", System.getProperty("epaper.serverUrl", ""))
                .putBoolean("boardingDone", true)
                .putString("selectedRegionCode", "Kurier")
                .commit();
        super.onCreate();
    }
}
