/*
 * Media that shows one photo, whose file is the media source resolved against the catalog's base
 * directory.
 */
package com.obnomex.p4p.media;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class PhotoMedia extends Media {
    final MediaCatalog owner;
    protected File photoFile;

    protected PhotoMedia(MediaCatalog owner, JSONObject json, int index, int pagindex) throws JSONException {
        super(owner, json, index, pagindex);
        this.owner = owner;
        // The File is built once here, so getPhotoFile returns the same object on every call.
        this.photoFile = new File(owner.baseDir, this.mediaSource);
    }

    public final File getPhotoFile() {
        return this.photoFile;
    }
}
