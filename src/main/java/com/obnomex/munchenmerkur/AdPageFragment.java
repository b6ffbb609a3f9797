/*
 * Shows one advert page of the reader as a web page inside a pager fragment. onCreate looks up the
 * page's URL by the "pos" argument, then onCreateView builds the web view, hides the back bar and
 * loads that URL. AdPageWebViewClient calls updateLayout on every page start and finish, which
 * shows the bar and lifts the web view above it once the view has back history; the bar's back
 * button then steps back through that history.
 */
package com.obnomex.munchenmerkur;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PageFragment;

import de.wr.epaper.android.R;

/**
 * Page fragment showing an advert page in a web view
 *
 */
public final class AdPageFragment extends PageFragment implements OnClickListener
{
    /** Used webview object **/
    protected WebView webView;

    /** Webviewclient used by the module **/
    protected WebViewClient webViewClient = new AdPageWebViewClient(this);
    /**
     * Index passed in as the "pos" argument; selects the logical page whose custom data holds the
     * URL.
     */
    protected int pageIndex;

    protected String url;

    /**
     * Both sets are captured in onCreateView; updateLayout swaps between them depending on back
     * history.
     */
    protected LayoutParams defaultLayoutParams;
    protected LayoutParams marginLayoutParams;
    protected View bottomBar;
    protected View backButton;

    /**
     * Initializes UI
     * 
     * @param inflater
     * @return View container
     */
    @SuppressLint({
        "SetJavaScriptEnabled"
    })
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.pdf_advert_page, container, false);

        // init the web view
        webView = (WebView)view.findViewById(R.id.pdfReaderAdPageWebView);
        webView.getSettings().setJavaScriptEnabled(true);

        // Set webview client
        webView.setWebViewClient(webViewClient);

        // Clear browsing history (should be empty anyway)
        webView.clearHistory();

        bottomBar = view.findViewById(R.id.bottomBar);
        if(bottomBar != null)
            bottomBar.setVisibility(View.GONE);

        backButton = view.findViewById(R.id.webViewBackBtn);
        if(backButton != null)
            backButton.setOnClickListener(this);

        // The cast needs the web view's parent in pdf_advert_page to be a FrameLayout, or it
        // throws ClassCastException.
        defaultLayoutParams = (FrameLayout.LayoutParams)webView.getLayoutParams();
        marginLayoutParams = new FrameLayout.LayoutParams((ViewGroup.LayoutParams)defaultLayoutParams);
        // The bottom margin equals the bar height, so while the bar is visible the web view ends
        // above it instead of underneath.
        marginLayoutParams.setMargins(0, 0, 0, getResources().getDimensionPixelOffset(R.dimen.htmlReaderBottomBarHeight));

        // Load the page URL.
        webView.loadUrl(url);

        return view;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so url is set by the time loadUrl is called; the
        // fragment must be created with arguments holding "pos".
        pageIndex = getArguments().getInt("pos");
        url = PdfReaderActivity.getInstance().getLogicalPage(pageIndex).getCustomData().toString();
    }

    protected final void updateLayout()
    {
        if(webView.canGoBack())
        {
            bottomBar.setVisibility(View.VISIBLE);
            webView.setLayoutParams(marginLayoutParams);
        }
        else
        {
            bottomBar.setVisibility(View.GONE);
            webView.setLayoutParams(defaultLayoutParams);
        }
    }

    @Override
    public final void onClick(View v)
    {
        if(v == backButton)
        {
            if(webView.canGoBack())
                webView.goBack();
        }
    }
}
