/*
 * Checks the first start of an app that has stored credentials. The test grants the pair at the
 * backend and writes it into user_preferences before launch. It then expects the app to be logged
 * in and to reach the push settings step of the guide. FreshInstall leaves the guide unfinished,
 * so the guide runs.
 */
package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obnomex.base.App;
import com.obnomex.base.DeviceSettings;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.EpaperBackend;

/**
 * The first start of an installation that kept the reader's SSO e-mail and password (prefs
 * user_email/user_password): the app logs in with them at the SSO login endpoint instead of
 * showing the login page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.FreshInstall.class, qualifiers = "de-rDE")
public class SsoStoredLoginTest {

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
    public void storedCredentialsTheSsoAcceptsLogInWithoutTheLoginPage() {
        // The grant must come before launch, because the app logs in while it starts.
        backend.grantLogin("leser@example.invalid", "Geheim-123", "de.wr.epaper.kurier.abo.monthly");
        // commit writes synchronously, so the values are in place before the app reads them at
        // launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_preferences", Context.MODE_PRIVATE).edit()
                .putString("user_email", "leser@example.invalid").putString("user_password", "Geheim-123").commit();

        MainActivity activity = AppStart.launch();
        // the endpoint's [{appId, ssoId, token}] taken; the guide goes on with the push settings
        assertTrue("logged in", AppStart.idleUntil(() -> App.getInstance().isSsoLoggedIn()
                && activity.getCurrentFragment() instanceof PushSettingsFragment, 20));
        // The id the app stored under setting 15 is the one the backend keeps this e-mail's
        // session under.
        assertEquals("leser@example.invalid", backend.ssoSession(DeviceSettings.getInstance().getString(15, null)));
        // Setting 16 must be filled by the same login as well.
        assertNotNull(DeviceSettings.getInstance().getString(16, null));
    }
}
