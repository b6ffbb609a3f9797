/*
 * Holds one prepared OkHttp request with its client and ResponseHandler, runs it either blocking
 * or enqueued, and keeps the last Response in result. The busy flag stops a second executeSync
 * from starting while it is set; HttpCallListener fills result and clears the flag for enqueued
 * runs.
 */
package com.obnomex.base;

import java.util.concurrent.atomic.AtomicBoolean;

public final class HttpCall {
    public final void executeAsync() {
        this.client.newCall(this.request).enqueue(new HttpCallListener(this));
    }

    public final Response executeSync() {

        // Already busy: returns null and sends nothing.
        if (this.busy.getAndSet(true)) return null;

        this.busy.set(true);

        try {
            final okhttp3.Response response = this.client.newCall(this.request).execute();
            final Response handleResult = new Response(this, response);
            this.result = this.handler.process(handleResult);
        } catch (Throwable t) {
            this.result = new Response(this, t);
        }

        this.busy.set(false);

        return this.result;
    }

    public final Response getResult() {
        return this.result;
    }

    protected HttpCall() {
        this.busy = new AtomicBoolean(false);
    }

    protected ResponseHandler handler;
    protected okhttp3.OkHttpClient client;
    protected okhttp3.Request request;
    protected Response result;

    protected AtomicBoolean busy;

}
