/*
 * Starts the regional build against the test backend and checks the kiosk dates of the current
 * edition. It then opens the menu, picks the first edition in the region list and closes the
 * drawer. Last, it checks that the choice is stored in the app preferences and that the kiosk
 * lists that edition's dates.
 */
package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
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
 * Choosing another regional edition in the settings (the build on MMApp, which offers the
 * choice) against the backend stand-in with its two publications.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.Regional.class, qualifiers = "de-rDE")
public class RegionChoiceTest {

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
    public void anotherRegionChosenInTheSettingsFillsTheKiosk() {
        MainActivity activity = AppStart.launch();
        // The kiosk first shows the edition that is checked in the list below, the second entry.
        assertEquals(Arrays.asList("Montag, 2.Juni 2025", "Dienstag, 3.Juni 2025"), AppStart.kioskDates(activity));

        AppStart.tap(activity, activity.findViewById(R.id.nav_burger_menu));
        View regionButton = activity.findViewById(R.id.settMainRegionBtn);
        assertTrue("region entry in the open menu", regionButton.isShown());
        AppStart.tap(activity, regionButton);

        ListView regions = ((RegionFragment) activity.getCurrentFragment()).regionList;
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < regions.getCount(); i++) {
            names.add(regions.getItemAtPosition(i));
        }
        assertEquals(Arrays.asList("Musterland Bote", "Musterstadt Kurier"), names);
        // The checked row marks the current edition, position 1 before the tap.
        assertEquals(1, regions.getCheckedItemPosition());
        AppStart.tap(activity, regions.getChildAt(0));

        assertNull("back to the menu", activity.getCurrentFragment());
        DrawerLayout drawer = activity.findViewById(R.id.main_drawer);
        // A tap 10 px from the right edge falls outside the open menu, which closes the drawer.
        AppStart.tap(activity, drawer.getWidth() - 10, drawer.getHeight() / 2f); // beside the menu
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The choice persists as a region code in the app preferences, and the kiosk then lists
        // the other edition's three dates.
        assertEquals("Bote", MMApp.getAppPreferences().getString("selectedRegionCode", null));
        assertEquals(Arrays.asList("Dienstag, 3.Juni 2025", "Mittwoch, 4.Juni 2025", "Donnerstag, 5.Juni 2025"), AppStart.kioskDates(activity));
    }
}
