/*
 * Holds one snapshot of the app's loaded content and startup status: account config, catalog,
 * category and message lists, payment links, subscription items and pages. Each of these is set
 * one by one after construction. Construction records the creation time, the default locale and,
 * when device settings exist, a language code. A status code and a validity flag let StartupLoader
 * decide whether a snapshot built on an earlier run can be returned again instead of loading anew.
 */
package com.obnomex.base;

import com.obnomex.p4p.account.CategoryList;
import com.obnomex.p4p.account.ChapterTree;
import com.obnomex.p4p.account.IssueLinks;
import com.obnomex.p4p.account.ItemList;
import com.obnomex.p4p.account.ItemSorter;
import com.obnomex.p4p.account.ProductCatalog;
import com.obnomex.p4p.account.PublicationList;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.p4p.account.SortedStrings;

import java.util.Locale;
import java.util.Vector;

@SuppressWarnings("javadoc")
public final class AppState {

    /**
     * Status of a state built by loadCachedState(false), which runs when offline or after a failed
     * fetch. finishLoading also downgrades a state to this status when restoring settings fails.
     */
    public static final int STATUS_CACHE = 2;
    /**
     * Status of a fully loaded state, or of a cache-restored state built before fetching. Only
     * states with this status qualify for the recent-state shortcut in StartupLoader.
     */
    public static final int STATUS_OK = 1;

    /**
     * Returned when the fetched config requires an app update or the local version string does not
     * match. The fetched config is attached to the state.
     */
    public static final int STATUS_INVALID = 100;
    /**
     * Returned by StartupLoader.createErrorState after it resets device settings.
     */
    public static final int STATUS_ERROR = -1000;
    /**
     * Returned when neither the content cache nor the stored JSON settings could rebuild a state.
     */
    public static final int STATUS_FATAL = -1;

    /**
     * Set by finishLoading when the restored settings report an app change on a STATUS_OK state.
     */
    public static final int STATUS_APP_CHANGE = 3;

    private Vector<PdfDocument> pages;
    private com.obnomex.p4p.account.AppConfig account;
    private ProductCatalog bundle;
    private PublicationList messages;
    private CategoryList licenseInfo;
    private IssueLinks paymentInfo;
    private SortedStrings bill;

    private ChapterTree productInfo;

    private ItemList subscription;

    private PdfDocument currentPage;

    private final long timestamp;
    private final String locale;

    private int statusCode = 0;
    private ItemSorter trialInfo = null;
    /**
     * Stays null when DeviceSettings has no instance at construction time.
     */
    private String countryCode;
    /**
     * Cleared by invalidate(). An invalid STATUS_OK state is not reused by StartupLoader's
     * recent-state shortcut.
     */
    private boolean valid = true;
    private boolean restored = false;

    /**
     * Package-private. Filled by StartupLoader.finishLoading from handleRestoredState, and stays
     * null when state restore is off or skipped.
     */
    AppStatus settings;

    public AppState(int status) {
        super();
        statusCode = status;
        App.getInstance();
        // getElapsedTime() measures from this value.
        timestamp = App.getCurrentTimeMillis();
        locale = Locale.getDefault().toString();
        if (DeviceSettings.getInstance() != null)
            countryCode = DeviceSettings.getInstance().getLanguage2();
    }

    /**
     * Delegates with STATUS_OK whatever status is passed, then marks the state as restored.
     * finishLoading reads that flag to skip the background threads, downloads and restore
     * handling.
     */
    public AppState(int status, boolean restoredState) {
        this(STATUS_OK);
        this.restored = true;

    }

    public final int getStatusCode() {
        return statusCode;
    }

    public final void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public final void setAccount(com.obnomex.p4p.account.AppConfig account) {
        this.account = account;
    }

    public final void setMessages(PublicationList messages) {
        this.messages = messages;
    }

    public final void setLicenseInfo(CategoryList licenseInfo) {
        this.licenseInfo = licenseInfo;
    }

    public final void setCurrentPage(PdfDocument currentPage) {
        this.currentPage = currentPage;
    }

    public final void setBundle(ProductCatalog pBundle) {
        this.bundle = pBundle;
    }

    public final void setTrialInfo(ItemSorter trialInfo) {
        this.trialInfo = null;
    }

    public final void setPaymentInfo(IssueLinks paymentInfo) {
        this.paymentInfo = paymentInfo;
    }

    public final void setBill(SortedStrings bill) {
        this.bill = bill;
    }

    public final void setSubscription(ItemList subscription) {
        this.subscription = subscription;
    }

    public final void setProductInfo(ChapterTree productInfo) {
        this.productInfo = productInfo;
    }

    public final void setPages(Vector<PdfDocument> pages) {
        this.pages = pages;
    }

    public final boolean isRestored() {
        return restored;
    }

    public final String getCountryCode() {
        return countryCode;
    }

    public final com.obnomex.p4p.account.AppConfig getAccount() {
        return account;
    }

    public final ProductCatalog getBundle() {
        return bundle;
    }

    public final Vector<PdfDocument> getPages() {
        return pages;
    }

    public final PdfDocument getCurrentPage() {
        return currentPage;
    }

    public final ItemList getSubscription() {
        return subscription;
    }

    public final PublicationList getMessages() {
        return messages;
    }

    public final IssueLinks getPaymentInfo() {
        return paymentInfo;
    }

    public final boolean isValid() {
        return valid;
    }

    public final void invalidate() {
        this.valid = false;
    }

    public final long getElapsedTime() {
        return System.currentTimeMillis() - timestamp;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final String getLocale() {
        return locale;
    }

    @Override
    public final String toString() {
        return "AppState{" + "mTimestamp=" + timestamp + ", mLocaleCode='" + locale + '\'' + ", mStatusCode=" + statusCode + ", mInitCountryCode='" + countryCode + '\'' + ", mValid=" + valid + ", mIsRestoredState=" + restored + '}';
    }

}
