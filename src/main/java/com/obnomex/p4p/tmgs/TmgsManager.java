/*
 * Coordinates topic-monitor, search and bookmark queries for one settings object. Queries are
 * built from the settings with SearchRequestBuilder, their tasks run one at a time on a
 * single-thread executor, and getEndpointUrl maps each query type to a path under the base URL.
 * Results come back as EV_QUERY_RESULT_SET_UPDATED events, from which onEvent keeps the topic
 * lists, the hit count and the latest monitor and bookmark queries. App events reset the settings
 * and the cached directory strings, and may trigger a monitor refresh. init must run before
 * getInstance is used, because TmgsQuery's constructor reads the instance's settings.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.base.App;
import com.obnomex.p4p.account.PdfDocument;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TmgsManager implements EventListener
{
    /**
     * A single worker thread, so tasks submitted by queries run one after another in submission
     * order.
     */
    protected Executor executor;
    /**
     * Last hit count taken from a TM_NEW_ARTICLES_NUM result; it starts at 0.
     */
    protected int newHitsCount;
    protected BaseTopicSource settings;
    protected TmgsQuery monitorQuery;
    /**
     * The topic list and its two lookup maps are replaced together in updateTopics, and they stay
     * null until the first topic result arrives.
     */
    protected List<TmgsTopic> topics;
    protected Map<String, TmgsTopic> topicsByLowerName;
    protected Map<String, TmgsTopic> topicsByKey;
    protected TmgsQuery bookmarksQuery;
    protected TmgsQuery currentQuery;
    /**
     * Set only by init; this is the singleton that getInstance returns.
     */
    protected static TmgsManager instance;
    /**
     * Lazily built id strings, cleared on each of the four app events so they are rebuilt from the
     * reset settings.
     */
    protected String cachedDataDir;
    protected String cachedCacheDir;

    private TmgsManager(BaseTopicSource settings)
    {
        // A scheduled executor is also an ExecutorService, so a later init can shut it down.
        this.executor = Executors.newSingleThreadScheduledExecutor();
        this.newHitsCount = 0;
        this.settings = settings;

        // These registrations remain even if this instance is later replaced; onEvent then ignores
        // the events.
        EventBus.register("evAppInitDone", this);
        EventBus.register("evDocAccessUpdated", this);
        EventBus.register("evZipDirReady", this);
        EventBus.register("evZipDirRemoved", this);
        EventBus.register("EV_QUERY_RESULT_SET_UPDATED", this);
    }

    public final static TmgsManager getInstance()
    {
        // Null until init has been called.
        return TmgsManager.instance;
    }

    public final Executor getExecutor()
    {
        return executor;
    }

    public final BaseTopicSource getSettings()
    {
        return settings;
    }

    public final List<TmgsTopic> getTopics()
    {
        return topics;
    }

    public final TmgsTopic getTopicByName(String name)
    {
        // The lookup lowercases the name, so "Sports" and "sports" find the same topic; the name
        // must not be null once topics are loaded.
        return topicsByLowerName == null ? null : topicsByLowerName.get(name.toLowerCase());
    }

    public final TmgsQuery getCurrentQuery()
    {
        return currentQuery;
    }

    public final void clearCurrentQuery()
    {
        this.currentQuery = null;
    }

    public final String getDataDir()
    {
        if (cachedDataDir == null)
        {
            // Joins the ids of the filtered topics, whereas getCacheDir joins the ids of all
            // topics.
            cachedDataDir = PdfDocument.joinIds(settings.getFilteredTopics());
        }
        return cachedDataDir;
    }

    public final String getCacheDir()
    {
        if (cachedCacheDir == null)
        {
            cachedCacheDir = PdfDocument.joinIds(settings.getTopics());
        }
        return cachedCacheDir;
    }

    public final TmgsQuery getBookmarksQuery()
    {
        return bookmarksQuery;
    }

    public final TmgsQuery getMonitorQuery()
    {
        return monitorQuery;
    }

    public final int getNewHitsCount()
    {
        return newHitsCount;
    }

    private void updateTopics(TmgsQuery query)
    {
        // Called only after onEvent has checked that the query's loader exists.
        List<TmgsTopic> loadedTopics = query.getLoader().getFolders();
        // List.equals compares element by element, so an equal list keeps the current maps and
        // posts no update event.
        if(loadedTopics != null && !loadedTopics.equals(this.topics))
        {
            this.topics = loadedTopics;
            this.topicsByLowerName = query.getLoader().getFoldersByName();
            this.topicsByKey = query.getLoader().getFoldersById();
            EventBus.post("EV_TOPIC_FOLDERS_UPDATED", query);
        }

    }

    @Override
    public final boolean onEvent(String evName, Object data)
    {
        // A replaced instance stops handling events and reports false.
        if(TmgsManager.instance != this)
        {
            return false;
        }
        if(evName.equals("EV_QUERY_RESULT_SET_UPDATED"))
        {
            TmgsQuery query = (TmgsQuery) data;
            // Results without new data or without a loader are ignored, but the event still counts
            // as handled.
            if(query.hasNewResults() && query.getLoader() != null)
            {
                switch (query.getQueryType())
                {
                    case QueryType.TM_NEW_ARTICLES_NUM:
                        // The count container's numFound becomes the new hit count, which is then
                        // announced.
                        newHitsCount = query.getLoader().numFound;
                        EventBus.post("EV_NEW_TM_HITS_COUNT", newHitsCount);
                        break;

                    case QueryType.SEARCH:
                    case QueryType.TM_LIST:
                        updateTopics(query);
                        break;

                    case QueryType.TM_GET:
                        // tm monitor query
                        monitorQuery = query;
                        updateTopics(query);
                        break;

                    case QueryType.BOOKMARKS:
                        // bookmarks query
                        bookmarksQuery = query;
                        break;

                    case QueryType.TM_MERGE:
                    case QueryType.TM_ADD:
                    case QueryType.TM_DELETE:
                        updateTopics(query);
                        // After a change to the topic set, the monitor is reloaded with the
                        // previous monitor's filter (null if there was none) and the current
                        // topics as deactivated folders.
                        TMGSFilter filter = null;
                        TmgsQuery oldQuery = monitorQuery;
                        if(oldQuery != null) filter = oldQuery.getFilter();
                        createTopicsQuery(filter, topics).startLoad("TOPIC_MONITOR_GET");
                        break;
                }
            }
        }
        else if(evName.equals("evAppInitDone") ||
                evName.equals("evDocAccessUpdated") ||
                evName.equals("evZipDirReady") ||
                evName.equals("evZipDirRemoved") )
        {
            // All four app events reset the settings and drop the cached directory strings.
            settings.reset();
            cachedCacheDir = null;
            cachedDataDir = null;
            // App init refreshes only when no monitor query exists yet. A document-access update
            // always refreshes and skips the cached monitor load. Zip-directory events only reset.
            if(evName.equals("evAppInitDone") && monitorQuery == null)
            {
                refreshTopicMonitor(false);
            }
            else if(evName.equals("evDocAccessUpdated"))
            {
                refreshTopicMonitor(true);
            }
        }
        return true;
    }

    public final static void init(BaseTopicSource settings)
    {
        // A new instance is made only when settings change; the old instance drops off
        // the bus at its next event, and its executor is shut down.
        if(TmgsManager.instance == null || TmgsManager.instance.settings != settings)
        {
            // Keeping a reference to the old instance lets its executor be shut down after the new
            // instance is installed.
            TmgsManager old = TmgsManager.instance;
            TmgsManager.instance = new TmgsManager(settings);
            // shutdown lets queued tasks finish but accepts no new ones.
            if(old != null && old.executor instanceof ExecutorService)
            {
                ((ExecutorService) old.executor).shutdown();
            }
        }
    }

    public final ResultEntry findBookmark(BookmarkRecord item)
    {
        return settings.getBookmarkProvider().find(item);
    }

    public final ResultEntry fetchItem(BookmarkRecord item)
    {
        // The provider is cleared after each lookup, as it is in saveItem and saveItems.
        ResultEntry res  = settings.getBookmarkProvider().createEntry(item);
        settings.getBookmarkProvider().clear();
        return res;
    }

    public final void organizeBookmarks(boolean cleanup)
    {
        // The first call also creates and keeps a bookmarks query filled from cache.
        if(bookmarksQuery == null)
        {
            SearchRequestBuilder builder = new SearchRequestBuilder();
            bookmarksQuery = builder.setSearchType(QueryType.BOOKMARKS)
                    .setAppId(settings.getPrefKey())
                    .setSsoId(settings.getCategory())
                    .setFilter(settings.createFilter())
                    .setBookmarks(settings.getBookmarkProvider().values())
                    .build();
            bookmarksQuery.loadCached("BOOKMARKS_ORGANIZE");
        }

        // Every call starts a server load on a new query; onEvent stores that query as
        // bookmarksQuery once it has new results.
        SearchRequestBuilder builder = new SearchRequestBuilder();
        builder.setSearchType(QueryType.BOOKMARKS)
            .setAppId(settings.getPrefKey())
            .setSsoId(settings.getCategory())
            .setFilter(settings.createFilter())
            .setBookmarks(settings.getBookmarkProvider().values())
            .build()
            .startLoad("BOOKMARKS_ORGANIZE");
    }

    public final TmgsQuery search(String s, TMGSFilter filter)
    {
        // Precondition: the phrase length must be within the settings' limits and the filter must
        // be non-null, otherwise IllegalArgumentException is thrown. With limits 3 and 50, "ab"
        // throws and "abc" passes.
        if(isValidLength(s) && filter != null)
        {
            try
            {
                SearchRequestBuilder builder = new SearchRequestBuilder();
                // The query is only built and kept as the current query; the caller starts its
                // load. A failure while building yields null.
                this.currentQuery = builder.setAppId(settings.getPrefKey())
                        .setSsoId(settings.getCategory()).setPhrase(s)
                        .setSecondSearch(true).setFilter(filter).build();
                return this.currentQuery;
            }
            catch (Throwable e){}
            return null;
        }
        throw new IllegalArgumentException();
    }

    public final TmgsQuery createBookmarksQuery(TMGSFilter filter)
    {
        SearchRequestBuilder builder = new SearchRequestBuilder();
        return builder.setSearchType(QueryType.BOOKMARKS)
                .setAppId(settings.getPrefKey())
                .setSsoId(settings.getCategory())
                .setFilter(filter)
                .setBookmarks(settings.getBookmarkProvider().values())
                .build();

    }

    public final TmgsQuery createTopicsQuery(TMGSFilter filter, List<TmgsTopic> foldersToIgnore)
    {
        try
        {
            SearchRequestBuilder builder = new SearchRequestBuilder();
            // Builds the same TM_GET request as the monitor, with filters persisted; returns null
            // if building fails.
            builder.setSearchType(QueryType.TM_GET)
                    .setAppId(settings.getPrefKey())
                    .setSsoId(settings.getCategory())
                    .setDeactivatedFolders(foldersToIgnore)
                    .setPersistFilters(true)
                    .setFilter(filter);

            return builder.build();
        }
        catch (Throwable e) {}
        return null;
    }

    public final boolean isValidLength(String s)
    {
        // Both bounds are inclusive and come from the settings; a null string fails.
        return s != null && s.length() >= settings.getSearchLimit() && s.length() <= settings.getDefaultLimit();
    }

    public final void deleteTopic(String name)
    {
        // An unknown name does nothing. A found topic is deleted through a TM_DELETE refresh, and
        // its result makes onEvent reload the monitor.
        TmgsTopic topic = getTopicByName(name);
        if(topic == null) {
            return;
        }
        SearchRequestBuilder builder = new SearchRequestBuilder();
        builder.setSearchType(QueryType.TM_DELETE)
                .setFolder(topic)
                .setAppId(settings.getPrefKey())
                .setSsoId(settings.getCategory())
                .build()
                .refresh();
    }

    public final void deleteTopicByKey(String name)
    {
        // Looks the topic up by key instead of by name; before the first topic result the map is
        // null and nothing happens.
        TmgsTopic topic = topicsByKey == null ? null : topicsByKey.get(name);
        if (topic == null)
        {
            return;
        }
        SearchRequestBuilder builder = new SearchRequestBuilder();
        builder.setSearchType(QueryType.TM_DELETE)
                .setFolder(topic)
                .setAppId(settings.getPrefKey())
                .setSsoId(settings.getCategory())
                .build()
                .refresh();
    }

    public final void addTopic(String name)
    {
        SearchRequestBuilder builder = new SearchRequestBuilder();
        // The new topic's name is sent as the phrase of a TM_ADD refresh; onEvent then reloads the
        // topics and the monitor.
        builder.setSearchType(QueryType.TM_ADD)
                .setPhrase(name)
                .setAppId(settings.getPrefKey())
                .setSsoId(settings.getCategory())
                .build()
                .refresh();
    }

    public final void mergeTopics()
    {
        SearchRequestBuilder builder = new SearchRequestBuilder();
        builder.setSearchType(QueryType.TM_MERGE)
                .setAppId(settings.getPrefKey())
                .setSsoId(settings.getCategory())
                .build()
                .refresh();
    }

    public final void fetchNewHitsCount()
    {
        SearchRequestBuilder builder = new SearchRequestBuilder();
        // The reply reaches onEvent, which stores and announces the new hit count.
        builder.setSearchType(QueryType.TM_NEW_ARTICLES_NUM)
                .setAppId(settings.getPrefKey())
                .setSsoId(settings.getCategory())
                .build()
                .refresh();
    }

    public final void refreshTopicMonitor(boolean bookmarksToo)
    {
        SearchRequestBuilder builder;
        // A cached monitor query is created and kept only when no monitor exists yet and
        // bookmarksToo is false.
        if(monitorQuery == null && !bookmarksToo)
        {
            builder = new SearchRequestBuilder();
            builder.setSearchType(QueryType.TM_GET)
                    .setAppId(settings.getPrefKey())
                    .setSsoId(settings.getCategory())
                    .setDeactivatedFolders(topics);
            monitorQuery = builder.build();
            monitorQuery.loadCached("TOPIC_MONITOR_GET");
        }
        // The topic list and a fresh monitor are then loaded from the server, and the monitor
        // excludes the current topics as deactivated folders.
        builder = new SearchRequestBuilder();
        builder.setSearchType(QueryType.TM_LIST)
                .setAppId(settings.getPrefKey())
                .setSsoId(settings.getCategory())
                .build()
                .startLoad("TOPIC_MONITOR_LIST");

        // always deliver new set of articles
        builder = new SearchRequestBuilder();
        builder.setSearchType(QueryType.TM_GET)
                .setAppId(settings.getPrefKey())
                .setSsoId(settings.getCategory())
                .setDeactivatedFolders(topics)
                .build()
                .startLoad("TOPIC_MONITOR_GET");

        // The hit count is fetched last.
        fetchNewHitsCount();
    }

    public final boolean shouldShowSearchInfo()
    {
        // Returns true until the preference flag is set; nothing here sets it.
        return !App.getAppPreferences().getBoolean("prefTmgsSearchInfoWasShown", false);
    }

    public final boolean saveItem(ResultEntry item)
    {
        // The result of put is returned, and the provider is cleared afterwards.
        boolean res  = settings.getBookmarkProvider().put(item);
        settings.getBookmarkProvider().clear();
        return res;
    }

    public final boolean saveItems(Collection<IssueItem> items)
    {
        // Becomes true if at least one item was stored; items without a download are skipped.
        boolean result = false;
        try
        {
            for (IssueItem item : items)
            {
                if (item.getDownload() != null && settings.getBookmarkProvider().put(item.getDownload()))
                {
                    result = true;
                }
            }

        }
        catch (Throwable e){}

        // A throw ends the loop but keeps the result so far, and the provider is still cleared.
        settings.getBookmarkProvider().clear();
        return result;
    }

    public final String getEndpointUrl(int type)
    {
        try
        {

            // The base API url comes from the settings; without it every endpoint is null and the
            // tasks return without sending.
            String url = settings.getBaseUrl();
            // The exception is caught below, printed, and null is returned.
            if(url == null)
            {
                throw new IllegalStateException("TM/GS/BM base api url ( GSBaseURL param ) not set!");
            }
            // Each type gets a fixed path under the base URL; for example, TM_GET gives base +
            // "/tm/get". Any other type falls through to null.
            switch (type)
            {
                case QueryType.SEARCH:
                    // plain search
                    return url + "/search";

                case QueryType.TM_GET:
                    // tm get
                    return url + "/tm/get";

                case QueryType.TM_ADD:
                    // tm add
                    return url + "/tm/add";

                case QueryType.TM_DELETE:
                    // tm delete
                    return url + "/tm/delete";

                case QueryType.TM_LIST:
                    // tm list
                    return url + "/tm/list";

                case QueryType.TM_NEW_ARTICLES_NUM:
                    // tm hits number
                    return url + "/tm/newarticlesnum";

                case QueryType.TM_MERGE:
                    // tm merge
                    return url + "/tm/merge";

                case QueryType.BOOKMARKS:
                    // bookmark query
                    return url + "/bookmarks";
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        return null;
    }
}
