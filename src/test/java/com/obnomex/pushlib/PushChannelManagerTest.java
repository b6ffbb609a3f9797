/*
 * The test builds an account config from a one-entry app list, wraps it in an AppState and
 * initializes the PushChannelManager singleton with it. It then posts push-off events on the
 * EventBus and reads the manager's retriesLeft field directly after each round.
 */
package com.obnomex.pushlib;

import static org.junit.Assert.assertEquals;

import com.obnomex.base.AppState;
import com.obnomex.base.DeviceSettings;
import com.obnomex.events.EventBus;
import com.obnomex.p4p.account.AppConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The push state the app keeps with the push server: when the server reports the device's push
 * off (FetchPushStateTask posts evPushStateUpdated false), the channel manager of the account's
 * push server asks again to switch it on, five minutes later, at most five times.
 */
@RunWith(RobolectricTestRunner.class)
public class PushChannelManagerTest {

    @Test
    public void aPushStateReportedOffIsRetriedAtMostFiveTimes() throws JSONException {
        // Device settings are activated for the app's country before the state and the manager are
        // set up.
        DeviceSettings.activateAccount(RuntimeEnvironment.getApplication(), "de");
        AppState state = new AppState(AppState.STATUS_OK);
        state.setAccount(account("http://127.0.0.1:9/push/mobile"));
        PushChannelManager.initialize(state);
        PushChannelManager manager = PushChannelManager.getInstance();

        // The first off report uses one retry, so the count drops from five to four.
        EventBus.post("evPushStateUpdated", Boolean.FALSE);
        assertEquals(4, manager.retriesLeft);
        // Six more reports follow: four bring the count to zero, and the last two must not push it
        // below zero, which is what keeps retries to at most five.
        for (int i = 0; i < 6; i++) {
            EventBus.post("evPushStateUpdated", Boolean.FALSE);
        }
        assertEquals(0, manager.retriesLeft);
    }

    /** The app's entry of the backend's app list, with the members the app requires. */
    private static AppConfig account(String pushServerUrl) throws JSONException {
        JSONObject entry = new JSONObject();
        // The config requires these keys to be present, so each one is put with an empty value.
        for (String key : ("advertisementsJSON advertisementsJSONUpdate pdfCategoriesJSON pdfCategoriesJSONUpdate companyName"
                + " couponCheck crashreportURL getAppIdUrl minVersion paymentsBuyV2 paymentsList paymentsProbeAbo"
                + " pdfPlacesJSONUpdate productsJSON productsJSONUpdate pubPdfPlacesJSON pubPdfPlacesJSONZIP"
                + " registerDeviceUrl unregisterDeviceUrl updateText setResetFlagUrl resetAppIdUrl").split(" ")) {
            entry.put(key, "");
        }
        // The numeric settings, the push server under test and the nested objects the config
        // expects.
        entry.put("appId", "de.wr.epaper.android").put("companyId", 4711).put("renderTimeout", 30).put("topTitleLimit", 10)
                .put("pushServerUrl", pushServerUrl).put("countryPdfPlaceJSON", new JSONObject())
                .put("feedbackEmail", new JSONObject()).put("filesHTML", new JSONObject()).put("settings", new JSONObject());
        // findByAppId takes the app list as a JSON array string and builds the config of the entry
        // whose appId matches, here the only entry.
        return AppConfig.findByAppId(new JSONArray().put(entry).toString(), "de.wr.epaper.android");
    }
}
