/*
 * Builds a plain-text summary of one article from an ArticleJsonMedia entry and carries it across
 * a Parcel. HTML in title, subtitle and teaser is reduced to text, with topline and body used as
 * fallbacks, and an image name becomes an absolute path under the catalog's base directory. The
 * Parcel constructor and writeToParcel must read and write the six fields in the same order.
 */
package com.obnomex.audio.content;

import android.os.Parcel;
import android.text.Html;

import com.obnomex.p4p.media.ArticleJsonMedia;
import com.obnomex.p4p.media.MediaCatalog;

import java.io.File;

public final class ArticleInfo {
    private String articleId;
    private String title;
    private String subtitle;
    private String teaser;
    private String ressort;
    private String imagePath;

    /**
     * A missing value and an empty value are both treated as absent, so a field stays null unless
     * some source key has text. Html.fromHtml drops tags and decodes entities, so "<b>A&amp;B</b>"
     * becomes "A&B".
     */
    public ArticleInfo(ArticleJsonMedia mediaItem, MediaCatalog catalog) {
        this.articleId = mediaItem.getArticleId();
        String str;
        if ((str = mediaItem.getValue("title")) != null && str.length() > 0) {
            this.title = Html.fromHtml(str).toString();
        }
        if ((str = mediaItem.getValue("subtitle")) != null && str.length() > 0) {
            this.subtitle = Html.fromHtml(str).toString();
        }
        // Topline is read only when subtitle produced nothing, so a non-empty subtitle always
        // wins.
        if (this.subtitle == null || this.subtitle.length() == 0) {
            if ((str = mediaItem.getValue("topline")) != null && str.length() > 0) {
                this.subtitle = Html.fromHtml(str).toString();
            }
        }
        if ((str = mediaItem.getValue("teaser")) != null && str.length() > 0) {
            this.teaser = Html.fromHtml(str).toString();
        }
        // Body is read only when teaser produced nothing.
        if (this.teaser == null || this.teaser.length() == 0) {
            if ((str = mediaItem.getValue("body")) != null && str.length() > 0) {
                this.teaser = Html.fromHtml(str).toString();
            }
        }
        // Ressort is stored raw, with no HTML conversion, and is read from the key "resort".
        this.ressort = mediaItem.getValue("resort");
        String fileName = mediaItem.getValue("image");
        if (fileName != null) {
            final File baseDir = catalog.getBaseDir();
            final File imageFile = new File(baseDir, fileName);
            // imagePath stays null when the file is not on disk, so callers get either an existing
            // local path or null.
            if (imageFile.exists()) {
                this.imagePath = imageFile.getAbsolutePath();
            }
        }
    }

    /**
     * Reads the strings in exactly the order writeToParcel writes them; changing one order without
     * the other shifts every field.
     */
    ArticleInfo(Parcel in) {
        this.articleId = in.readString();
        this.title = in.readString();
        this.subtitle = in.readString();
        this.teaser = in.readString();
        this.ressort = in.readString();
        this.imagePath = in.readString();
    }

    public final String getArticleId() {
        return articleId;
    }

    public final void writeToParcel(Parcel dest) {
        dest.writeString(this.articleId);
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
        dest.writeString(this.teaser);
        dest.writeString(this.ressort);
        dest.writeString(this.imagePath);
    }

    public final String getTitle() {
        return title;
    }

    public final String getSubtitle() {
        return subtitle;
    }

    public final String getTeaser() {
        return teaser;
    }

    public final String getRessort() {
        return ressort;
    }

    public final String getImagePath() {
        return imagePath;
    }
}
