/*
 * Plays the part of the SSO login page in a WebView that renders nothing. submit tells the app's
 * WebViewClient that the page has finished and reads the setParams call the client then loads as a
 * javascript: URL. It fetches the page from the backend to find its form's action and posts the
 * credentials together with the udid and the application id taken from that call. A redirect
 * answer goes to follow, which lets the client intercept it like a link and otherwise loads it
 * into the WebView. The app must already have installed its client on the WebView.
 */
package com.obnomex.munchenmerkur;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the SSO login page does in the app's WebView, which runs no pages under Robolectric: when
 * a page has loaded the WebView tells the client the app installed (which injects its
 * setParams call), the page's form posts the reader's e-mail and password with those parameters,
 * and the WebView follows the answer: a redirect goes to the client first, as a link does.
 */
final class SsoPage {

    /**
     * Captures the first three quoted arguments of setParams; submit uses the first as udid and
     * the third as application id. Each is URL-decoded and then encoded again for the form, so
     * 'a%20b' is posted as a+b.
     */
    private static final Pattern SET_PARAMS = Pattern.compile("javascript:setParams\\('([^']*)','([^']*)','([^']*)'");
    /**
     * Takes the action of the first form tag; it must be an absolute URL, because new URL is built
     * from it alone.
     */
    private static final Pattern FORM_ACTION = Pattern.compile("<form[^>]*action=\"([^\"]+)\"");

    private SsoPage() {
    }

    /**
     * The login page (page) in the WebView has finished loading: the client hears it, then the
     * reader submits the form. Returns the address the server sent the WebView on to, or null
     * when it answered with the page again.
     */
    static String submit(WebView view, String page, String email, String password) throws IOException {
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Must come first: the client injects setParams here, and the matcher below reads the
        // WebView's last loaded URL.
        client.onPageFinished(view, page);
        Matcher params = SET_PARAMS.matcher(shadowOf(view).getLastLoadedUrl());
        if (!params.find()) {
            throw new AssertionError("the app injected no setParams: " + shadowOf(view).getLastLoadedUrl());
        }
        Matcher action = FORM_ACTION.matcher(get(page));
        if (!action.find()) {
            throw new AssertionError("no form on " + page);
        }
        HttpURLConnection post = (HttpURLConnection) new URL(action.group(1)).openConnection();
        // Redirects are not followed, so the Location stays readable and can go through the app's
        // client, as the WebView would send it.
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        String form = "email=" + enc(email) + "&password=" + enc(password)
                + "&udid=" + enc(URLDecoder.decode(params.group(1), StandardCharsets.UTF_8))
                + "&application_id=" + enc(URLDecoder.decode(params.group(3), StandardCharsets.UTF_8));
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        int status = post.getResponseCode();
        String location = post.getHeaderField("Location");
        // Only the status and the header are needed; closing the body frees the connection. For a
        // 4xx or 5xx answer getInputStream throws IOException, which fails the test.
        post.getInputStream().close();
        // Any 3xx with a Location counts, for example 302 / 100 = 3; a 200 carrying the page again
        // returns null.
        if (status / 100 == 3 && location != null) {
            follow(view, location);
            return location;
        }
        return null;
    }

    /** The WebView goes to url: it asks the client the app installed, and loads the URL unless the client takes it. */
    static void follow(WebView view, String url) {
        // Describes a GET redirect in the main frame without a user gesture, the kind of request a
        // server redirect passes to shouldOverrideUrlLoading.
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return true; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // When the client returns true it has taken the URL itself, and the WebView loads nothing.
        if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request)) {
            view.loadUrl(url);
        }
    }

    private static String get(String url) throws IOException {
        // Reads the whole page as UTF-8; it is only searched for the form.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String enc(String s) {
        // Encodes form fields as UTF-8, with spaces as '+'.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
