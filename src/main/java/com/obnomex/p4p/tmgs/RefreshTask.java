/*
 * Resends a query's current page synchronously on the manager's executor, as the next-page task
 * does, and then announces the updated result set a second time.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.events.EventBus;
import com.obnomex.base.RequestBuilder;
import com.obnomex.base.App;

final class RefreshTask implements Runnable
{

    final TmgsQuery query;

    RefreshTask(TmgsQuery query)
    {
        this.query = query;
    }

    @Override
    public final void run()
    {
        String url = TmgsManager.getInstance().getEndpointUrl(query.queryType);
        if(url == null || !TmgsQuery.isRegistered(query)) return;

        RequestBuilder req = App.getInstance().getLazyManager().postAuthenticated(url);
        query.params.put("pageNum", Integer.toString(query.pageNum));
        req.addFormParams(query.params).setResponseHandler(query);
        query.request = req.buildRequest();
        query.request.executeSync();
        query.onRequestDone();
        // onRequestDone has already posted this event once; this posts it again for the same
        // query.
        EventBus.post("EV_QUERY_RESULT_SET_UPDATED", query);
    }
}
