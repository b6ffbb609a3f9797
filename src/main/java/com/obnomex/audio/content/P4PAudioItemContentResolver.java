/*
 * Collects article information for every article-type media in a document's catalog, page by page,
 * and can be sent through a Parcel. Equality and hash code use only the cache key built from the
 * document id.
 */
package com.obnomex.audio.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.obnomex.p4p.media.ArticleJsonMedia;
import com.obnomex.p4p.media.Media;
import com.obnomex.p4p.media.MediaCatalog;

import java.util.ArrayList;
import java.util.List;

public class P4PAudioItemContentResolver implements Parcelable
{
    List<ArticleInfo> items = new ArrayList<>();

    private String cacheKey = null;

    private P4PAudioItemContentResolver(final Parcel in) {
        super();

        // Reads a count followed by that many articles, mirroring the layout writeToParcel
        // produces.
        this.items.clear();
        final int itemCount = in.readInt();
        for (int i = 0; i < itemCount; i++) {
            final ArticleInfo article = new ArticleInfo(in);
            this.items.add(article);
        }
    }

    /**
     * Delegates to the private parcel constructor; the marker byte is ignored.
     */
    P4PAudioItemContentResolver(final Parcel in, final byte marker) {
        this(in);
    }

    public P4PAudioItemContentResolver(final MediaCatalog catalog, final int documentId)
    {
        super();

        // Document 42 gets the key "pdf_42", which P4PMediaBrowserService compares
        // case-insensitively against a request's resolver id.
        this.cacheKey = "pdf_"+documentId;

        for (int i = 0; i < catalog.getPageCount(); i++) {
            final List<Media> medias = catalog.getMediaForPage(i);
            if (medias != null && medias.size() > 0) {
                for (final Media m : medias) {
                    // Only ArticleJsonMedia entries are kept, in page order and then in list order
                    // within a page.
                    if (m instanceof ArticleJsonMedia) {
                        ArticleJsonMedia article = (ArticleJsonMedia ) m;

                        ArticleInfo articleInfo = new ArticleInfo(article, catalog);
                        this.items.add(articleInfo);
                    }
                }
            }
        }
    }

    public final List<ArticleInfo> getItems() {
        // Returns the live list, not a copy.
        return this.items;
    }

    public final String getCacheKey() {
        return this.cacheKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        P4PAudioItemContentResolver that = (P4PAudioItemContentResolver) o;

        return cacheKey.equals(that.cacheKey);
    }

    @Override
    public int hashCode() {
        return this.cacheKey.hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Only the article list is written; cacheKey does not travel through the parcel.
        dest.writeInt(this.items.size());
        for (ArticleInfo i : this.items) {
            i.writeToParcel(dest);
        }
    }

    public static final Parcelable.Creator<P4PAudioItemContentResolver> CREATOR = new ResolverCreator();
}
