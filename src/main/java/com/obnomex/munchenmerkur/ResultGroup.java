/*
 * Titled group of article items that starts with exactly one item. getItems() returns the group's
 * own list, so changes made through it show up in the group.
 */
package com.obnomex.munchenmerkur;

import com.obnomex.p4p.media.ArticleJsonMedia;

import java.util.ArrayList;
import java.util.List;

public final class ResultGroup {
    final PdfAVActivity activity;
    protected List<ArticleJsonMedia> items;
    protected String title;

    public ResultGroup(final PdfAVActivity activity,
                       final String adTitle,
                       final ArticleJsonMedia firstAdItem) {

        super();
        this.activity = activity;
        this.items = new ArrayList<>();
        this.title = adTitle;
        this.items.add(firstAdItem);
    }

    public final String getTitle() {
        return this.title;
    }

    public final List<ArticleJsonMedia> getItems() {
        return this.items;
    }
}
