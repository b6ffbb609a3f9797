/*
 * Holds one query's parameters, page number and accumulated results, and handles its JSON replies.
 * A static table keeps the latest started query for each type, and the tasks send only for that
 * query. Each reply page is parsed into a new container and merged with the earlier ones. After a
 * load or request completes, onLoaded or onRequestDone marks new results, advances the page and
 * posts EV_QUERY_RESULT_SET_UPDATED, which TmgsManager consumes.
 */
package com.obnomex.p4p.tmgs;

import android.util.SparseArray;

import com.google.gson.stream.JsonReader;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.base.RequestBuilder;
import com.obnomex.base.App;
import com.obnomex.base.HttpCall;
import com.obnomex.base.JsonResponseHandler;
import com.obnomex.p4p.datasource.DataLoader;
import com.obnomex.p4p.datasource.LoadState;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TmgsQuery extends JsonResponseHandler implements EventListener
{
    protected boolean notified;
    protected long createdAt;
    protected String searchTerm;
    protected TmgsTopic topic;
    protected int pageNum;
    protected int pageSize;
    protected Map<String,String> params;

    protected int queryType;
    protected volatile HttpCall request;
    protected volatile SearchResults loader;
    protected boolean done;
    protected boolean ready;
    protected HashMap<String, ResultEntry> itemsByKey;
    protected TMGSFilter filter;
    protected String label;
    protected String key;
    protected String sortOrder;
    protected SimpleDateFormat dateFormat;
    protected List<TmgsTopic> topics;

    /**
     * TmgsManager.init must have run first, since the page size comes from the current instance's
     * settings.
     */
    protected TmgsQuery()
    {
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        this.label = null;
        this.newResults = false;

        // Registers for async request completion and data-source loads; onEvent filters them by
        // the event data.
        EventBus.register("P4PHttp_asyncReqDone", this);
        EventBus.register("evP4PDataSourceLoaded", this);

        createdAt = System.currentTimeMillis();
        notified = false;

        pageSize =  TmgsManager.getInstance().getSettings().getPageSize();
        // Pages are counted from 1.
        pageNum = 1;
        queryType = QueryType.SEARCH;
    }

    // latest started query per query type
    private static SparseArray<TmgsQuery> activeQueries = new SparseArray<TmgsQuery>();

    private static void registerQuery(TmgsQuery query)
    {
        synchronized (activeQueries)
        {
            // The index is the type minus one. Starting another query of the same type overwrites
            // the entry, so the earlier query's pending tasks return without sending.
            activeQueries.put(query.queryType - 1, query);
        }
    }

    static boolean isRegistered(TmgsQuery query)
    {
        synchronized (activeQueries)
        {
            // Compares identity, not equality.
            return activeQueries.get(query.queryType - 1) == query;
        }
    }

    final SearchResults createLoader()
    {
        // Hit-count queries get a count container, list, add and delete queries get a folder
        // container, and all others get the plain one.
        switch (queryType)
        {
            case QueryType.TM_NEW_ARTICLES_NUM:
                return new CountSearchResults(this);

            case QueryType.TM_LIST:
            case QueryType.TM_ADD:
            case QueryType.TM_DELETE:
                return new FolderSearchResults(this);

            default:
                return new SearchResults(this);

        }
    }

    public final long getCreatedAt()
    {
        return createdAt;
    }

    public final TMGSFilter getFilter()
    {
        return filter;
    }

    @Override
    public final void parseJson(JsonReader reader)
    {
        SearchResults result = createLoader();
        try
        {
            // A parse failure is swallowed and leaves the accumulated results unchanged.
            result.parseBody(reader);

            if(this.loader == null)
            {
                this.loader = result;
            }
            else
            {
                // Later pages are merged into the accumulated container.
                this.loader = result.mergeWith(this.loader);
            }
        }
        catch (Throwable e)
        {
        }
    }

    protected final void onLoaded(DataLoader<SearchResults> loader)
    {
        // Only the load whose data is this query's current container is handled.
        if(loader.getData() == this.loader)
        {
            // Only cache or server loads mark new results and advance the page; other states still
            // post the update.
            if(loader.getState() == LoadState.LOADED_CACHE || loader.getState() == LoadState.LOADED_SERVER)
            {
                this.newResults = true;
                pageNum += 1;
            }
            EventBus.post("EV_QUERY_RESULT_SET_UPDATED", this);
        }
    }

    protected final void onRequestDone()
    {
        // Precondition: request is set. Success advances the page, and failure keeps the same page
        // for a retry.
        if(this.request.getResult().isSuccess())
        {
            this.newResults = true;
            pageNum += 1;
        }
        // Clearing the request lets loadNextPage and refresh accept work again.
        this.request = null;
        EventBus.post("EV_QUERY_RESULT_SET_UPDATED", this);
    }

    @Override
    public final boolean onEvent(String event, Object data)
    {
        // The query's own call is recognized by the identity of the event data.
        if(data == request)
        {
            onRequestDone();
        }
        else if(event.equals("evP4PDataSourceLoaded"))
        {
            onLoaded((DataLoader<SearchResults>)data);
        }
        return true;
    }

    public final void startLoad(String loadKey)
    {
        // Ignored while a request is in flight or the loader is still loading.
        if(request != null || (loader != null && loader.getState() == LoadState.LOADING)) return;
        registerQuery(this);
        final TmgsManager manager = TmgsManager.getInstance();
        manager.getExecutor().execute(new QueryLoadTask(this, loadKey));
    }

    public final void loadCached(String loadKey)
    {
        // Unlike startLoad, this does not register the query, so the tasks' registration check
        // does not apply here.
        String url = TmgsManager.getInstance().getEndpointUrl(this.queryType);
        if(url == null || request != null || (loader != null && loader.getState() == LoadState.LOADING)) return;
        this.loader = createLoader();
        RequestBuilder req = App.getInstance().getLazyManager().postAuthenticated(url).addFormParams(this.params);
        DataLoader<SearchResults> loader = new DataLoader<>(loadKey, req, App.getInstance().getCurrentDate());
        // The load runs on the manager's executor through the data loader.
        loader.load(this.loader, TmgsManager.getInstance().getExecutor());
    }

    public final void loadNextPage()
    {
        // Only an in-flight request blocks another page; registering makes this the active query
        // of its type.
        if(request != null) return;
        registerQuery(this);
        final TmgsManager manager = TmgsManager.getInstance();
        manager.getExecutor().execute(new NextPageTask(this));
    }

    public final void refresh()
    {
        if(request != null) return;
        registerQuery(this);
        TmgsManager manager = TmgsManager.getInstance();
        manager.getExecutor().execute(new RefreshTask(this));
    }

    public final SearchResults getLoader()
    {
        return loader;
    }

    public final boolean isDone()
    {
        return done;
    }

    public final int getQueryType()
    {
        return queryType;
    }

    public final String getKey()
    {
        return key;
    }

    private boolean newResults;

    public final boolean hasNewResults()
    {
        return newResults;
    }
}
