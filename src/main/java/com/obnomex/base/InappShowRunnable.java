/*
 * When run, creates a new InappMessageRenderTask and starts it through executeParallel with the
 * one message given at construction, so each run starts its own task.
 */
package com.obnomex.base;

import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageRenderTask;

/**
 * Renders a single in-app message as HTML in the background when run.
 */
final class InappShowRunnable implements
        Runnable {
    final App parent;
    final InappMessage message;

    InappShowRunnable(final App parent, final InappMessage message) {
        this.parent = parent;
        this.message = message;
    }

    @Override
    public final void run() {
        final InappMessageRenderTask render = new InappMessageRenderTask();
        render.executeParallel((Object[]) new InappMessage[] { this.message });
    }
}
