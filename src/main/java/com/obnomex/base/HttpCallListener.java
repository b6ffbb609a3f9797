/*
 * Completes an enqueued HttpCall: a response goes through the call's handler, and a handler
 * exception or a network failure becomes an error Response instead. Either way result is set, busy
 * is cleared and "P4PHttp_asyncReqDone" is posted with the call, once per request.
 */
package com.obnomex.base;

import com.obnomex.events.EventBus;

import java.io.IOException;

final class HttpCallListener implements okhttp3.Callback
{
	HttpCallListener(HttpCall httpCall) {
		this.call = httpCall;
	}

	@Override
	public final void onResponse(okhttp3.Call call, okhttp3.Response response) {
		try {
			Response result = new Response(this.call, response);
			this.call.result = this.call.handler.process(result);
		} catch (Throwable t) {
			this.call.result = new Response(this.call, t);
		}

		this.call.busy.set(false);
		EventBus.post("P4PHttp_asyncReqDone", this.call);
	}

	@Override
	public final void onFailure(okhttp3.Call call, IOException e) {
		this.call.result = new Response(this.call, e);
		this.call.busy.set(false);
		EventBus.post("P4PHttp_asyncReqDone", this.call);
	}

	final HttpCall call;
}
