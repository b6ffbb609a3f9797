/*
 * Sends a query's next page synchronously on the manager's executor, with the query as response
 * handler, and then lets the query record the outcome.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.base.RequestBuilder;
import com.obnomex.base.App;

final class NextPageTask implements Runnable
{
    final TmgsQuery query;

    NextPageTask(TmgsQuery query)
    {
        this.query = query;
    }

    @Override
    public final void run()
    {
        String url = TmgsManager.getInstance().getEndpointUrl(query.queryType);
        // Stops when the type has no endpoint or when a newer query of this type has been
        // registered.
        if(url == null|| !TmgsQuery.isRegistered(query)) return;
        RequestBuilder req = App.getInstance().getLazyManager().postAuthenticated(url);
        query.params.put("pageNum", Integer.toString(query.pageNum));

        req.addFormParams(query.params).setResponseHandler(query);
        query.request = req.buildRequest();
        query.request.executeSync();
        query.onRequestDone();
    }
}
