/*
 * Implementations open themselves with the given Context and return a boolean result.
 */
package com.obnomex.p4p.media;

import android.content.Context;

/**
 * Media opened outside the reader, for example in the browser.
 */
public interface ExternalMedia {
    boolean open(Context context);
}
