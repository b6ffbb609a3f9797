/*
 * Each test writes settings under integer ids, as strings and booleans, to a file in a per-test
 * temporary folder and commits them. A second instance then opens the same path, and its load
 * reads the settings back. The second test shows that load returns false for a different key or a
 * missing file, and that it leaves values already set in memory in place.
 */
package com.obnomex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The encrypted store under the device settings, the push state and the purchase records: what
 * was committed comes back with the same key only.
 */
public class EncryptedSettingsTest {

    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    /**
     * Differs from KEY in its last byte only, so a one-byte difference must already make load
     * fail.
     */
    private static final byte[] OTHER_KEY = "0123456789abcdeF".getBytes(StandardCharsets.US_ASCII);

    /**
     * TemporaryFolder gives each test its own folder, so the two tests can use the same file name.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void committedValuesAreReadBackAfterReopeningWithTheSameKey() {
        String path = new File(folder.getRoot(), "account.settings").getAbsolutePath();
        EncryptedSettings written = new EncryptedSettings(path, KEY);
        written.setSetting(100, "{\"companyName\":\"Zeitung Süd\"}");
        written.putBoolean(7, true);
        // Set and then removed before commit, so the committed file must not hold id 3.
        written.setSetting(3, "dropped");
        written.removeSetting(3);
        assertTrue(written.commit());

        // A clone has the same bytes in another array, so the key is matched by its content.
        EncryptedSettings reopened = new EncryptedSettings(path, KEY.clone());
        assertTrue(reopened.load());
        assertEquals("{\"companyName\":\"Zeitung Süd\"}", reopened.getSetting(100));
        assertTrue(reopened.getBoolean(7, false));
        assertFalse(reopened.hasSetting(3));
    }

    @Test
    public void loadingWithAnotherKeyOrWithoutAFileFailsAndKeepsTheValuesInMemory() {
        String path = new File(folder.getRoot(), "account.settings").getAbsolutePath();
        EncryptedSettings written = new EncryptedSettings(path, KEY);
        written.setSetting(100, "secret");
        assertTrue(written.commit());

        EncryptedSettings otherKey = new EncryptedSettings(path, OTHER_KEY);
        // Set before the failing load, which must keep this value while reading nothing from the
        // file.
        otherKey.setSetting(1, "de");
        assertFalse(otherKey.load());
        assertNull(otherKey.getSetting(100));
        assertEquals("de", otherKey.getSetting(1));

        // A path that nothing was written to.
        EncryptedSettings noFile = new EncryptedSettings(new File(folder.getRoot(), "missing").getAbsolutePath(), KEY);
        assertFalse(noFile.load());
        assertNull(noFile.getSetting(100));
    }
}
