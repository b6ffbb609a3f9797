/*
 * Page fragment that shows an article in a WebView. It takes the view created by the base
 * fragment, enables JavaScript and attaches an ArticleWebViewClient that fills the page with
 * article data once it has loaded.
 */
package com.obnomex.munchenmerkur;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnomex.base.AppConfig;
import com.obnomex.pdf.PdfPageFragment;

/**
 * Article fragment.
 */
public final class ArticleWebFragment
        extends PdfPageFragment {

    protected WebViewClient webViewClient;

    /**
     * Set by ArticleWebViewClient: false when a load starts, true once the article data script has
     * been handed to the WebView.
     */
    protected boolean pageLoaded;

    public ArticleWebFragment() {
        super();
    }

    @Override
    public final View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        // Web contents debugging is switched on only when AppConfig.isDebug is true.
        if (AppConfig.isDebug)
            WebView.setWebContentsDebuggingEnabled(true);
        this.webView = (WebView) super.onCreateView(
                inflater,
                container,
                savedInstanceState
        );

        this.webViewClient = new ArticleWebViewClient(this);
        this.webView.setWebViewClient(this.webViewClient);
        // JavaScript is required because the client drives the page through WebViewApp calls sent
        // as a javascript: URL.
        this.webView.getSettings().setJavaScriptEnabled(true);

        return this.webView;
    }

    protected final int getPosition() {
        return this.pageIdx;
    }

    @Override
    protected final void loadPage(final int position) {
        super.loadPage(position);
    }
}
