/*
 * Locates the entry page of an HTML5 package: the source name, with each dot turned into an
 * underscore, names a folder under the base directory, so "promo.zip" gives
 * "promo_zip/index.html".
 */
package com.obnomex.p4p.media;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class Html5Media extends Media {
    final MediaCatalog owner;
    protected File indexFile;

    protected Html5Media(MediaCatalog owner, JSONObject json, int index, int pageIndex) throws JSONException {
        super(owner, json, index, pageIndex);
        this.owner = owner;
        File base = new File(owner.baseDir, this.mediaSource.replace('.', '_'));
        this.indexFile = new File(base, "index.html");
    }

    public final File getIndexFile() {
        return this.indexFile;
    }
}
