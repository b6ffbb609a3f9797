/*
 * Turns a media entry into parallel arrays of image files, titles and descriptions, where index i
 * of each array refers to the same item. Paths come from the source array when there is one,
 * otherwise from the single source string, and resolve against the catalog's base directory.
 * Titles and descriptions are looked up in the properties object under the item's source path.
 */
package com.obnomex.p4p.media;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryMedia extends Media {
    final MediaCatalog owner;
    protected File[] files;
    protected String[] titles;
    protected String[] descriptions;

    public GalleryMedia(MediaCatalog owner, JSONObject json, int index, int pageIndex) throws JSONException {
        super(owner, json, index, pageIndex);
        this.owner = owner;
        // With no media_source at all, all three arrays stay null, and an empty source array gives
        // arrays of length zero.
        if(this.mediaSources != null) {
            this.files = new File[this.mediaSources.length];
            this.titles = new String[this.mediaSources.length];
            this.descriptions = new String[this.mediaSources.length];

            for(int i = 0; i < this.mediaSources.length; ++i) {
                this.files[i] = new File(owner.baseDir, this.mediaSources[i]);
                if(this.properties != null) {
                    // An item without its own properties entry keeps a null title and description.
                    JSONObject itemProperties = this.properties.optJSONObject(this.mediaSources[i]);
                    if(itemProperties != null) {
                        this.titles[i] = itemProperties.optString("title", (String)null);
                        this.descriptions[i] = itemProperties.optString("description", (String)null);
                    }
                }
            }
        } else if(this.mediaSource != null) {
            this.files = new File[1];
            this.titles = new String[1];
            this.descriptions = new String[1];
            this.files[0] = new File(owner.baseDir, this.mediaSource);
            if(this.properties != null) {
                JSONObject itemProperties = this.properties.optJSONObject(this.mediaSource);
                if(itemProperties != null) {
                    this.titles[0] = itemProperties.optString("title", (String)null);
                    this.descriptions[0] = itemProperties.optString("description", (String)null);
                }
            }
        }

    }

    public final File[] getFiles() {
        return this.files;
    }

    public final String[] getTitles() {
        return this.titles;
    }

    public final String[] getDescriptions() {
        return this.descriptions;
    }
}
