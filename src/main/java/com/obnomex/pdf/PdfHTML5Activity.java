/*
 * Full-screen web view for an HTML5 article stored as a local index file. launchReader passes the
 * file URI as EXTRA_URI and onCreate reads it. Each onStart sets up the web view and loads that
 * URI, and onStop clears the view and the memory cache.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.obnomex.p4p.media.Html5Media;
import com.obnomex.resource.Anims;
import com.obnomex.resource.Ids;
import com.obnomex.resource.Layouts;

public class PdfHTML5Activity extends PdfReaderBaseActivity {
    public static final String TAG4 = PdfHTML5Activity.class.getSimpleName();
    private String articleUri = null;

    private WebView webView;

    ProgressBar progressBar;

    String baseUri = "";

    /**
     * Returns false when no HTML5 activity class is configured or launching throws, which is
     * logged.
     */
    public static boolean launchReader(final Activity parentActivity, final Html5Media article) {
        try {
            if (null == PdfReader.getInstance().html5Activity) {
                return false;
            }

            final Uri uri = Uri.fromFile(article.getIndexFile());
            if (null == uri) {
                return false;
            }
            final Intent i = new Intent(parentActivity, PdfReader.getInstance().html5Activity);
            i.putExtra("EXTRA_URI", uri.toString());
            parentActivity.startActivity(i);
            parentActivity.overridePendingTransition(Anims.html5_open_enter, 0);
        } catch (Throwable t) {
            Log.e(TAG4, "Error launching article", t);
            return false;
        }
        return true;
    }

    public void closeActivity(final View vb) {
        this.finish();
        overridePendingTransition(0, Anims.html5_close_exit);
    }

    @Override
    public void onBackPressed() {
        this.closeActivity(null);
    }

    WebChromeClient chromeClient = new ConsoleLogClient(this);

    private WebViewClient webViewClient = new HtmlViewClient(this);

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        try {
            this.articleUri = this.getIntent().getStringExtra("EXTRA_URI");
        } catch (Throwable t) {
        }

        try {
            final Uri uri = Uri.parse(this.articleUri);
            this.baseUri = articleUri.substring(0, articleUri.lastIndexOf(uri.getLastPathSegment()));
        } catch (Throwable t) {
        }
        if (this.articleUri == null) {
            // Finishing inside onCreate skips onStart and onStop, so the unset web view is never
            // used.
            this.finish();
            return;
        }
        this.setContentView(Layouts.pdf_html5_view);
        this.webView = (WebView) this.findViewById(Ids.html5_web_view);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStart() {
        super.onStart();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.setWebViewClient(this.webViewClient);
        webView.setWebChromeClient(this.chromeClient);
        // Built-in zoom ends up enabled, overriding the earlier call; from Honeycomb on its
        // on-screen buttons are hidden, leaving pinch zoom.
        webView.getSettings().setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.getSettings().setDisplayZoomControls(false);
        }
        progressBar = (ProgressBar) findViewById(Ids.html5_progress);
        // Loading here reloads the page after each stop, since onStop cleared the view.
        webView.loadUrl(this.articleUri);
    }

    @Override
    protected void onStop() {
        super.onStop();
        webView.clearView();
        // false clears only the memory cache and keeps cached files on disk.
        webView.clearCache(false);
    }
}
