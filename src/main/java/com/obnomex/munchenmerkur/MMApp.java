/*
 * Application class that splits the account's product groups into ordinary regions plus one BLG
 * and one PRP supplement group, stores the user's chosen region in preferences, and filters
 * supplement issues down to those tagged for a region. When a download starts it keeps one pending
 * open request: an issue with its download name, plus a cloud bookmark or an article place.
 * onDownloadStateChanged opens the matching reader in MainActivity once a task with that download
 * name reports. getSettings configures the platform, readers, cloud bookmarks and push channels
 * and creates tmgsManager, which later callbacks use. Until resetStateSource has filled regions,
 * region lookups find nothing.
 */
package com.obnomex.munchenmerkur;

import android.content.Intent;
import android.content.res.Configuration;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.munchenmerkur.b.AnalyticsHelper;
import com.obnomex.munchenmerkur.audio.MMMediaBrowserService;
import com.obnomex.base.ActivateItemTask;
import com.obnomex.base.App;
import com.obnomex.base.AppConfig;
import com.obnomex.base.AppState;
import com.obnomex.base.DeviceSettings;
import com.obnomex.p4p.account.IssueStore;
import com.obnomex.p4p.account.LabelSet;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.p4p.account.ProductGroup;
import com.obnomex.p4p.account.Resolver;
import com.obnomex.p4p.account.ScheduleCache;
import com.obnomex.p4p.account.Bookmark;
import com.obnomex.p4p.account.Transaction;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.p4p.cloud.CloudStore;
import com.obnomex.p4p.cloud.CloudStoreFactory;
import com.obnomex.p4p.media.MediaCache;
import com.obnomex.p4p.tmgs.BaseTopicSource;
import com.obnomex.p4p.tmgs.TmgsManager;
import com.obnomex.html.HtmlPagesActivity;
import com.obnomex.html.HtmlReader;
import com.obnomex.pdf.PdfHTML5Activity;
import com.obnomex.pdf.PdfIndexActivity;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pdf.PdfReaderBuilder;
import com.obnomex.paylib.PayLib;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.pushlib.PushChannelManager;
import com.obnomex.util.DateUtil;
import com.obnomex.util.download.DownloadTask;
import com.obnomex.util.thumbs.ThumbsManager;

import de.wr.epaper.android.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;

/**
 * Handles "ev_temp_region_changed" in onEvent; it is registered for that event only in initPaylib.
 */
public class MMApp extends App implements EventListener {
    public static final String TAG = "MM_" + MMApp.class.getSimpleName();

    /**
     * Holds the non-hidden groups whose short name starts with neither PRP nor BLG, sorted by name
     * when shouldSortRegions is true. resetStateSource replaces the whole list rather than editing
     * it, so a caller holding the old reference keeps the old contents.
     */
    protected List<ProductGroup> regions = new ArrayList<>();

    /**
     * Each is set in resetStateSource to the last non-hidden group with that prefix, and stays
     * null until such a group appears.
     */
    protected ProductGroup blgRegion = null;
    protected ProductGroup prpRegion = null;

    /**
     * Added as a listener to each issue manager passed to onIssueManagerReady and applyState.
     */
    protected Resolver accessListener;

    SimpleDateFormat fullDateFormat = new SimpleDateFormat("EEEE, dd.MM.yyyy");
    SimpleDateFormat shortDateFormat = new SimpleDateFormat("dd.MM.yyyy");
    SimpleDateFormat dayMonthFormat = new SimpleDateFormat("dd.MM.");

    String issueTitleFormat = "Ausgabe vom %s";
    String issueRangeTitleFormat = "Ausgabe vom %s - %s";

    public MMApp() {
        accessListener = new ArticlePathResolver(this);
    }

    /**
     * These fields describe three request shapes: issue plus pendingDocId for a plain PDF, the
     * same plus pendingAccess for a cloud bookmark, and issue plus pendingIssueDocId plus
     * pendingPlace for an article. onDownloadStateChanged tests them in that order.
     */
    private String pendingDocId = null;
    private PdfDocument pendingIssue = null;
    private String pendingIssueDocId = null;
    private String pendingPlace = null;
    private CloudBookmark pendingAccess = null;

    /**
     * Defaults to true when the preference was never written; getSettings reads the same key to
     * set up the primary push channel.
     */
    public static boolean isNewIssuePushEnabled() {
        return getAppPreferences().getBoolean("prefNewIssuePushEnabled", true);
    }

    public static boolean isNewstickerPushEnabled() {
        return getAppPreferences().getBoolean("prefNewstickerPushEnabled", true);
    }

    public static boolean isAutodeleteExcludeBookmarked() {
        return getAppPreferences().getBoolean("autodelete_exclude_bookmarked_issues", false);
    }

    /**
     * Reads the instance that getSettings sets up through EpaperConfig.init.
     */
    protected static String getConfigKey() {
        return EpaperConfig.instance.configKey;
    }

    /**
     * Sorts the caller's list in place with the name comparator and returns its first element, or
     * null for an empty list. For example, groups named "C" and "A" come back as the "A" group.
     */
    private static ProductGroup sortAndPickFirst(List<ProductGroup> existingRegions) {
        ProductGroup selected = null;
        if (existingRegions.size() > 0) {
            Collections.sort(existingRegions, ProductGroup.nameComparator);
            selected = existingRegions.get(0);
        }
        return selected;
    }

