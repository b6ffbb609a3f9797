package com.obnomex.base;

import android.net.Uri;

import com.a.a.a.c;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Builds HTTP requests, with a plain shared client or an authenticated client cached per base URL
 * pair.
 */
public class HttpRequestFactory {
    public static final a.an JSON_TYPE = a.an.a("application/json; charset=utf-8");
    public static final String TAG = HttpRequestFactory.class.getSimpleName();

    static final a.an OCTET_STREAM_TYPE = a.an.a("application/octet-stream");
    private static final a.an TEXT_TYPE = a.an.a("text/plain; charset=utf-8");
    private static final a.an XML_TYPE = a.an.a("text/xml; charset=utf-8");

    private HashMap<String, a.ar> clientCache = new HashMap<String, a.ar>();
    private a.ar client;

    /**
     * Timeouts in milliseconds; changes only reach clients built after them, not already cached
     * ones.
     */
    public int connectTimeout = 30000;
    public int readTimeout = 60000;
    public int writeTimeout = 60000;

    HttpRequestFactory() {
    }

    /**
     * Despite its name this creates a DELETE-mode request that keeps the full URL with its query.
     */
    private static HttpRequest createPostRequest(Uri uri, a.ar client) {

        a.ay builder = new a.ay().a(uri.toString());
        return new HttpRequest(uri, RequestMode.MODE_DELETE, builder, client);
    }

    private static HttpRequest createRequest(Uri uri, a.ar client) {

        a.ay builder = new a.ay().a(uri.toString());
        return new HttpRequest(uri, RequestMode.MODE_GET, builder, client);
    }

    // Drops the query part of the URL, keeping scheme, authority and path only.
    private static HttpRequest createStrippedRequest(Uri uri, a.ar client) {

        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(uri.getScheme());
        stringBuilder.append("://");
        stringBuilder.append(uri.getEncodedAuthority());
        stringBuilder.append(uri.getEncodedPath());

        a.ay builder = new a.ay().a(stringBuilder.toString());
        // Keeps the original uri, so its query parameters stay available for a POST body while the
        // sent URL drops them.
        return new HttpRequest(uri, RequestMode.MODE_POST, builder, client);
    }

    private a.ar buildClient() {

        // The field is never assigned here, so a fresh client is built on each call unless it is
        // set elsewhere.
        final a.ar client = this.client;
        if (client != null) {
            return client;
        }

        final a.at builder = new a.ar().r();
        builder.a(this.connectTimeout, TimeUnit.MILLISECONDS);
        builder.b(this.readTimeout, TimeUnit.MILLISECONDS);
        builder.c(this.writeTimeout, TimeUnit.MILLISECONDS);

        return builder.a();
    }

    private a.ar getCachedClient() {

        final String publisherUrl = AppConfig.instance.baseUrl;
        final String appId = AppConfig.instance.alternateUrl;
        // The cache key joins both URLs, so a config change gets its own client with new headers
        // and interceptor.
        final String cId = publisherUrl + appId;
        final a.ar cached = this.clientCache.get(cId);

        if (cached != null) {
            return cached;
        }

        final a.ar parent = this.buildClient();
        // This interceptor is built from the two config URLs, hence one client per key.
        final c interceptor = new c(new com.a.a.a.b_2(publisherUrl, appId));

        final a.at builder = parent.r();
        builder.a(this.connectTimeout, TimeUnit.MILLISECONDS);
        builder.b(this.readTimeout, TimeUnit.MILLISECONDS);
        builder.c(this.writeTimeout, TimeUnit.MILLISECONDS);

        // Every pin value and every configured tag is added under the same host key.
        final String prop = BillingStrings.values.pinnedHost;
        a.k headerBuilder = new a.k()
                .a(prop, BillingStrings.values.primaryPin)
                .a(prop, BillingStrings.values.secondaryPin)
                .a(prop, BillingStrings.values.backupPin);

        List<String> tagList = AppConfig.getTags();

        // A null or empty tag list adds nothing beyond the three fixed values.
        if (tagList != null && tagList.size() > 0) {

            final Iterator<String> it = tagList.iterator();

            while (it.hasNext()) {
                headerBuilder.a(prop, it.next());
            }
        }

        builder.a(headerBuilder.a());
        builder.a(interceptor);
        final a.ar cl = builder.a();

        // The map is not synchronized; concurrent first calls may each build a client, and the
        // last one stored wins.
        this.clientCache.put(cId, cl);
        return cl;
    }

    public final HttpRequest getAuthenticated(String url) {

        final Uri uri = Uri.parse(url);
        // The URL is rewritten by the lazy helper before the authenticated client is used.
        final Uri transformed = App.getInstance().getLazyHelper().transformUri(uri);

        return HttpRequestFactory.createRequest(transformed, this.getCachedClient());
    }

    public final HttpRequest getPlain(String url) {
        return this.getWithClient(url, this.buildClient());
    }

    public final HttpRequest getStrippedWithClient(String url, a.ar client) {
        return HttpRequestFactory.createStrippedRequest(Uri.parse(url), client);
    }

    public final HttpRequest getWithClient(String url, a.ar client) {
        return HttpRequestFactory.createRequest(Uri.parse(url), client);
    }

    public final HttpRequest postAuthenticated(String url) {

        final Uri uri = Uri.parse(url);
        final Uri transformed = App.getInstance().getLazyHelper().transformUri(uri);

        // Sent as POST without its query string; the transformed uri keeps it for building the
        // body.
        return HttpRequestFactory.createStrippedRequest(transformed, this.getCachedClient());
    }

    public final HttpRequest postParamsAuthenticated(String url) {

        final Uri uri = Uri.parse(url);
        final Uri transformed = App.getInstance().getLazyHelper().transformUri(uri);

        // Despite the name this builds a DELETE-mode request with the full URL.
        return HttpRequestFactory.createPostRequest(transformed, this.getCachedClient());
    }

    public final HttpRequest postPlain(String url) {
        return this.getStrippedWithClient(url, this.buildClient());
    }

    public final HttpRequest postWithClient(String url) {

        final a.ar client = this.buildClient();
        return HttpRequestFactory.createPostRequest(Uri.parse(url), client);
    }
}
