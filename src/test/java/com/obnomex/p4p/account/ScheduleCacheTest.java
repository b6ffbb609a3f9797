/*
 * Tests run under Robolectric against the app singleton, and every test starts from
 * openTheAccount. That method initializes the billing library, turns on the static paylibEnabled
 * flag, parses the catalog into one group with two issues, and opens account-1's issue storage.
 * Each test adds purchase records to the ScheduleCache that getIssueManager returns and asks
 * whether an issue is accepted. It then saves and reopens storage through initIssuesStorage to see
 * what was read back. After a reopen the tests fetch the manager again rather than keep the old
 * reference.
 */
package com.obnomex.p4p.account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obnomex.base.App;
import com.obnomex.base.AppConfig;
import com.obnomex.paylib.PayLib;

import java.util.Date;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Access to the kiosk's issues through the account's purchase records, as the app opens them
 * (App.initIssuesStorage, with the app's own access rules attached) and with its billing library
 * active: nothing is accessible without a purchase the store confirmed.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleCacheTest {

    /**
     * One group, 101, with a 30-day subscription product and two issues built by issue(): 5001 is
     * released the day before 5002.
     */
    private static final String CATALOG = "[{\"groupId\":101,\"groupName\":\"Musterstadt Kurier\",\"shortname\":\"Kurier\","
            + "\"groupProperties\":{\"printAboCountry\":\"de\"},"
            + "\"products\":[{\"productId\":\"de.wr.epaper.kurier.abo.monthly\",\"subscriptionPeriod\":30,\"available\":1}],"
            + "\"documents\":[" + issue(5001, "02/06/25") + "," + issue(5002, "03/06/25") + "]}]";
    /**
     * Milliseconds per day, 24 × 3600 × 1000 = 86,400,000; it is a long so that 30 * DAY, which is
     * 2,592,000,000, does not overflow int.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private final App app = App.getInstance();
    /**
     * Read when JUnit creates the instance for a test, before openTheAccount sets the flag, so
     * restore can put back the value that was found.
     */
    private final boolean paylibEnabled = AppConfig.paylibEnabled;
    private ProductGroup kurier;
    private PdfDocument june2;
    private PdfDocument june3;

    @Before
    public void openTheAccount() throws JSONException {
        PayLib.initGooglePlay(app, "", false, null); // as MMApp.initPaylib
        AppConfig.paylibEnabled = true;
        kurier = ProductCatalog.fromJson(CATALOG, "de").getGroupById(101);
        june2 = kurier.findDocumentById(5001);
        june3 = kurier.findDocumentById(5002);
        app.initIssuesStorage("account-1");
    }

    @After
    public void restore() {
        // The flag is static, so without this later tests in the same JVM would run with billing
        // on.
        AppConfig.paylibEnabled = paylibEnabled;
    }

    @Test
    public void anIssueWithoutPurchaseIsNotAccessible() {
        // No record was added in this test, so both issues must be refused.
        assertFalse(app.getIssueManager().accepts(june2));
        assertFalse(app.getIssueManager().accepts(june3));
    }

    @Test
    public void anIssueBoughtCountsOnceTheStoreConfirmedItAndAfterARestart() {
        ScheduleCache issues = app.getIssueManager();
        ProductTransaction purchase = issues.addRecord(june2, june2.getMainProduct(), "Einzelausgabe", "1", "inapp", "token", "sku");
        assertNotNull(purchase);
        // A record that was only added is not enough; access waits for the purchase to be
        // confirmed.
        assertFalse("not confirmed yet", issues.accepts(june2));

        // markConsumed plays the store's confirmation. After it june2 is accepted but june3 is
        // not, since each issue has its own single-issue product.
        purchase.markConsumed();
        assertTrue(issues.save());
        assertTrue(issues.accepts(june2));
        assertFalse(issues.accepts(june3));

        // Opening another account and then account-1 again checks two things: records are kept per
        // account, and the saved purchase is found when the storage is opened anew.
        app.initIssuesStorage("account-2");
        assertFalse("another account", app.getIssueManager().accepts(june2));
        app.initIssuesStorage("account-1");
        assertTrue("read back", app.getIssueManager().accepts(june2));
    }

    @Test
    public void aSubscriptionCoversTheIssuesOfItsPeriodAndATrialTheIssueOfItsDay() {
        ScheduleCache issues = app.getIssueManager();
        Date start = june3.getReleaseDateFull();
        // A 30-day subscription that starts at june3's release time and ends 30 × 86,400,000 ms
        // later.
        issues.addTimedEntry(kurier, "de.wr.epaper.kurier.abo.monthly", 30, start, new Date(start.getTime() + 30 * DAY), "1", "Abo", "subs");
        assertTrue(issues.accepts(june3));
        // june2 was released a day before the subscription started, so it lies outside the
        // subscription's period.
        assertFalse("released before the subscription", issues.accepts(june2));

        assertTrue(issues.save());
        app.initIssuesStorage("account-2");
        app.initIssuesStorage("account-1");
        issues = app.getIssueManager();
        assertTrue("read back", issues.accepts(june3));

        // a trial started during the day of an issue
        issues.addTimedEntry(kurier, "probeAbo.kurier.14", 14, new Date(june2.getReleaseDateFull().getTime() + 10 * 3600 * 1000L),
                new Date(start.getTime() + 14 * DAY), "1", "Probeabo", "subs");
        // The trial starts ten hours after june2's release time, yet june2 is expected to count.
        // So a trial covers the issue of the day it started on, not only issues released after its
        // start.
        assertTrue(issues.accepts(june2));
    }

    /**
     * Builds one issue's JSON in group 101 with a single product whose id ends in the issue id, so
     * every issue needs its own purchase; sizes are zero and there is no media.
     */
    private static String issue(int id, String releaseDate) {
        return "{\"id\":" + id + ",\"groupId\":101,\"filetype\":\"pdf\",\"media_size\":0,\"compression\":\"zip\",\"hasMedia\":false,"
                + "\"pdf_size\":0,\"release_date_full\":\"" + releaseDate + "\","
                + "\"products\":[{\"productId\":\"de.wr.epaper.kurier.single." + id + "\",\"available\":1}]}";
    }
}
