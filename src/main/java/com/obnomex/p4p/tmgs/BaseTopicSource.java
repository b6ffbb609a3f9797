/*
 * Abstract base for a topic source: subclasses supply the raw data (region groups, all topics,
 * JSON pages, per-topic matching, image loading), and this class caches views derived from that
 * data, opens the search fragment and tracks whether the source is active. getItems takes its
 * groups from getRegionGroups, and getGroups returns them by default. loadFilteredTopics keeps the
 * documents in those groups that pass matchesTopic, and containsTopic looks ids up in an index
 * built from that list. The earliest and latest dates scan both the loadAllTopics list and the
 * group documents. Each cache fills on first access and stays until reset clears it.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.util.SparseArray;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.obnomex.base.App;
import com.obnomex.base.GlobalAppMonitor;
import com.obnomex.base.P4PActivity;
import com.obnomex.base.P4PFragment;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.p4p.account.ProductGroup;
import com.obnomex.resource.IntegerIds;
import com.obnomex.resource.PrimaryIds;
import com.obnomex.resource.ViewIds;
import com.obnomex.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public abstract class BaseTopicSource {
    private boolean active = false;
    protected EmptyHolder searchHolder;
    /**
     * Page JSON keyed by page minus one, so page 1 is stored under key 0.
     */
    protected SparseArray<JSONArray> jsonCache;
    protected Date earliestDate;
    protected Date latestDate;
    /**
     * Not assigned in this class; getBookmarkProvider returns whatever a subclass stores here, or
     * null.
     */
    protected EntryCache bookmarkProvider;
    /**
     * Id index over the getFilteredTopics list, built lazily by getTopicsById.
     */
    protected SparseArray<PdfDocument> topicsById;
    /**
     * Holds the loadAllTopics result that getTopics returns, not the matchesTopic-filtered list.
     */
    protected List<PdfDocument> filteredTopics;
    /**
     * Holds the matchesTopic-filtered list that getFilteredTopics returns.
     */
    protected List<PdfDocument> topics;
    protected List<ProductGroup> items;

    /**
     * Builds the index once and keeps it until reset. If two documents share an id, the later one
     * in list order replaces the earlier.
     */
    private SparseArray<PdfDocument> getTopicsById() {
        if (topicsById == null) {
            SparseArray<PdfDocument> index = new SparseArray<>();
            for (PdfDocument doc : getFilteredTopics()) {
                index.put(doc.getId(), doc);
            }
            topicsById = index;
        }
        return topicsById;
    }

    /**
     * Reuses a fragment already registered under the tag, so repeated calls do not stack
     * duplicates. A new fragment is created only when none is found.
     */
    private TmgsSearchFragment getSearchFragment(P4PActivity activity) {
        String tag = "TMGSSearchFragment";
        TmgsSearchFragment result = (TmgsSearchFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(tag);
        if (result == null) {
            // makes sure the search holder exists
            getSearchHolder();
            result = new TmgsSearchFragment();
        }
        return result;
    }

    public static boolean isTabletLayout() {
        return App.getInstance().getResources().getBoolean(PrimaryIds.isTablet);
    }

    /**
     * The index argument is ignored here, and every caller in this class passes 0. Subclasses may
     * override this to return other groups.
     */
    public List<ProductGroup> getGroups(int index) {
        return getItems();
    }

    public abstract void loadImage(Fragment frag, String itemUrl, String filePath, ImageView image);

    /**
     * Does nothing without an activity. When the container already shows a search fragment, no
     * transaction is made, and the fragment's arguments are updated in place.
     */
    public final void showSearch(P4PActivity activity, int containerId, boolean calledToAddTopic, String enteredPhrase) {
        if (activity == null) {
            return;
        }
        Fragment result = activity.getSupportFragmentManager().findFragmentById(containerId);
        if (!(result instanceof TmgsSearchFragment)) {
            result = getSearchFragment(activity);
            Bundle args = new Bundle();
            args.putBoolean("CALLED_TO_ADD_TOPIC", calledToAddTopic);
            if (enteredPhrase != null) args.putString("PHRASE_TO_FILL_IN", enteredPhrase);
            result.setArguments(args);
            activity.getSupportFragmentManager().beginTransaction().replace(containerId, result,
                    "TMGSSearchFragment").commit();
        } else {
            // The existing fragment keeps its earlier phrase, and only the add-topic flag changes.
            Bundle args = result.getArguments();
            args.putBoolean("CALLED_TO_ADD_TOPIC", calledToAddTopic);
        }
    }

    /**
     * commitAllowingStateLoss lets the attach go through even after the activity has saved its
     * state, where a plain commit would throw.
     */
    public void replaceFragment(TmgsSearchFragment searchFragment, P4PActivity activity) {
        activity.getSupportFragmentManager()
                .beginTransaction()
                .attach(searchFragment)
                .commitAllowingStateLoss();
    }

    /**
     * Clears the current query before showing search with the add-topic flag set. Because
     * showSearch returns early on a null activity, this does nothing when there is no current
     * activity.
     */
    public final void openSearch(String phrase) {
        TmgsManager.getInstance().clearCurrentQuery();
        showSearch(App.getInstance().getCurrentActivity(), ViewIds.searchContainer, true, phrase);
    }

    public abstract boolean isSearchBlocked();

    public boolean onFragmentAction(Fragment fragment, int key) {
        return false;
    }

    public abstract boolean handleCloudAction(P4PFragment host, ResultEntry entry);

    public abstract boolean matchesTopic(PdfDocument document);

    public boolean isCurrentGroup(ProductGroup issue) {
        return false;
    }

    public abstract boolean handleBookmarkRecord(BookmarkRecord record);

    protected abstract List<ProductGroup> getRegionGroups();

    public Date getDefaultDate() {
        return null;
    }

    protected abstract JSONArray loadJson(int offset);

    /**
     * Loads each page at most once. For example, a first call with page 3 calls loadJson(3) and
     * stores the result under key 2. Later calls return the cached array until reset. A null
     * result is not cached, so that page is loaded again on the next call.
     */
    public final JSONArray getJsonForPage(int page) {
        if (jsonCache == null) {
            jsonCache = new SparseArray<>();
        }
        if (jsonCache.get(page - 1) == null) {
            jsonCache.put(page - 1, loadJson(page));
        }
        return jsonCache.get(page - 1);
    }

    public TMGSFilter createFilter() {
        return new TMGSFilterBuilder().getFilter();
    }

    /**
     * Checks the filtered (matchesTopic) list, not the full loadAllTopics list.
     */
    public final boolean containsTopic(int topicId) {
        SparseArray<PdfDocument> index = getTopicsById();
        if (index == null) return false;
        return index.get(topicId) != null;
    }

    /**
     * Results follow group order, then document order within each group.
     */
    protected List<PdfDocument> loadFilteredTopics() {
        List<PdfDocument> result = new ArrayList<>();
        List<ProductGroup> groups = getGroups(0);
        // Only the groups from getGroups(0) are scanned; groups without documents are skipped.
        for (int i = 0; i < groups.size(); i++) {
            List<PdfDocument> topics = groups.get(i).getDocuments();
            if (topics == null) continue;
            for (int j = 0; j < topics.size(); j++) {
                PdfDocument topic = topics.get(j);
                if (matchesTopic(topic)) {
                    result.add(topic);
                }
            }
        }
        return result;
    }

    public abstract String getBaseUrl();

    public abstract String getPrefKey();

    public abstract String getCategory();

    protected abstract List<PdfDocument> loadAllTopics();

    /**
     * Default number of entries per page; subclasses may override it.
     */
    public int getPageSize() {
        return 20;
    }

    /**
     * Comma-separated option list returned as a default; subclasses may override it.
     */
    public String getRangeOptions() {
        return "0,0d,1d,2d,1w,2w,4w";
    }

    public int getSearchLimit() {
        return App.getInstance().getResources().getInteger(IntegerIds.searchLimit);
    }

    public int getDefaultLimit() {
        return App.getInstance().getResources().getInteger(IntegerIds.defaultLimit);
    }

    public String getDateRangeLabel() {
        return null;
    }

    /**
     * Created lazily, and reset does not clear it, so one holder lasts for the life of the source.
     */
    public final EmptyHolder getSearchHolder() {
        if (searchHolder == null) {
            searchHolder = new EmptyHolder();
        }
        return searchHolder;
    }

    public final List<ProductGroup> getItems() {
        if (items == null) {
            items = getRegionGroups();
        }
        return items;
    }

    /**
     * Returns the unfiltered loadAllTopics list, cached in filteredTopics.
     */
    public final List<PdfDocument> getTopics() {
        if (filteredTopics == null) {
            filteredTopics = loadAllTopics();
        }
        return filteredTopics;
    }

    /**
     * Returns the matchesTopic-filtered list, cached in topics.
     */
    public final List<PdfDocument> getFilteredTopics() {
        if (topics == null) {
            topics = loadFilteredTopics();
        }
        return topics;
    }

    /**
     * Forces every derived list, the id index, the JSON pages and both dates to reload on next
     * access. The search holder, the bookmark provider and the active flag are left as they are.
     */
    public final void reset() {
        jsonCache = null;
        items = null;
        topics = null;
        topicsById = null;
        filteredTopics = null;
        latestDate = null;
        earliestDate = null;
    }

    public Date getEarliestDate() {
        // Earliest release date over all topics and all group documents, truncated to the day.
        if (earliestDate == null) {
            // If anything thrown while scanning is caught, the current date is returned and
            // nothing is cached, so the next call scans again.
            try {
                if (earliestDate == null) {
                    Date date = null;
                    List<PdfDocument> topics = getTopics();
                    for (PdfDocument topic : topics) {
                        if (date == null || topic.getReleaseDateFull().before(date)) {
                            date = topic.getReleaseDateFull();
                        }
                    }
                    List<ProductGroup> items = getGroups(0);
                    for (ProductGroup item : items) {
                        topics = item.getDocuments();
                        if (topics == null) continue;
                        for (PdfDocument topic : topics) {
                            if (date == null || topic.getReleaseDateFull().before(date)) {
                                date = topic.getReleaseDateFull();
                            }
                        }
                    }
                    earliestDate = DateUtil.startOfDay(date);
                }
                earliestDate = earliestDate;
            } catch (Throwable thr) {
                return App.getInstance().getCurrentDate();
            }
        }
        return earliestDate;
    }

    /**
     * Works the same way as getEarliestDate but keeps the latest release date. It is final, so
     * subclasses cannot change it.
     */
    public final Date getLatestDate() {
        if (latestDate == null) {
            try {
                if (latestDate == null) {
                    Date date = null;
                    List<PdfDocument> topics = getTopics();
                    for (PdfDocument topic : topics) {
                        if (date == null || topic.getReleaseDateFull().after(date)) {
                            date = topic.getReleaseDateFull();
                        }
                    }
                    List<ProductGroup> items = getGroups(0);
                    for (ProductGroup item : items) {
                        topics = item.getDocuments();
                        if (topics == null) continue;
                        for (PdfDocument topic : topics) {
                            if (date == null || topic.getReleaseDateFull().after(date)) {
                                date = topic.getReleaseDateFull();
                            }
                        }
                    }
                    latestDate = DateUtil.startOfDay(date);
                }
                latestDate = latestDate;
            } catch (Throwable thr) {
                return App.getInstance().getCurrentDate();
            }
        }
        return latestDate;
    }

    /**
     * Asks the manager to refresh its topic monitor only once app state exists, then marks the
     * source active either way.
     */
    public final void activate() {
        if (App.getInstance().getAppState() != null) {
            TmgsManager.getInstance().refreshTopicMonitor(false);
        }
        active = true;
    }

    public final void deactivate() {
        active = false;
    }

    /**
     * Also reports active while any component known to GlobalAppMonitor is active, even after
     * deactivate.
     */
    public final boolean isActive() {
        return active || GlobalAppMonitor.isAnyComponentActive();
    }

    public final EntryCache getBookmarkProvider() {
        return bookmarkProvider;
    }
}
