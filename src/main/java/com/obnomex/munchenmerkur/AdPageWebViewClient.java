/*
 * Web view client for AdPageFragment that keeps the fragment's bar layout in step with navigation
 * and hands link loads to the reader activity.
 */
package com.obnomex.munchenmerkur;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class AdPageWebViewClient extends WebViewClient
{
    final AdPageFragment fragment;

    AdPageWebViewClient(AdPageFragment adPageFragment)
    {
        fragment = adPageFragment;

    }

    @Override
    public final void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);
        fragment.updateLayout();
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        super.onPageStarted(view, url, favicon);
        fragment.updateLayout();
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        // Returning true stops the web view from loading the URL because PdfActivity opened it;
        // false lets the web view load it itself.
        if(((PdfActivity)PdfActivity.getInstance()).openExternalUrl(url))
            return true;

        return false;
    }
}
