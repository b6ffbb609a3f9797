/*
 * Base type for every media entry on a page, holding the common JSON fields: type, position and
 * size in page coordinates, source and properties. Subclasses call this constructor first and then
 * read the parsed fields. computeScaledRect maps the stored box into pageRect, which getPageRect
 * returns afterwards.
 */
package com.obnomex.p4p.media;

import android.graphics.Rect;
import android.graphics.RectF;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Media {
    final MediaCatalog owner;
    protected JSONObject json;
    protected String mediaType;
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    protected RectF pageRect;
    protected RectF offsetRect;
    protected String mediaSource;
    protected String[] mediaSources;
    protected JSONObject properties;
    protected int pageNumber;
    protected int pageIndex;
    protected int index = 0;

    /**
     * media_type, width, height, x, y and page are required. If any is missing this throws
     * JSONException, which makes MediaCatalog.parseMedia drop the whole page.
     */
    public Media(MediaCatalog owner, JSONObject json, int index, int pagindex) throws JSONException {
        this.pageRect = new RectF();
        this.offsetRect = new RectF();
        this.owner = owner;
        this.json = json;
        this.mediaType = json.getString("media_type");
        this.width = json.getInt("width");
        this.height = json.getInt("height");
        this.x = json.getInt("x");
        this.y = json.getInt("y");
        this.pageNumber = json.getInt("page");
        this.index = index;
        this.pageIndex = pagindex;
        if(json.has("media_source")) {
            // When media_source is a plain string, getJSONArray throws before mediaSources is
            // assigned, so it stays null. mediaSource is read as a string either way, and
            // ArticleHtmlMedia parses that text again as an array.
            try {
                JSONArray sources = json.getJSONArray("media_source");
                this.mediaSources = new String[sources.length()];

                for(int i = 0; i < sources.length(); ++i) {
                    this.mediaSources[i] = sources.getString(i);
                }
            } catch (Throwable ignored) {
                ;
            }
            this.mediaSource = json.getString("media_source");
        }

        if(json.has("properties")) {
            this.properties = json.getJSONObject("properties");
        }

    }

    public final RectF computeScaledRect(float scale, float viewport) {
        // The factor is the larger of viewport / 1024 and scale / 768. With viewport 2048 and
        // scale 768 it is 2, so x 100 maps to 200.
        float factor = 1.0F / Math.min(1024.0F / viewport, 768.0F / scale);
        this.pageRect.set((float)this.x * factor, (float)this.y * factor, (float)this.x * factor + (float)this.width * factor, (float)this.y * factor + (float)this.height * factor);
        return this.pageRect;
    }

    public final RectF mapToRect(RectF rect, Rect view) {
        // Moves a copy of rect into offsetRect, shifted by the view's top-left corner.
        this.offsetRect.set(rect);
        this.offsetRect.offset((float)(-view.left), (float)(-view.top));
        return this.pageRect;
    }

    public String getMediaSource() {
        return this.mediaSource;
    }

    public final String getMediaType() {
        return this.mediaType;
    }

    public final RectF getPageRect() {
        return this.pageRect;
    }

    public final int getPageNumber() {
        return this.pageNumber;
    }

    public final int getIndex() {
        return this.index;
    }

    public final int getPageIndex() {
        return this.pageIndex;
    }

    public final JSONObject getJson() {
        return this.json;
    }
}
