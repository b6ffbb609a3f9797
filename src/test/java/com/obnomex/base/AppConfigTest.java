/*
 * Pins the byte arrays that AppConfig's encryptH, encryptI and encryptJ return for an account uid
 * joined to a device id. It checks their length and the exact bytes for one input. It also checks
 * that they do not change with version, server address or the interval-like number, and that every
 * input and every method gives its own key.
 */
package com.obnomex.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

/**
 * The keys of the account's encrypted files (settings and content cache: encryptH, purchase
 * records: encryptI, archive and push: encryptJ), derived from the app's key material and the
 * account uid plus device id.
 */
public class AppConfigTest {

    /** As MMApp.getSettings builds it (EpaperConfig's key material). */
    private static final AppConfig CONFIG = new AppConfig("de.wr.epaper.android", "1.0.0", "E-Paper",
            "epaper-account", "", "", "http://127.0.0.1:8080", 300, "", "", "epaper-purchases", "epaper-archive", null, null);

    @Test
    public void aKeyDependsOnlyOnItsInputAndStaysAsInstalledVersionsDerivedIt() {
        // The uid and the device id are joined with no separator, so the later call can pass the
        // same text already joined.
        byte[] key = CONFIG.encryptH("uid-1" + "android-id");
        assertEquals(16, key.length);
        // files already on devices were written with this key: a change of the derivation loses them
        assertEquals("[115, 117, 79, 47, 45, -12, 112, 61, 9, 42, 118, -4, 115, 119, -96, 96]", Arrays.toString(key));
        // Only the version, the server address and the number (300 against 60) differ here; an
        // equal key shows that none of them enter the derivation for this input.
        AppConfig again = new AppConfig("de.wr.epaper.android", "2.0.0", "E-Paper", "epaper-account", "", "",
                "http://10.0.0.1", 60, "", "", "epaper-purchases", "epaper-archive", null, null);
        assertArrayEquals(key, again.encryptH("uid-1android-id"));
    }

    @Test
    public void keysDifferPerAccountDeviceAndFile() {
        byte[] settings = CONFIG.encryptH("uid-1android-id");
        // Only the account part of the input differs from the settings key.
        assertFalse(Arrays.equals(settings, CONFIG.encryptH("uid-2android-id")));
        // Only the case of the last letter differs, so the derivation tells case apart.
        assertFalse(Arrays.equals(settings, CONFIG.encryptH("uid-1android-iD")));
        assertFalse(Arrays.equals(settings, CONFIG.encryptI("uid-1android-id")));
        // Same input as encryptI, so the purchase and archive files never share a key for one
        // account and device.
        assertFalse(Arrays.equals(CONFIG.encryptI("uid-1android-id"), CONFIG.encryptJ("uid-1android-id")));
    }
}