    protected boolean shouldShowSplash() {
        return false;
    }

    public static String passThrough(String input) {
        return input;
    }

    // Regions plus all BLG groups and the PRP group, without duplicates.
    List<ProductGroup> getAllRegions() {
        // Copies regions so the additions below leave the field untouched, then appends every BLG
        // group and the PRP group. contains relies on ProductGroup equality, so a group already in
        // the list is not added twice.
        List<ProductGroup> all = new ArrayList<>(((MMApp) App.getInstance()).regions);
        for (ProductGroup pg : ((MMApp) App.getInstance()).getBlgRegions()) {
            if (!all.contains(pg)) {
                all.add(pg);
            }
        }
        ProductGroup prp = ((MMApp) App.getInstance()).prpRegion;
        if (prp != null && !all.contains(prp)) {
            all.add(prp);
        }
        return all;
    }

    /**
     * Keeps the issues meant for pdfGroup. An issue with a pdfPlaces property, a comma-separated
     * list of group ids, is kept only if one id equals the group's id and the issue passes the
     * visibility check. An issue without pdfPlaces counts for every region. Example: pdfPlaces
     * "12, x,7" with group id 7 skips 12, skips the unparsable " x", then checks 7.
     */
    private List<PdfDocument> filterIssuesForRegion(Vector<PdfDocument> pdfIssues, ProductGroup pdfGroup) {
        List<PdfDocument> filtered = new ArrayList<>();

        // Used only for untagged issues, which are swapped for the archive store's changedIssue
        // result.
        IssueStore ars = App.getInstance().getArchStore();

        for (int i = 0; i < pdfIssues.size(); i++) {
            String placesTxt = pdfIssues.get(i).getProperty("pdfPlaces");
            PdfDocument toShow = null;
            boolean show = false;
            if (placesTxt != null) {
                String[] placeIds = placesTxt.split(",");
                for (int a = 0; a < placeIds.length; a++) {
                    int placeId;
                    try {
                        // Trimming first lets ids written with spaces after the commas, such as "
                        // 7", parse; entries that still fail to parse are skipped without ending
                        // the loop.
                        placeId = Integer.valueOf(placeIds[a].trim());
                    } catch (Exception e) {
                        continue;
                    }
                    if (pdfGroup.getId() != placeId)
                        continue;

                    // A hidden issue is shown only when the issue manager accepts it. A visible
                    // one needs isIssueAvailable, which also accepts issues with products or with
                    // a same-day match in the regions.
                    if (pdfIssues.get(i).isHidden()) {
                        if (App.getInstance().getIssueManager().accepts(pdfIssues.get(i))) {
                            toShow = pdfIssues.get(i);
                            show = true;
                        }
                    } else {
                        if (isIssueAvailable(pdfIssues.get(i))) {
                            toShow = pdfIssues.get(i);
                            show = true;
                        }
                    }
                    // Stops at the first matching id. A repeated id cannot add the issue twice,
                    // and a failed check on the matching id is final.
                    break;
                }
            } else {
                // Untagged branch: same visibility rules, but the issue is added as returned by
                // the archive store's changedIssue rather than as found in the group.
                if (pdfIssues.get(i).isHidden()) {
                    if (getIssueManager().accepts(pdfIssues.get(i))) {
                        toShow = ars.changedIssue(pdfIssues.get(i));
                        show = true;
                    }
                } else {
                    if (isIssueAvailable(pdfIssues.get(i))) {
                        toShow = ars.changedIssue(pdfIssues.get(i));
                        show = true;
                    }
                }
            }
            // toShow is non-null only when show was set, so null entries are never added.
            if (show) filtered.add(toShow);
        }

        return filtered;
    }

    /**
     * True when the cloud bookmark manager holds at least one bookmark for the issue id; any
     * Throwable from the lookup yields false.
     */
    public static boolean hasDownloadedIssues(int issueId) {
        try {
            List<CloudBookmark> bmarks = CloudBookmarkManager.getInstance().getBookmarksForIssue(issueId);
            return ! bmarks.isEmpty();
        } catch (Throwable t) {
        }
        return false;
    }

    private static String getSelectedRegionCode() {
        // "NOT_SET" is the sentinel for no saved region; getCurrentRegion returns null for it.
        return getAppPreferences().getString("selectedRegionCode", "NOT_SET");
    }

    /**
     * Clears only the issue and its plain download name. The setters reset the remaining pending
     * fields themselves.
     */
    private void clearPending() {
        pendingIssue = null;
        pendingDocId = null;
    }

    private boolean isTrialAboEnabled() {
        try {
            // The trial is enabled when the account's DisableTrialAbo parameter is 0, which is
            // also the default. Any Throwable, for example with no state or account yet, counts as
            // enabled.
            return getAppState().getAccount().getIntParameter("DisableTrialAbo", 0) == 0;
        } catch (Throwable t) {
        }
        return true;
    }

