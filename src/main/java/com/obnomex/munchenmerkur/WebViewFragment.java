/*
 * Hosts a WebView whose start URL comes from the fragment arguments, and opens links in a custom
 * tab or an external browser when EventBus events ask for it. newInstance stores the URL under
 * "kUrl" and onCreate reads it back. onCreateView then sets up the WebView and loads that URL
 * unless saved WebView state is restored. From onResume on, the fragment listens for three events:
 * one presses Back on the activity, one opens the URL in evData in a custom tab with the external
 * browser as fallback, and one goes straight to the external browser.
 */
package com.obnomex.munchenmerkur;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.base.App;

import de.wr.epaper.android.R;

import java.util.ArrayList;
import java.util.List;

public final class WebViewFragment extends MainActivityFragment implements EventListener {

    public static WebViewFragment newInstance(String url) {
        WebViewFragment fragment = new WebViewFragment();

        Bundle args = new Bundle();
        // The key must match the one onCreate reads.
        args.putString("kUrl", url);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Set in onCreate. Arguments without "kUrl" give an empty string, which onCreateView treats as
     * no page to load.
     */
    private String url;
    private WebView webView;

    @Override
    public void onResume() {
        super.onResume();
        // The three names share this one listener, and onEvent tells them apart by name.
        EventBus.register("evWeekliCloseDocumentViewer", this);
        EventBus.register("evWeekliOpenInternalWebBrowser", this);
        EventBus.register("evWeekliOpenExternalWebBrowser", this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_weekli_web_view, container, false);

        webView = (WebView)rootView.findViewById(R.id.in_app_web_view);
        // JavaScript, DOM storage and database storage are turned on for the pages. Pinch zoom
        // works, but the on-screen zoom buttons stay hidden.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        WeekliWidget.getInstance();
        WeekliWidget.configureWebView(webView);

        // A restored WebView keeps its own history and page, so the start URL is loaded only when
        // no WebView state was restored.
        if (savedInstanceState != null && webView.restoreState(savedInstanceState) != null) {
            // state restored
        } else if (!url.isEmpty()){
            webView.loadUrl(url);
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        // State is saved only on phones, so on tablets a recreated fragment gets no WebView state
        // and loads the start URL again.
        if (!MMApp.getInstance2().isTablet()) {
            if (webView != null) {
                webView.saveState(outState);
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            url = getArguments().getString("kUrl", "");
        }
    }

    @Override
    public boolean onEvent(String evName, Object evData) {
        // isReadyToShow gates every event. While it is false nothing happens and false is
        // returned.
        if (!isReadyToShow())
            return false;

        if (evName.equals("evWeekliCloseDocumentViewer")) {
            final Activity act = getActivity();
            if (act != null) {
                // runOnUiThread runs onBackPressed at once when already on the UI thread, and
                // posts it there from any other thread.
                act.runOnUiThread(act::onBackPressed);
            }
            return true;
        } else if (evName.equals("evWeekliOpenInternalWebBrowser")) {  //open in a custom tab
            // evData must be a String holding the link.
            final Uri url = Uri.parse((String)evData);

            PackageManager pm = App.getInstance().getPackageManager();
            Intent browserTest = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
            List<ResolveInfo> packagesInstalled = pm.queryIntentActivities(browserTest, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?PackageManager.MATCH_ALL: 0);
            List<String> browsersInstalled = new ArrayList<>();
            for (ResolveInfo info : packagesInstalled) {
                browsersInstalled.add(info.activityInfo.packageName);
            }


            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            CustomTabsIntent customTabsIntent = builder.build();
            // getPackageName picks a package from that list that supports custom tabs. With false,
            // the default browser is tried first. When nothing fits it returns null, and the
            // intent gets no package.
            String lastBrowser = CustomTabsClient.getPackageName(App.getInstance(), browsersInstalled, false);
            if (lastBrowser != null) {
                customTabsIntent.intent.setPackage(lastBrowser);
            }
            // NEW_TASK is needed because launchUrl starts the activity from the application
            // context, not from an activity. setFlags also replaces any flags the builder set.
            customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                customTabsIntent.launchUrl(App.getInstance(), url);
            } catch (ActivityNotFoundException e) {
                openInExternalBrowser(url);
            }

            return true;

        } else if (evName.equals("evWeekliOpenExternalWebBrowser")) { //open external browser
            final Uri url = Uri.parse((String)evData);
            openInExternalBrowser(url);

            return true;
        }


        // Event names other than the three registered ones are left unhandled.
        return false;
    }

    /**
     * Nothing opens while the fragment has no activity. Any exception from startActivity, such as
     * when no app can view the URL, shows a short toast through the application context.
     */
    private void openInExternalBrowser(Uri url) {
        try {
            Activity act = getActivity();
            if (act != null)
                act.startActivity(new Intent(Intent.ACTION_VIEW, url));

        } catch (Exception e) {
            Toast.makeText(App.getInstance(), "Webbrowser nicht gefunden.", Toast.LENGTH_SHORT).show();
        }
    }

}
