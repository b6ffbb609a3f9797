/*
 * Parses a page-keyed JSON document of media and builds typed Media objects for each page. Pages
 * are stored under 1-based string keys, while every method takes a 0-based pageIndex and adds one.
 * getMediaForPage is the main entry point: it parses a page's array through parseMedia, which
 * picks the Media subclass from media_type. It caches the resulting list by pageIndex, so later
 * calls return the same objects.
 */
package com.obnomex.p4p.media;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MediaCatalog {
    /**
     * Shared comparator that orders media by ascending area.
     */
    public static Comparator<Media> areaComparator = new AreaComparator();
    protected JSONObject json;
    protected File baseDir;
    /**
     * Parsed media lists by 0-based page index; only pages that parsed successfully and were not
     * empty are stored.
     */
    protected HashMap<Integer, List<Media>> cache = new HashMap();

    MediaCatalog() {
    }

    public static MediaCatalog parse(String json, File baseDir) {
        MediaCatalog catalog = new MediaCatalog();

        try {
            // Returns null for text that is not a JSON object, and baseDir is set only after
            // parsing succeeds.
            catalog.json = new JSONObject(json);
            catalog.baseDir = baseDir;
            return catalog;
        } catch (JSONException error) {
            return null;
        }
    }

    public final File getBaseDir() {
        return this.baseDir;
    }

    public final List<Media> parseMedia(JSONArray array, int pageIndex) {
        try {
            ArrayList list = new ArrayList(5);

            // i is the position in the page array, counted over all entries including skipped
            // ones, and becomes the media index.
            for(int i = 0; i < array.length(); ++i) {
                JSONObject elem = array.getJSONObject(i);
                String type = elem.getString("media_type");
                Object media = null;
                if(type.equals("article_html")) {
                    media = new ArticleHtmlMedia(this, elem, i, pageIndex);
                } else if(type.equals("video_embedded") || type.equals("video") || type.equals("youtube_video")) {
                    media = new VideoMedia(this, elem, i, pageIndex);
                } else if(type.equals("video_embedded_auto") || type.equals("video_auto")) {
                    list.add(new VideoMedia(this, elem, i, pageIndex, true));
                    continue;
                } else if(type.equals("html5")) {
                    media = new Html5Media(this, elem, i, pageIndex);
                } else if(!type.equals("url") && !type.equals("marketing_url")) {
                    if(type.equals("pdf_page")) {
                        media = new PdfPageMedia(this, elem, i, pageIndex);
                    } else if(type.equals("article_json")) {
                        media = new ArticleJsonMedia(this, elem, i, pageIndex);
                    } else if(type.equals("black_box")) {
                        media = new BlackBoxMedia(this, elem, i, pageIndex);
                    } else if(type.equals("photo")) {
                        media = new PhotoMedia(this, elem, i, pageIndex);
                    } else if(type.equals("gallery")) {
                        media = new GalleryMedia(this, elem, i, pageIndex);
                    } else if(type.equals("gallery_embedded")) {
                        media = new EmbeddedGalleryMedia(this, elem, i, pageIndex);
                    } else if(type.equals("brightcove")) {
                        media = new BrightcoveMedia(this, elem, i, pageIndex);
                    }
                } else {
                    media = new UrlMedia(this, elem, i, pageIndex);
                }

                // unknown media types are skipped
                if(media != null) {
                    list.add((Media)media);
                }
            }

            return list;
        } catch (Throwable error) {
            // A single entry that fails to parse, for example one missing a required key, discards
            // the whole page as null.
            return null;
        }
    }

    public final JSONArray getPageArray(int pageIndex) {
        try {
            // pageIndex 0 reads key "1", and a missing page gives an empty array instead of null.
            return this.json.getJSONArray(Integer.toString(pageIndex + 1));
        } catch (JSONException error) {
            return new JSONArray();
        }
    }

    public final int getPageCount() {
        Iterator keys = this.json.keys();
        // Returns the largest numeric key, which matches the page count when keys run from 1 to n
        // without gaps. Non-numeric keys are skipped, and a document with no numeric keys gives
        // -1.
        int max = -1;

        while(keys.hasNext()) {
            try {
                int value = Integer.parseInt((String)keys.next());
                if(value > max) {
                    max = value;
                }
            } catch (Throwable ignored) {
                ;
            }
        }

        return max;
    }

    public final List<Media> getMediaForPage(int pageIndex) {
        List list = (List)this.cache.get(Integer.valueOf(pageIndex));
        if(list != null) {
            return list;
        } else {
            try {
                JSONArray array = this.json.getJSONArray(Integer.toString(pageIndex + 1));
                // Empty and missing pages both return null and are not cached, so they are looked
                // up again on each call.
                if(array.length() == 0) {
                    return null;
                } else {
                    list = this.parseMedia(array, pageIndex);
                    if(list != null) {
                        this.cache.put(Integer.valueOf(pageIndex), list);
                    }

                    return list;
                }
            } catch (JSONException error) {
                return null;
            }
        }
    }
}
