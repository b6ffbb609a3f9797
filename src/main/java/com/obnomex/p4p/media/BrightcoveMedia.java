/*
 * Media whose getSource returns the media source captured at construction.
 */
package com.obnomex.p4p.media;

import org.json.JSONException;
import org.json.JSONObject;

public final class BrightcoveMedia extends Media {
    final MediaCatalog owner;
    /**
     * This initializer runs after the Media constructor returns, so mediaSource is already set.
     */
    private String source = this.getMediaSource();

    protected BrightcoveMedia(MediaCatalog owner, JSONObject json, int index, int pagindex) throws JSONException {
        super(owner, json, index, pagindex);
        this.owner = owner;
    }

    public final String getSource() {
        return this.source;
    }
}
