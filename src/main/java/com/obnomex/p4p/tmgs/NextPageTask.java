package com.obnomex.p4p.tmgs;

import com.obnomex.base.ApiRequest;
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
        // Skips the load if a newer query of the same type has been started since this task was
        // queued.
        if(url == null|| !TmgsQuery.isRegistered(query)) return;
        ApiRequest req = App.getInstance().getLazyManager().createRequest(url);
        query.params.put("pageNum", Integer.toString(query.pageNum));

        req.withParams(query.params).withHandler(query);
        query.request = req.createCall();
        query.request.executeSync();
        // Runs after the synchronous call, so the page count advances before the result event goes
        // out.
        query.onRequestDone();
    }
}
