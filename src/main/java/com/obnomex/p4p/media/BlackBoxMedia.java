/*
 * Media with no behaviour beyond the base class: it keeps only the shared position, size, source
 * and properties parsed by Media.
 */
package com.obnomex.p4p.media;

import org.json.JSONException;
import org.json.JSONObject;

public final class BlackBoxMedia extends Media {
    final MediaCatalog owner;

    protected BlackBoxMedia(MediaCatalog owner, JSONObject json, int index, int pageIndex) throws JSONException {
        super(owner, json, index, pageIndex);
        this.owner = owner;
    }
}
