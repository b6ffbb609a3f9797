/*
 * Unit tests of AppConfig.findByAppId and VersionGate on JSON the tests build themselves. entry
 * builds a minimal app-list entry holding every member the parser requires. gate adds a
 * per-OS-version minimum map under settings.Android.minVersion and wraps the entry in a
 * VersionGate. The OS keys come from Build.VERSION.RELEASE, so they match whatever SDK Robolectric
 * runs.
 */
package com.obnomex.p4p.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.obnomex.base.DeviceSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The startup sync's use of the backend's app list: the entry of this app is taken (none is an
 * error state), and its minimum versions decide whether the app must be updated first.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    /**
     * The beta id used below has this id as its prefix, which shows that the lookup matches the
     * whole id.
     */
    private static final String OWN_ID = "de.wr.epaper.android";

    /** The startup sync activates the device's settings before it reads the app list. */
    @Before
    public void activateTheDeviceSettings() {
        DeviceSettings.activateAccount(RuntimeEnvironment.getApplication(), "de");
    }

    @Test
    public void theEntryWithTheAppsIdIsTakenAndAnUnknownIdFindsNone() throws JSONException {
        // Three entries, including an empty object, which the lookup must pass over without
        // failing.
        String list = new JSONArray().put(entry("de.other.epaper", 1)).put(entry(OWN_ID, 4711)).put(new JSONObject()).toString();

        AppConfig config = AppConfig.findByAppId(list, OWN_ID);
        assertEquals(OWN_ID, config.getAppId());
        assertEquals(4711, config.getCompanyId());
        // A longer id with OWN_ID as its prefix finds nothing, so the match is exact.
        assertNull(AppConfig.findByAppId(list, "de.wr.epaper.android.beta"));
    }

    @Test
    public void theMinimumForThisOsVersionDecidesAboutTheUpdate() throws JSONException {
        String os = Build.VERSION.RELEASE;
        // 2.9.9 is below the exact OS key's 3.0.0, so an update is required; default 1.0.0 does
        // not apply once the OS key matches.
        assertTrue(gate(new JSONObject().put(os, "3.0.0").put("default", "1.0.0")).isUpdateRequired("2.9.9"));
        assertFalse(gate(new JSONObject().put(os, "3.0.0").put("default", "1.0.0")).isUpdateRequired("3.0.0"));
        // the longest prefix of the OS version wins; other OS versions don't count
        assertTrue(gate(new JSONObject().put(os.substring(0, 1), "1.0.0").put(os, "2.1.0")).isUpdateRequired("2.0.5"));
        // Key 99 matches no OS version here, so default 1.0.0 applies and 2.0.0 passes.
        assertFalse(gate(new JSONObject().put("99", "9.0.0").put("default", "1.0.0")).isUpdateRequired("2.0.0"));
        // values with letters are skipped
        assertTrue(gate(new JSONObject().put(os, "3.x").put("default", "2.5.0")).isUpdateRequired("2.0.0"));
    }

    @Test
    public void withoutAMinimumPerOsVersionTheAppsMinimumCounts() throws JSONException {
        JSONObject entry = entry(OWN_ID, 4711).put("minAndroidAppVersion", "2.5.0");
        AppConfig config = AppConfig.findByAppId(new JSONArray().put(entry).toString(), OWN_ID);
        assertTrue(new VersionGate(config).isUpdateRequired("2.4.10"));
        assertFalse(new VersionGate(config).isUpdateRequired("2.5.0"));
        // 10.0.0 passes because the parts are compared as numbers, 10 > 2, where a string
        // comparison would put "10" before "2.5.0".
        assertFalse(new VersionGate(config).isUpdateRequired("10.0.0"));
    }

    private static VersionGate gate(JSONObject minVersions) throws JSONException {
        // minAndroidAppVersion 1.0.0 is below every version tested, so only the minVersion map can
        // require an update.
        JSONObject entry = entry(OWN_ID, 4711).put("minAndroidAppVersion", "1.0.0")
                .put("settings", new JSONObject().put("Android", new JSONObject().put("minVersion", minVersions)));
        return new VersionGate(AppConfig.findByAppId(new JSONArray().put(entry).toString(), OWN_ID));
    }

    /** An entry of the app list with the members the app requires. */
    private static JSONObject entry(String appId, int companyId) throws JSONException {
        JSONObject entry = new JSONObject();
        for (String key : ("advertisementsJSON advertisementsJSONUpdate pdfCategoriesJSON pdfCategoriesJSONUpdate companyName"
                + " couponCheck crashreportURL getAppIdUrl minVersion paymentsBuyV2 paymentsList paymentsProbeAbo"
                + " pdfPlacesJSONUpdate productsJSON productsJSONUpdate pubPdfPlacesJSON pubPdfPlacesJSONZIP pushServerUrl"
                + " registerDeviceUrl unregisterDeviceUrl updateText setResetFlagUrl resetAppIdUrl").split(" ")) {
            // The members only need to be present; empty strings are enough for these tests.
            entry.put(key, "");
        }
        // companyId is the value the first test reads back.
        return entry.put("appId", appId).put("companyId", companyId).put("renderTimeout", 30).put("topTitleLimit", 10)
                .put("countryPdfPlaceJSON", new JSONObject()).put("feedbackEmail", new JSONObject())
                .put("filesHTML", new JSONObject()).put("settings", new JSONObject());
    }
}
