/*
 * Runs a query's first load on the manager's executor. It gives the query a fresh result
 * container, posts the query's form parameters through a data loader keyed by the load key and the
 * current date, and passes that loader back to the query.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.base.RequestBuilder;
import com.obnomex.base.App;
import com.obnomex.p4p.datasource.DataLoader;

final class QueryLoadTask implements Runnable
{
    final TmgsQuery query;
    final String keyword;

    QueryLoadTask(TmgsQuery query, String keyword)
    {
        this.query = query;
        this.keyword = keyword;
    }

    @Override
    public final void run()
    {
        String url = TmgsManager.getInstance().getEndpointUrl(query.queryType);
        if(url == null || !TmgsQuery.isRegistered(query)) return;
        query.loader = query.createLoader();
        // The page number is sent as a form field; it starts at 1 and grows only after successful
        // loads.
        query.params.put("pageNum", Integer.toString(query.pageNum));
        RequestBuilder req = App.getInstance().getLazyManager().postAuthenticated(url).addFormParams(query.params);
        DataLoader<SearchResults> loader = new DataLoader<SearchResults>(keyword, req, App.getInstance().getCurrentDate());
        loader.loadNow(query.loader, false);
        query.onLoaded(loader);
    }
}
