/*
 * A link area that jumps to another page; goToPage is 1-based in the JSON and stored 0-based.
 */
package com.obnomex.p4p.media;

import org.json.JSONException;
import org.json.JSONObject;

public final class PdfPageMedia extends Media implements PageLinkMedia {
    final MediaCatalog owner;
    private int targetPage = 0;

    protected PdfPageMedia(MediaCatalog owner, JSONObject json, int index, int pagindex) throws JSONException {
        super(owner, json, index, pagindex);
        this.owner = owner;
        if(json.has("goToPage")) {
            this.targetPage = json.getInt("goToPage");
        }

        // goToPage 5 becomes 4, while a missing or zero goToPage stays 0, the same as page 1.
        if(this.targetPage > 0) {
            --this.targetPage;
        }

    }

    @Override
    public final int getPage() {
        return this.targetPage;
    }
}
