/*
 * A gallery built exactly like GalleryMedia, kept as its own class so callers can tell embedded
 * galleries apart by type.
 */
package com.obnomex.p4p.media;

import org.json.JSONException;
import org.json.JSONObject;

public final class EmbeddedGalleryMedia extends GalleryMedia {
    final MediaCatalog owner;

    public EmbeddedGalleryMedia(MediaCatalog owner, JSONObject json, int index, int pageIndex) throws JSONException {
        super(owner, json, index, pageIndex);
        this.owner = owner;
    }
}
