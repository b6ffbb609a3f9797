/*
 * Builds RequestBuilders for GET, HEAD and query-stripped requests over OkHttp clients. Plain
 * variants use a client built from the timeout fields; authenticated variants first add the app's
 * default parameters to the URL and use a client with digest authentication and optional
 * certificate pinning, cached per configuration key. Timeouts are read when a client is built, so
 * changing the public fields later only affects clients built afterwards.
 */
package com.obnomex.base;

import android.net.Uri;

import com.burgstaller.okhttp.digest.DigestAuthenticator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HttpRequestFactory {
    public static final okhttp3.MediaType JSON_TYPE = okhttp3.MediaType.parse("application/json; charset=utf-8");
    public static final String TAG = HttpRequestFactory.class.getSimpleName();

    static final okhttp3.MediaType OCTET_STREAM_TYPE = okhttp3.MediaType.parse("application/octet-stream");
    private static final okhttp3.MediaType TEXT_TYPE = okhttp3.MediaType.parse("text/plain; charset=utf-8");
    private static final okhttp3.MediaType XML_TYPE = okhttp3.MediaType.parse("text/xml; charset=utf-8");

    /**
     * Authenticated clients keyed by baseUrl followed by alternateUrl; entries are never removed
     * here, so a cached client keeps the timeouts and pins it was built with.
     */
    private HashMap<String, okhttp3.OkHttpClient> clientCache = new HashMap<String, okhttp3.OkHttpClient>();
    /**
     * Base client; when set, buildClient returns it unchanged.
     */
    private okhttp3.OkHttpClient client;

    /**
     * Timeouts in milliseconds: 30 s to connect, 60 s each for reads and writes.
     */
    public int connectTimeout = 30000;
    public int readTimeout = 60000;
    public int writeTimeout = 60000;

    HttpRequestFactory() {
    }

    /**
     * Creates a HEAD request that keeps the full URL with its query.
     */
    private static RequestBuilder createHeadRequest(Uri uri, okhttp3.OkHttpClient client) {

        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(uri.toString());
        return new RequestBuilder(uri, RequestMode.MODE_HEAD, builder, client);
    }

    /**
     * GET request for the URI exactly as given, query included.
     */
    private static RequestBuilder createRequest(Uri uri, okhttp3.OkHttpClient client) {

        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(uri.toString());
        return new RequestBuilder(uri, RequestMode.MODE_GET, builder, client);
    }

    // Drops the query part of the URL, keeping scheme, authority and path only.
    private static RequestBuilder createStrippedRequest(Uri uri, okhttp3.OkHttpClient client) {

        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(uri.getScheme());
        stringBuilder.append("://");
        stringBuilder.append(uri.getEncodedAuthority());
        stringBuilder.append(uri.getEncodedPath());

        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(stringBuilder.toString());
        return new RequestBuilder(uri, RequestMode.MODE_POST, builder, client);
    }

    /**
     * Returns the client field when set; otherwise builds a fresh client from the timeout fields
     * on every call without storing it, so each plain request gets its own client.
     */
    private okhttp3.OkHttpClient buildClient() {

        final okhttp3.OkHttpClient client = this.client;
        if (client != null) {
            return client;
        }

        final okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient().newBuilder();
        builder.connectTimeout(this.connectTimeout, TimeUnit.MILLISECONDS);
        builder.readTimeout(this.readTimeout, TimeUnit.MILLISECONDS);
        builder.writeTimeout(this.writeTimeout, TimeUnit.MILLISECONDS);

        return builder.build();
    }

    private okhttp3.OkHttpClient getCachedClient() {

        // The two config URLs serve both as the cache key, concatenated ("x" and "y" give "xy"),
        // and as the digest user name and password.
        final String publisherUrl = AppConfig.instance.baseUrl;
        final String appId = AppConfig.instance.alternateUrl;
        final String cId = publisherUrl + appId;
        final okhttp3.OkHttpClient cached = this.clientCache.get(cId);

        if (cached != null) {
            return cached;
        }

        final okhttp3.OkHttpClient parent = this.buildClient();
        final DigestAuthenticator interceptor = new DigestAuthenticator(new com.burgstaller.okhttp.digest.Credentials(publisherUrl, appId));

        // The new builder starts from the base client, so a set client field passes its settings
        // on; the timeouts are then applied again.
        final okhttp3.OkHttpClient.Builder builder = parent.newBuilder();
        builder.connectTimeout(this.connectTimeout, TimeUnit.MILLISECONDS);
        builder.readTimeout(this.readTimeout, TimeUnit.MILLISECONDS);
        builder.writeTimeout(this.writeTimeout, TimeUnit.MILLISECONDS);

        // Every pin value and every configured tag is added under the same host key; pins that
        // are not set are left out, and without host or pins nothing is pinned.
        final String prop = BillingStrings.values.pinnedHost;
        okhttp3.CertificatePinner.Builder headerBuilder = new okhttp3.CertificatePinner.Builder();
        boolean pinned = false;
        if (prop != null && prop.length() > 0) {
            for (String pin : new String[]{BillingStrings.values.primaryPin, BillingStrings.values.secondaryPin, BillingStrings.values.backupPin}) {
                if (pin != null && pin.length() > 0) {
                    headerBuilder.add(prop, pin);
                    pinned = true;
                }
            }

            List<String> tagList = AppConfig.getTags();

            if (tagList != null && tagList.size() > 0) {

                final Iterator<String> it = tagList.iterator();

                while (it.hasNext()) {
                    headerBuilder.add(prop, it.next());
                    pinned = true;
                }
            }
        }

        // The pinner is installed only when at least one pin or tag was added; the digest
        // authenticator is set in every case.
        if (pinned) {
            builder.certificatePinner(headerBuilder.build());
        }
        builder.authenticator(interceptor);
        final okhttp3.OkHttpClient cl = builder.build();

        this.clientCache.put(cId, cl);
        return cl;
    }

    /**
     * GET with default parameters appended to the URL, sent through the cached authenticated
     * client.
     */
    public final RequestBuilder getAuthenticated(String url) {

        final Uri uri = Uri.parse(url);
        final Uri transformed = App.getInstance().getLazyHelper().appendDefaultParams(uri);

        return HttpRequestFactory.createRequest(transformed, this.getCachedClient());
    }

    /**
     * GET for the URL as given, with no default parameters and no authentication.
     */
    public final RequestBuilder getPlain(String url) {
        return this.getWithClient(url, this.buildClient());
    }

    public final RequestBuilder getStrippedWithClient(String url, okhttp3.OkHttpClient client) {
        return HttpRequestFactory.createStrippedRequest(Uri.parse(url), client);
    }

    public final RequestBuilder getWithClient(String url, okhttp3.OkHttpClient client) {
        return HttpRequestFactory.createRequest(Uri.parse(url), client);
    }

    /**
     * Default parameters are appended and then stripped from the request URL along with any
     * existing query, leaving them only in the uri handed to RequestBuilder.
     */
    public final RequestBuilder postAuthenticated(String url) {

        final Uri uri = Uri.parse(url);
        final Uri transformed = App.getInstance().getLazyHelper().appendDefaultParams(uri);

        return HttpRequestFactory.createStrippedRequest(transformed, this.getCachedClient());
    }

    /**
     * HEAD keeps the appended default parameters in its URL, unlike postAuthenticated.
     */
    public final RequestBuilder headAuthenticated(String url) {

        final Uri uri = Uri.parse(url);
        final Uri transformed = App.getInstance().getLazyHelper().appendDefaultParams(uri);

        return HttpRequestFactory.createHeadRequest(transformed, this.getCachedClient());
    }

    /**
     * Stripped request through a freshly built plain client.
     */
    public final RequestBuilder postPlain(String url) {
        return this.getStrippedWithClient(url, this.buildClient());
    }

    /**
     * Uses a plain client from buildClient; the URL keeps its query.
     */
    public final RequestBuilder headWithClient(String url) {

        final okhttp3.OkHttpClient client = this.buildClient();
        return HttpRequestFactory.createHeadRequest(Uri.parse(url), client);
    }
}
