/*
 * Extends the pdf ArticlePagerAdapter so that each notifyDataSetChanged makes every article
 * fragment load its page again, after which the pager rebuilds it.
 */
package com.obnomex.munchenmerkur;

/**
 * Pager adapter that reloads each article fragment whenever the pager asks for item positions.
 */
public final class AVArticlePagerAdapter
        extends com.obnomex.pdf.ArticlePagerAdapter {
    final PdfAVActivity activity;

    public AVArticlePagerAdapter(final PdfAVActivity activity,
                               final androidx.fragment.app.FragmentManager fm) {

        super(activity, fm);
        this.activity = activity;
    }

    @Override
    public final int getItemPosition(final Object object) {
        // Every item must be an ArticleWebFragment; any other fragment type fails this cast.
        final ArticleWebFragment fragment = (ArticleWebFragment) object;

        // Returning -1 (POSITION_NONE) makes the pager drop and recreate the fragment, after its
        // page has been reloaded here.
        fragment.loadPage(fragment.getPosition());
        return -1;
    }
}
