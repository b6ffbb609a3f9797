/*
 * Full-screen in-app web view that callers open through start, which packs the URL, an optional
 * title and a zoom flag into intent extras. onCreate reads them back, enables JavaScript and loads
 * the URL; when there is no URL extra, it loads the HTML in EXTRA_DATA instead. onStart and onStop
 * report to GlobalAppMonitor so the browser counts as an active component. Back and closeActivity
 * stop loading and finish with the close animation. checkDeclared throws when the activity is
 * missing from the manifest.
 */
package com.obnomex.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.resource.anim;
import com.obnomex.util.ActivityChecker;

public class InappBrowserActivity extends Activity {

    /**
     * Used both as the intent target in start and as the class that checkDeclared looks up.
     */
    private static Class<?> activityClass = InappBrowserActivity.class;

    ProgressBar progressBar;
    TextView titleView;

    private WebView webView;
    String title = null;
    /**
     * Package-visible so that BrowserClientRefreshTask can reach it; onCreate installs it on the
     * web view.
     */
    BrowserWebClient webClient = new BrowserWebClient(this);
    private String url = null;


    /**
     * Installs a new ExternalLinkClient on the given web view and returns it so the caller can
     * keep a reference.
     */
    public static ExternalLinkClient setupWebViewClient(WebView webView, String url, boolean inapp) {
        final ExternalLinkClient webClient = new ExternalLinkClient(null, true);
        webView.setWebViewClient(webClient);
        return webClient;
    }

    public static void checkDeclared(Context context) {
        if (!ActivityChecker.isActivityRegistered(context, activityClass)) {
            throw new IllegalStateException("\n\nInappBrowserActivity NOT declared in Manifest, copy from P4PLib Manifest..\n\n");
        }
    }


    public static void start(Context context, String url, String title, boolean zoom) {
        final Intent intent = new Intent(context.getApplicationContext(), activityClass);
        intent.putExtra("EXTRA_URL", url);
        if (title != null) {
            intent.putExtra("EXTRA_TITLE", title);
        }
        intent.putExtra("EXTRA_ZOOM_ALLOWED", zoom);
        context.startActivity(intent);

        // overridePendingTransition exists only on Activity, so other contexts open the browser
        // without the custom animation.
        if (context instanceof Activity) {
            ((Activity)context).overridePendingTransition(anim.browser_open, 0);
        }
    }


    /**
     * The View parameter matches the signature of a layout click handler; onBackPressed passes
     * null because the view is never read.
     */
    public void closeActivity(View v) {
        webView.stopLoading();
        finish();
        overridePendingTransition(0, anim.browser_close);
    }


    @Override
    public void onBackPressed() {
        closeActivity(null);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.obnomex.resource.layout.inapp_browser);

        webView = (WebView)findViewById(com.obnomex.resource.id.browser_webview);
        webView.setWebViewClient(webClient);
        webView.getSettings().setJavaScriptEnabled(true);
        final int sdk = Build.VERSION.SDK_INT;
        // Pinch zoom defaults to on when the extra is absent. start always sets the extra.
        webView.getSettings().setBuiltInZoomControls(getIntent().getBooleanExtra("EXTRA_ZOOM_ALLOWED", true));
        // setDisplayZoomControls exists from Honeycomb on; it hides the on-screen zoom buttons
        // while pinch zoom keeps working.
        if (sdk >= Build.VERSION_CODES.HONEYCOMB) {
            webView.getSettings().setDisplayZoomControls(false);
        }

        progressBar = (ProgressBar) findViewById(com.obnomex.resource.id.browser_progress);
        titleView = (TextView)findViewById(com.obnomex.resource.id.browser_title);
        if (getIntent().hasExtra("EXTRA_TITLE") ) {
            title = getIntent().getStringExtra("EXTRA_TITLE");
        }
        // Without a title extra, title stays null, and setText(null) shows an empty title.
        titleView.setText(title);

        url = getIntent().getStringExtra("EXTRA_URL");
        if( url != null ) {
            webView.loadUrl(url);
        } else {
            final String data = getIntent().getStringExtra("EXTRA_DATA");
            webView.loadData(data, "text/html; charset=UTF-8", null);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the stop broadcast in onStop so the monitor's count stays balanced.
        GlobalAppMonitor.sendStartBroadcast(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GlobalAppMonitor.sendStopBroadcast(this);
    }
}
