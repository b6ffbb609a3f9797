package com.obnomex.p4p.media;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ArticleHtmlMedia extends Media {
    final MediaCatalog owner;
    protected File defaultFile;
    protected File bigFile;
    protected File smallFile;
    protected String defaultUrl;
    protected String bigUrl;
    protected String smallUrl;

    protected ArticleHtmlMedia(MediaCatalog owner, JSONObject json, int index, int pageIndex) throws JSONException {
        super(owner, json, index, pageIndex);
        this.owner = owner;
        if(!this.mediaType.equalsIgnoreCase("article_html")) {
            throw new JSONException("Bad media type!");
        } else {
            JSONArray medias = new JSONArray(this.mediaSource);

            for(int i = 0; i < medias.length(); ++i) {
                String src = medias.getString(i);
                // A path containing both "big" and "small" lands in the big slot, and a later path
                // of the same kind overwrites an earlier one.
                if(src.contains("big")) {
                    this.bigFile = new File(owner.baseDir, src);
                    this.bigUrl = "file://" + this.bigFile.getAbsolutePath();
                } else if(src.contains("small")) {
                    this.smallFile = new File(owner.baseDir, src);
                    this.smallUrl = "file://" + this.smallFile.getAbsolutePath();
                } else {
                    this.defaultFile = new File(owner.baseDir, src);
                    this.defaultUrl = "file://" + this.defaultFile.getAbsolutePath();
                }
            }

        }
    }

    @Override
    public final String getMediaSource() {
        return this.defaultUrl;
    }

    public final String getSmallUrl() {
        return this.smallUrl;
    }

    public final String getDefaultUrl() {
        return this.defaultUrl;
    }

    public final String getBigUrl() {
        return this.bigUrl;
    }
}
