package com.obnomex.base;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One request with its client and handler; the result of the last run stays readable through
 * getResult.
 */
public final class HttpCall {
    public final void executeAsync() {
        // The async path does not check or set busy; the listener only clears it.
        this.client.a(this.request).a(new HttpCallListener(this));
    }

    public final HttpResult executeSync() {

        // A call already running returns null instead of running twice.
        if (this.busy.getAndSet(true)) return null;

        this.busy.set(true);

        try {
            final a.bc response = this.client.a(this.request).a();
            final HttpResult handleResult = new HttpResult(this, response);
            this.result = this.handler.process(handleResult);
        } catch (Throwable t) {
            this.result = new HttpResult(this, t);
        }

        // Also reached when processing fails, because those errors are caught and become the
        // result.
        this.busy.set(false);

        return this.result;
    }

    public final HttpResult getResult() {
        return this.result;
    }

    protected HttpCall() {
        this.busy = new AtomicBoolean(false);
    }

    protected ResponseProcessor handler;
    protected a.ar client;
    protected a.ax request;
    protected HttpResult result;

    protected AtomicBoolean busy;

}