    // Oldest release date over all groups, starting from now.
    Date getOldestIssueDate() {
        // Starting from the current time means the result is never later than now, and it is now
        // itself when no group has archived issues.
        Date oldest = new Date();
        for (ProductGroup pg : App.getInstance().getAppState().getBundle().getGroups()) {
            if (pg != null) {
                // Scans the archive entries the store gives for each group's documents, not only
                // the documents currently listed, and skips null groups.
                for (PdfDocument issue : App.getInstance().getArchStore().entriesForGroup(pg, pg.getDocuments(), true, null)) {
                    if (issue.getReleaseDateFull().before(oldest)) {
                        oldest = issue.getReleaseDateFull();
                    }
                }
            }
        }
        return oldest;
    }

    public static void setBoardingDone(boolean flag) {
        getAppPreferencesEditor().putBoolean("boardingDone", true).commit();
    }

    public static void setTrialChecked(boolean flag) {
        getAppPreferencesEditor().putBoolean("trialChecked", true).commit();
    }

    public static void saveSelectedRegion(ProductGroup theGroup) {
        // A null group is ignored. The short name is what getCurrentRegion matches later, and the
        // id is kept next to it.
        if (theGroup != null) {
            getAppPreferencesEditor().
                    putString("selectedRegionCode", theGroup.getShortName()).
                    putInt("selectedRegionPdfGroupId", theGroup.getId()).
                    commit();

            // The preference edit is committed synchronously before the event, so listeners that
            // read the preferences already see the new region.
            EventBus.post("evRegionChanged", theGroup);
        }
    }

    public static void setAutodeleteExcludeBookmarked(boolean excluded) {
        getAppPreferencesEditor().putBoolean("autodelete_exclude_bookmarked_issues", excluded).commit();
    }

