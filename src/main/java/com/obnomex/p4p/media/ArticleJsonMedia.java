/*
 * Holds an article described by JSON fields rather than files, and serves as a ContentSource for
 * HtmlPageLoader. The constructor copies the article fields, each null when absent except
 * department, which defaults to an empty string. getValue answers template placeholders from the
 * nested content object. getKey returns the object itself, so rendered pages are cached per
 * instance.
 */
package com.obnomex.p4p.media;

import org.json.JSONException;
import org.json.JSONObject;

public final class ArticleJsonMedia extends Media implements ContentSource {
    final MediaCatalog owner;
    private int articleId;
    private int documentId;
    private String articleIdText;
    private String headline;
    private String subheadline;
    private String teaser;
    private String shortTitle;
    private String byline;
    private String kicker;
    private String lead;
    private String section;
    private String book;
    private String text;
    private String department;
    private int rmId;
    private JSONObject content;

    protected ArticleJsonMedia(MediaCatalog owner, JSONObject json, int index, int pageIndex) throws JSONException {
        super(owner, json, index, pageIndex);
        this.owner = owner;
        if(!this.mediaType.equalsIgnoreCase("article_json")) {
            throw new JSONException("Bad media type!");
        } else {
            // A missing or non-numeric articleId reads as -1 here, while articleIdText keeps the
            // text that optString yields, which getArticleId prefers when it is not empty.
            this.articleId = json.optInt("articleId", -1);
            this.articleIdText = json.optString("articleId");
            this.documentId = json.optInt("documentId", -1);
            this.headline = json.optString("hauptzeile", (String)null);
            this.subheadline = json.optString("unterzeile", (String)null);
            this.teaser = json.optString("teaser", (String)null);
            this.shortTitle = json.optString("kurztitel", (String)null);
            this.byline = json.optString("autorzeile", (String)null);
            this.kicker = json.optString("dachzeile", (String)null);
            this.lead = json.optString("vorspann", (String)null);
            this.section = json.optString("rubrik", (String)null);
            this.book = json.optString("buch", (String)null);
            this.text = json.optString("text", (String)null);
            this.content = json.optJSONObject("content");
            this.department = json.optString("resort", "");
            this.rmId = json.optInt("rmId", -1);
            // The built id puts index in the high 16 bits and the low 16 bits of pageIndex below
            // them, so index 3 on pageIndex 5 gives 3 * 65536 + 5 = 196613.
            if(this.articleId == -1) {
                // no id given: build one from the media index and the page index
                this.articleId = index << 16 | '\uffff' & pageIndex;
            }

        }
    }

    @Override
    public final String getValue(String key) {
        if(this.content == null) {
            return null;
        } else {
            String value = null;
            // The key is trimmed, so a placeholder written as {{ headline }} looks up headline. A
            // key absent from content yields null, which RenderedPage then fills from its fallback
            // values or removes.
            if(key != null) {
                value = key.trim();
            }

            value = this.content.optString(value, (String)null);

            return value;
        }
    }

    public final String getHeadline() {
        return this.headline;
    }

    public final String getShortTitle() {
        return this.shortTitle;
    }

    public final String getSection() {
        return this.section;
    }

    /**
     * Returns the text form when the JSON held a non-empty articleId, otherwise the number, which
     * is the built id when none was given.
     */
    public final String getArticleId() {
        return this.articleIdText != null && !this.articleIdText.isEmpty()?this.articleIdText:Integer.toString(this.articleId);
    }

    public final int getDocumentId() {
        return this.documentId;
    }

    public final String getBook() {
        return this.book;
    }

    @Override
    public final Object getKey() {
        // The object's identity is the cache key, so two instances for the same article are
        // rendered separately.
        return this;
    }

    public final JSONObject getContent() {
        return this.content;
    }

    public final String getDepartment() {
        return this.department;
    }
}