    /**
     * Walks the products in order and the first decisive one wins: a trial product returns false
     * at once, an available one returns true. So [trial, available] gives false, [available,
     * trial] gives true, and an empty list gives false.
     */
    public static boolean hasActiveAbo(PdfDocument iss) {
        List<Bookmark> prods = iss.getProducts();
        if (prods.size() > 0) {
            for (Bookmark p : prods) {
                if (p.isTrial()) {
                    return false;
                }
                if (p.isAvailable()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isBlgRegion(ProductGroup pg) {
        // Case-sensitive prefix test; a null group or null short name is not BLG.
        return pg != null && pg.getShortName() != null && pg.getShortName().startsWith("BLG");
    }

    public static boolean isPrpRegion(ProductGroup pg) {
        return pg != null && pg.getShortName() != null && pg.getShortName().startsWith("PRP");
    }

    public static MMApp getInstance2() {
        // Casts the shared App instance, so it assumes the running application is this class or a
        // subclass.
        return (MMApp) getInstance();
    }

    private boolean isIssueAvailable(PdfDocument req) {
        // An issue counts as available when the issue manager accepts it, when it has any product,
        // or when some region has an issue released on the same day.
        if (getIssueManager().accepts(req)) return true;
        if (req.getProducts().size() > 0) return true;

        return findMatchingIssue(req) != null;
    }

    private static PdfDocument findMatchingIssue(PdfDocument req) {

        // Searches the current region first, then every region, which visits the current one
        // again. Only the calendar day of the release dates is compared.
        ProductGroup current = ((MMApp) App.getInstance()).getCurrentRegion();

        if (current != null) {
            for (PdfDocument issue : current.getDocuments()) {
                if (DateUtil.isSameDay(issue.getReleaseDateFull(), req.getReleaseDateFull())) return issue;
            }
        }

        for (ProductGroup pg : ((MMApp) App.getInstance()).regions) {
            for (PdfDocument issue : pg.getDocuments()) {
                if (DateUtil.isSameDay(issue.getReleaseDateFull(), req.getReleaseDateFull())) return issue;
            }
        }

        return null;
    }

    /**
     * Region picked for temporary viewing. It is filled lazily from the saved region and replaced
     * by onEvent and updateTempRegion.
     */
    private ProductGroup tempRegion;

    public final ProductGroup getSelectedRegion() {

        // Once set, it does not follow later changes of the saved region until the event or
        // updateTempRegion replaces it. A null current region leaves it null, so the lookup is
        // retried on each call.
        if (tempRegion == null) tempRegion = getCurrentRegion();

        return tempRegion;
    }

    public final boolean hasPendingAction() {

        // True when any pending field of any request shape is set, including a partly filled one.
        return pendingDocId != null || pendingIssue != null ||
                pendingIssueDocId != null ||
                pendingPlace != null || pendingAccess != null;
    }

    public final void checkTrial() {

        try {
            // Gives up quietly while trials are disabled, after the trial was already checked, or
            // before boarding is done. isBoardingDone also requires a current region, so theGrp
            // below comes from a saved region.
            if (!isTrialAboEnabled() || getAppPreferences().getBoolean("trialChecked", false) || !isBoardingDone()) {
                return;
            }

            // An already used probe subscription is recorded as trialChecked, so later calls stop
            // at the first check.
            if (App.getInstance().hasUsedProbeAbo()) {
                // we don't try again
                setTrialChecked(true);
                return;
            }

            ProductGroup theGrp = getCurrentRegion();

            TrialActivationTask tat = new TrialActivationTask();

            // The cast passes the array itself as the varargs parameter, so the task receives
            // exactly one argument: the current group.
            tat.executeParallel((Object[]) new ProductGroup[]{theGrp});
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public final Set<String> getExternalUrls() {
        Set<String> urls = new HashSet<>();
        try {
            String urlJson = getAppState().getAccount().getParameter("htmlExternalUrls");
            JSONArray jList = new JSONArray(urlJson);
            for (int h = 0; h < jList.length(); h++) {
                String extUrl = jList.getString(h);
                if (! extUrl.startsWith("http")) {
                    urls.add("http://" + extUrl);
                    extUrl = "https://" + extUrl;
                }
                urls.add(extUrl);
            }
        } catch (Throwable t) {}

        return urls;
    }

    // --------------------
    // callbacks
    // --------------------

    @Override
    protected final void onSyncFinished() {

        // tmgsManager is created in getSettings, so it is still null if this runs before
        // getSettings.
        tmgsManager.activate();
    }

    @Override
    protected final void onStateReset() {

        tmgsManager.deactivate();
    }

    @Override
    public final AppState resetStateSource(AppState source) {

        // Sorts every group of the incoming state into regions, blgRegion or prpRegion, skipping
        // hidden groups. The state is returned unchanged.
        List<ProductGroup> realGroups = new ArrayList<>();

        List<ProductGroup> groups = source.getBundle().getGroups();

        ProductGroup pg;

        String alreadySelected = getSelectedRegionCode();
        String pgName;

        for (int i = 0; i < groups.size(); i++) {

            pgName = groups.get(i).getShortName();
            // A null short name is treated as empty, so such a group ends up among the regular
            // regions.
            if (pgName == null) pgName = "";

            pg = groups.get(i);

            // Re-saves the id of the group whose name matches the saved code, ignoring case.
            // Example: saved "abc" and a group "ABC" with id 5 store id 5, so the id follows the
            // current state.
            if (pgName.equalsIgnoreCase(alreadySelected)) {
                getAppPreferencesEditor().
                        putInt("selectedRegionPdfGroupId", pg.getId()).
                        commit();
            }

            if (pgName.startsWith("PRP")) {
                if (!pg.isHidden())
                    prpRegion = pg;
            } else {
                if (pgName.startsWith("BLG")) {
                    if (!pg.isHidden())
                        blgRegion = pg;
                } else {
                    if (!pg.isHidden())
                        realGroups.add(pg);
                }
            }
        }

        if (shouldSortRegions()) {

            Collections.sort(realGroups, ProductGroup.nameComparator);
        }

        // The field is switched only after the list is complete and sorted.
        regions = realGroups;

        return source;
    }

    public boolean shouldSortRegions() {

        return true;
    }

    /**
     * BLG issues tagged for the given group, taken only from the single visible BLG group kept in
     * blgRegion; an empty list when there is none.
     */
    public final List<PdfDocument> getPrimaryIssues(ProductGroup thePdfGroup) {
        if (blgRegion != null) {
            return filterIssuesForRegion(blgRegion.getDocuments(), thePdfGroup);
        }
        return new ArrayList<>();
    }

    public final void setPendingAccess(CloudBookmark bmark) {
        // Ignored while a cloud-bookmark request is pending. Otherwise every pending field is
        // reset before the bookmark's item and its download name are stored for
        // onDownloadStateChanged.
        if (pendingAccess != null) return;

        this.clearPending();
        pendingDocId = null;
        pendingIssue = null;
        pendingIssueDocId = null;
        pendingPlace = null;

        pendingAccess = bmark;
        pendingIssue = bmark.getItem();
        // createDownload is used here only for the download name that onDownloadStateChanged
        // compares against.
        pendingDocId = createDownload(bmark.getItem()).getName();
    }

    @Override
    protected final void onIssueManagerReady(ScheduleCache aIssueManager) {

        // The superclass handles the manager first; then the resolver listens, and the event tells
        // listeners that document access may have changed.
        super.onIssueManagerReady(aIssueManager);

        aIssueManager.addListener(accessListener);

        EventBus.post("evDocAccessUpdated", (Object) null);
    }

    public final void setPendingIssue(PdfDocument req, String placeId) {
        // Ignored while an article request is pending. The download name goes into
        // pendingIssueDocId, which the article branch of onDownloadStateChanged matches.
        if (pendingPlace != null) return;

        this.clearPending();
        pendingDocId = null;
        pendingIssue = null;
        pendingAccess = null;

        pendingPlace = placeId;
        pendingIssue = req;

        pendingIssueDocId = createDownload(req).getName();
    }

    @Override
    protected final void onArchStoreReady(IssueStore artupa) {

        super.onArchStoreReady(artupa);

        // Hands the manager created in getSettings to TmgsManager once the archive store exists.
        TmgsManager.init(tmgsManager);
    }

    @Override
    public final void onDownloadStateChanged(DownloadTask downloadTask) {

        // mainv is used only inside the try blocks, so a missing or unusable activity fails there
        // and the catch clears the matching request.
        MainActivity mainv = (MainActivity) getCurrentActivity();

        // A request is acted on only when the finished task's download name equals the stored
        // name. Whether opening succeeds or throws, that request's fields are then cleared, while
        // a request still waiting for another download is left alone.
        if (pendingIssue != null && pendingDocId != null && pendingAccess != null) {

            try {

                if (downloadTask.getDownload().getName().equals(pendingDocId)) {
                    // A visible in-app dialog is closed with navigateBack before the reader opens.
                    if (mainv.getInappDialog() != null &&
                            mainv.getInappDialog().isVisible()) {
                        mainv.navigateBack();
                    }
                    mainv.openCloudIssue(pendingAccess);
                    pendingIssue = null;
                    pendingDocId = null;
                    pendingAccess = null;
                }

            } catch (Throwable a) {

                if (downloadTask.getDownload().getName().equals(pendingDocId)) {
                    pendingIssue = null;
                    pendingDocId = null;
                    pendingAccess = null;
                }
            }
        } else if (pendingIssue != null && pendingDocId != null) {

            try {

                if (downloadTask.getDownload().getName().equals(pendingDocId)) {
                    if (mainv.getInappDialog() != null &&
                            mainv.getInappDialog().isVisible()) {
                        mainv.navigateBack();
                    }
                    // Opens at page -1 and passes on whether the download was only a preview.
                    mainv.openPdfIssue(pendingIssue, -1, downloadTask.getDownload().isPreview());
                    pendingIssue = null;
                    pendingDocId = null;
                }

            } catch (Throwable a) {

                if (downloadTask.getDownload().getName().equals(pendingDocId)) {
                    pendingIssue = null;
                    pendingDocId = null;
                }
            }

        } else if (pendingPlace != null && pendingIssueDocId != null && pendingIssue != null) {

            try {

                if (downloadTask.getDownload().getName().equals(pendingIssueDocId)) {

                    if (mainv.getInappDialog() != null &&
                            mainv.getInappDialog().isVisible()) {
                        mainv.navigateBack();
                    }

                    mainv.openArticleReader(pendingIssue, pendingPlace);

                    // pendingIssue is cleared together with the article-place state.
                    pendingIssue = null;
                    pendingPlace = null;
                    pendingIssueDocId = null;
                }

            } catch (Throwable a) {

                if (downloadTask.getDownload().getName().equals(pendingIssueDocId)) {
                    pendingIssue = null;
                    pendingPlace = null;
                    pendingIssueDocId = null;
                }
            }
        }
    }

    @Override
    public final void onStateChanged(boolean fromFetch) {
        // Every state change resets the current activity first.
        getCurrentActivity().onReset();
        // Only status 3 triggers handleAppStateChange, and it is set to 1 before the call, so a
        // later change on the same state does not trigger it again.
        if (getAppState().getStatusCode() == 3) {
            getAppState().setStatusCode(1);
            handleAppStateChange();
        }
    }

    @Override
    public final synchronized boolean applyState(AppState src, ScheduleCache issueManager, IssueStore archStore, boolean issuesUpdated, boolean restored){
        // The superclass applies the new state first; the resolver is then attached to the issue
        // manager it was given.
        final boolean result = super.applyState(src, issueManager, archStore, issuesUpdated, restored);

        issueManager.addListener(accessListener);

        return result;
    }

    protected boolean handleFragmentResult(Fragment owner, int requestCode) {

        return false;
    }

    // ----------------------
    // EVENTS
    // ----------------------

    @Override
    public final boolean onEvent(String eventKey, Object eventValue) {

        // The event value must be an Integer group id. An id the bundle does not know falls back
        // to the current region.
        if (eventKey.equals("ev_temp_region_changed")) {

            tempRegion = ((MMApp)getInstance()).getAppState().getBundle().
                    getGroupById(((Integer) eventValue).intValue());

            if (tempRegion == null)
                tempRegion = ((MMApp)getInstance()).getCurrentRegion();
        }

        return true;
    }

    @Override
    public final String[] getPreviewFiles(PdfDocument relatedDocument){
        // Edits the array returned by the superclass in place, adding the "ExtAbo_" prefix to
        // every probe-subscription name and leaving other names unchanged.
        String[] all = super.getPreviewFiles(relatedDocument);

        for (int z = 0; z < all.length; z++) {
            String s = all[z];
            if(Bookmark.isProbeAbo(s)) all[z] = "ExtAbo_"+s;
        }

        return all;
    }

    @Override
    public final AppState adjustState(AppState appState){
        // Only a state that was not restored, and only while an activity exists, starts the expiry
        // check on the UI thread and the stale-issue cleanup task.
        if(!appState.isRestored() && getCurrentActivity() != null){

            getCurrentActivity().runOnUiThread(new ExpiredCheckRunnable(this));

            new StaleIssueCleanupTask().execute();
        }

        return appState;
    }

    // ------------
    // M E T H O D S
    // ------------

    public final List<PdfDocument> getAllIssuesForRegion(ProductGroup pdfGroup) {

        // Gathers tagged issues from every BLG group, hidden ones included, unlike
        // getPrimaryIssues, which reads only blgRegion.
        List<PdfDocument> all = new ArrayList<>();

        List<ProductGroup> blgGroups = getBlgRegions();

        for (int i = 0; i < blgGroups.size(); i++) {
            List<PdfDocument> fmatching = filterIssuesForRegion(blgGroups.get(i).getDocuments(), pdfGroup);

            all.addAll(fmatching);
        }

        return all;
    }

    public boolean getAvailableSubscriptions(){
        return false;
    }

    public final boolean isRegularIssue(PdfDocument source) {
        // An issue whose group is null counts as regular, since both prefix checks reject null.
        return !(isBlgRegion(source.getGroup()) || isPrpRegion(source.getGroup()));
    }

    // ------------------
    // CONFIGURATION
    // ------------------

    public boolean shouldShowPromo(){
        return false;
    }

    /**
     * The account config switches the rating popup on; without a state it stays off.
     */
    public final boolean isRatingEnabled(){
        return getAppState() != null && getAppState().getAccount() != null && getAppState().getAccount().isRatePopup();
    }

    public String getPrimaryProductId(){
        return "411";
    }

    /**
     * For a regular issue, returns BLG issues tagged for its group whose release timestamp is
     * exactly equal (equals, not same day) and that have no active subscription. Any other issue
     * gets an empty list.
     */
    public final List<PdfDocument> getSameDateIssues(PdfDocument issueItem){

        List<PdfDocument> matching = new ArrayList<>();

        if(!isRegularIssue(issueItem)){
            return matching;
        }

        List<PdfDocument> ms = getPrimaryIssues(issueItem.getGroup());

        for(int x = 0; x < ms.size(); x++){
            if(!ms.get(x).getReleaseDateFull().equals(issueItem.getReleaseDateFull()))
                continue;
            if (!hasActiveAbo(ms.get(x)))
                matching.add(ms.get(x));
        }

        return matching;
    }

    /**
     * Same as getPrimaryIssues but over the PRP group's documents.
     */
    public final List<PdfDocument> getSecondaryIssues(ProductGroup pdfGroup) {

        if (prpRegion != null) {
            return filterIssuesForRegion(prpRegion.getDocuments(), pdfGroup);
        }

        return new ArrayList<>();
    }

    public String getSecondaryProductId(){
        return "412";
    }

    @Override
    public final boolean downloadIssue(PdfDocument downIssue) {

        // The download becomes the pending plain request only when no issue and no article place
        // are pending, so an earlier request is not overwritten.
        if (pendingIssue == null && pendingPlace == null) {

            pendingIssue = downIssue;
            pendingDocId = createDownload(downIssue).getName();
        }

        if (!isRegularIssue(downIssue) && !isBlgRegion(downIssue.getGroup())) {
            isPrpRegion(downIssue.getGroup());
        }

        AnalyticsHelper.trackContentSelection("PDF Download", "Download", downIssue.getName());

        // An issue the manager accepts is then excluded from it through excludeId.
        if (getIssueManager().accepts(downIssue)) {
            getIssueManager().excludeId(downIssue);
        }

        if (downIssue != null) {

            // Tells the media browser service to refresh this document before the superclass
            // starts the download.
            Intent mediaIntent = new Intent(this, MMMediaBrowserService.class);

            mediaIntent.setAction("de.wr.epaper.android.p4pmediabrowser.action.UPDATE_DOCUMENT");
            mediaIntent.putExtra("documentId", downIssue.getId());
            startService(mediaIntent);
        }

        return super.downloadIssue(downIssue);
    }

    /**
     * Only regular issues are checked. The first probe-subscription transaction decides the
     * answer: true when its date falls on the issue's release day, false otherwise; later
     * transactions are not looked at.
     */
    public final boolean hasIssueInSubscription(PdfDocument pdfIssue) {

        if (!isRegularIssue(pdfIssue)) {
            return false;
        }

        for (Transaction t : getIssueManager().allItems()) {
            if (Bookmark.isProbeAbo(t.getProductCode())) {
                return DateUtil.isSameDay(t.getDate(), pdfIssue.getReleaseDateFull());
            }
        }
        return false;
    }

    public final boolean isRegularRegion(ProductGroup pdfItmGrp) {
        return !(isBlgRegion(pdfItmGrp) || isPrpRegion(pdfItmGrp));
    }

    @Override
    protected final AppConfig getSettings() {

        // Must run before any EpaperConfig.instance field is read below.
        EpaperConfig.init();

        AppConfig settings = new AppConfig(
                EpaperConfig.instance.appName,
                EpaperConfig.instance.appId,
                EpaperConfig.instance.serverUrl,
                EpaperConfig.instance.apiUrl,
                EpaperConfig.instance.shopUrl, EpaperConfig.instance.productCode,
                EpaperConfig.instance.publisherId, EpaperConfig.instance.appVersion,
                "",
                "",
                EpaperConfig.instance.pushSenderId,
                EpaperConfig.instance.trackingId,
                EpaperConfig.instance.aboUrl,
                EpaperConfig.instance.imprintUrl
        );
        settings.setPrimaryId(EpaperConfig.instance.primaryId);

        settings.token = EpaperConfig.instance.token;

        AppConfig.autoDownloadEnabled = true;
        // Auto-downloads use a NewIssuesDownload built with 0 and false as their action source.
        AutoDownloadService.setActionSource(new NewIssuesDownload(0, false));
        AppConfig.archiveEnabled = true;
        AppConfig.searchEnabled = false;
        AppConfig.demoMode = false;

        AppConfig.pushEnabled = true;

        AppConfig.defaultLayout = R.layout.hello_message_dialog_fullscreen;
        AppConfig.defaultScreenSize = R.layout.in_app_message_dialog_fullscreen;
        AppConfig.minLevel = 10;
        AppConfig.pushEnabled = true;

        setMainActivityClass(MainActivity.class);
        PdfReader.thumbHeight = 48;

        File externalFilesDir = getExternalFilesDir(null);
        MediaCache.initialize(new File(externalFilesDir, ".zips"));

        // The activity classes are registered on the builder before build is called.
        PdfReaderBuilder readerBuilder = new PdfReaderBuilder(this, PdfActivity.class);
        readerBuilder.setHtml5Activity(PdfHTML5Activity.class);
        readerBuilder.setArticleViewActivity(PdfAVActivity.class);
        readerBuilder.setIndexActivity(PdfIndexActivity.class);
        readerBuilder.build();
        HtmlReader.initialize(HtmlPagesActivity.class);

        setDefaultTimeZone("Europe/Berlin");

        ThumbsManager.maxThumbKb = 2048;
        ThumbsManager.maxRamKb = 32768;

        autoDeleteOldIssuesDefault = false;

        PdfPPDService.setEngineFactory(new HtmlPpdProvider());

        AppConfig.cloudSyncEnabled = true;
        AppConfig.cloudBookmarksEnabled = true;

        CloudStore.setFactory(new CloudStoreFactory());

        // Always true at this point because the flag was just set, so the bookmark manager is
        // always set up here.
        if (AppConfig.cloudBookmarksEnabled) {
            CloudBookmarkManager.initialize(getApplicationContext());
        }

        // Each product's push channel follows its preference, defaulting to subscribed, the same
        // keys isNewIssuePushEnabled and isNewstickerPushEnabled read.
        PushChannelManager.initChannelSubscription(getPrimaryProductId(),
                getAppPreferences().getBoolean("prefNewIssuePushEnabled", true));
        PushChannelManager.initChannelSubscription(getSecondaryProductId(),
                getAppPreferences().getBoolean("prefNewstickerPushEnabled", true));

        PdfAVActivity.hasLaunched = true;

        // Created last; onSyncFinished, onStateReset and onArchStoreReady use this instance.
        tmgsManager = new TmgsHandler(this);

        return settings;
    }

    protected BaseTopicSource tmgsManager = null;

    @Override
    protected final String getMainProcessName() {
        return "de.wr.epaper.android";
    }

    @Override
    protected final void onAppReady() {

        super.onAppReady();

        // Limits the device language settings to German and falls back to German.
        DeviceSettings.getInstance().setSupportedLanguages(new String[]{"de"});
        DeviceSettings.getInstance().setFallbackLanguage("de");
    }

    @Override
    public final synchronized void reloadState() {

        // Runs ActivateItemTask on the current state as an asynchronous task.
        ActivateItemTask t = new ActivateItemTask(getAppState());
        t.execute((Void) null);
    }

    @Override
    public final LabelSet getDialogStrings() {

        // The labels go in this order: single purchase, one-day and multi-day probe, multi-day,
        // monthly, multi-month and yearly subscription.
        return new LabelSet(getText(R.string.product_singlepurchase),
                getText(R.string.product_probeabo_day),
                getText(R.string.product_probeabo_days),
                getText(R.string.product_abo_xdays),
                getText(R.string.product_abo_month),
                getText(R.string.product_abo_xmonths),
                getText(R.string.product_abo_year));
    }

    @Override
    protected final void initPaylib() {

        PayLib.initGooglePlay(getApplicationContext(), EpaperConfig.instance.billingKey, false, null);
        AppConfig.paylibEnabled = true;

        // Registering here means onEvent gets no temp-region events before initPaylib runs.
        EventBus.addListener("ev_temp_region_changed", this);
    }

    // -------------------
    // CONFIGURATION
    // -------------------

    public final boolean isPhone() {
        int minW = getResources().getInteger(R.integer.min_tablet_swdp);
        int cW = getResources().getInteger(R.integer.swdp);

        // Both values are integer resources, so resource qualifiers choose them. A phone is a
        // device whose swdp is below the tablet minimum, for example 360 against 600.
        return cW < minW;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // WebView contents can be inspected with debugging tools only in debug builds.
        if (AppConfig.isDebug) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    // ----------------------
    // UTILITIES
    // ----------------------

    public final boolean isPortrait() {

        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public final boolean isLandscape() {

        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public final boolean isTablet() {
        return !isPhone();
    }

    public final boolean isBoardingDone() {

        ProductGroup selPg = getCurrentRegion();
        // Without a current region boarding counts as not done, even if the boardingDone flag is
        // stored.
        if (selPg == null) return false;

        return getAppPreferences().getBoolean("boardingDone", false);
    }

    /**
     * Picks a region and saves it in this order: a transaction whose product code ends in
     * ".prefered" and whose purchase type is the id of a known region; otherwise the
     * alphabetically first region among transactions valid today; otherwise among all
     * transactions; otherwise the current region; otherwise the region named DEFAULT, or else the
     * first region.
     */
    public final void selectDefaultRegion() {

        List<ProductGroup> pendingRegions = new ArrayList<>();

        ProductGroup chosen;
        ProductGroup pg;

        for (Transaction t : getIssueManager().allItems()) {
            if (t.getProductCode().endsWith(".prefered")) {
                pg = App.getInstance().getAppState().getBundle().
                        getGroupById(t.getPurchaseType());

                if (pg != null && regions.contains(pg)) {
                    MMApp.saveSelectedRegion(pg);
                    return;
                }
            }
        }

        // The purchase type of each transaction is used as a group id; groups outside regions,
        // such as BLG and PRP, are ignored.
        for (Transaction t : getIssueManager().itemsOn(new Date())) {
            pg = App.getInstance().getAppState().getBundle().
                    getGroupById(t.getPurchaseType());

            if (pg != null && regions.contains(pg)) {
                pendingRegions.add(pg);
            }
        }

        chosen = sortAndPickFirst(pendingRegions);

        if (chosen != null) {
            MMApp.saveSelectedRegion(chosen);
            return;
        }

        // pendingRegions is still empty here, because the previous step returns whenever it found
        // a region.
        for (Transaction t : getIssueManager().allItems()) {
            pg = App.getInstance().getAppState().getBundle().
                    getGroupById(t.getPurchaseType());

            if (pg != null && regions.contains(pg)) {
                pendingRegions.add(pg);
            }
        }

        chosen = sortAndPickFirst(pendingRegions);

        if (chosen != null) {
            MMApp.saveSelectedRegion(chosen);
            return;
        }

        // A current region is saved again below, which posts evRegionChanged once more.
        chosen = ((MMApp) App.getInstance()).getCurrentRegion();

        if (chosen == null) {

            // or the first region
            if (((MMApp) App.getInstance()).regions.size() > 0) {
                chosen = ((MMApp) App.getInstance()).regions.get(0);
            }

            for (ProductGroup pg2 : ((MMApp) App.getInstance()).regions) {
                String pgShortName = pg2.getShortName() == null ? "" : pg2.getShortName();

                if (pgShortName.equals("DEFAULT")) {
                    chosen = pg2;
                    break;
                }
            }
        }

        // With no regions at all chosen is null, and saveSelectedRegion then saves nothing.
        MMApp.saveSelectedRegion(chosen);
    }

    public final List<ProductGroup> getRegions() {

        return regions;
    }

    /**
     * Returns the hidden groups other than PRP and BLG, which are exactly the groups
     * resetStateSource leaves out of regions.
     */
    public final List<ProductGroup> getStandaloneRegions() {

        List<ProductGroup> aggregated = new ArrayList<>();

        List<ProductGroup> pgs = getAppState().getBundle().getGroups();

        ProductGroup pg;

        String pgName;

        for (int i = 0; i < pgs.size(); i++) {

            pg = pgs.get(i);

            if (pg.isHidden()) {
                pgName = pgs.get(i).getShortName();

                pgName = pgName == null ? "" : pgName;

                if (pgName.startsWith("PRP") || pgName.startsWith("BLG")) {
                    continue;
                }

                aggregated.add(pg);
            }

        }

        return aggregated;
    }

    public final ProductGroup getCurrentRegion() {

        try {

            String selectedRegionCode = getSelectedRegionCode();

            // The sentinel means no region was ever saved.
            if (selectedRegionCode.equals("NOT_SET")) return null;

            // The loop keeps the list it started with, even if resetStateSource replaces the field
            // meanwhile.
            List<ProductGroup> regionsCopy = regions;

            for (int i = 0; i < regionsCopy.size(); i++) {

                // The match ignores case, mirroring resetStateSource; null short names never
                // match. Any Throwable also ends in null.
                if (regionsCopy.get(i).getShortName() != null && regionsCopy.get(i).getShortName().equalsIgnoreCase(selectedRegionCode)) {

                    return regionsCopy.get(i);
                }
            }

            return null;

        } catch (Throwable t) {

        }

        return null;
    }

    /**
     * Unlike blgRegion, this includes hidden BLG groups and is rebuilt from the current state's
     * bundle on every call.
     */
    public final List<ProductGroup> getBlgRegions() {

        List<ProductGroup> aggregated = new ArrayList<>();

        List<ProductGroup> pgs = getAppState().getBundle().getGroups();

        ProductGroup pg;

        String pgName;

        for (int i = 0; i < pgs.size(); i++) {

            pgName = pgs.get(i).getShortName();

            pgName = pgName == null ? "" : pgName;

            if (pgName.startsWith("BLG")) {

                pg = pgs.get(i);

                aggregated.add(pg);
            }
        }

        return aggregated;
    }

    public final ProductGroup getPrpRegion() {

        return prpRegion;
    }

    public final void updateTempRegion() {
        // A null current region clears tempRegion without posting, so getSelectedRegion retries
        // the lookup later.
        ProductGroup selected = getCurrentRegion();
        tempRegion = selected;
        if (selected == null) return;

        // onEvent resolves the posted id back to the same group by looking it up in the bundle.
        EventBus.post("ev_temp_region_changed", Integer.valueOf(selected.getId()));
    }
}
