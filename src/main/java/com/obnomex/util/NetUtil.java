package com.obnomex.util;

import a.an;
import a.ar;
import a.at;
import a.bc;
import a.j;
import a.k;

import com.obnomex.base.App;
import com.obnomex.base.AppConfig;
import com.obnomex.base.BillingStrings;
import com.obnomex.base.FetchResponse;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Network utilities
 */
public final class NetUtil {

    public static int connectTimeout = 30000;
    public static int readTimeout = 60000;
    public static int writeTimeout = 60000;

    public static final an JSON_TYPE = an.a("application/json; charset=utf-8");
    private static final an OCTET_STREAM_TYPE = an.a("application/octet-stream");
    private static final an TEXT_TYPE = an.a("text/plain; charset=utf-8");

    private static ar cachedClient;
    private static HashMap<String, ar> clientCache = new HashMap<String, ar>();
    private static j defaultOptions = new k().a();

    /**
     * Returns cachedClient when set, but nothing here assigns it, so each call otherwise builds
     * and returns a fresh client.
     */
    public static ar getDefaultClient() {
        if (cachedClient != null) {
            return cachedClient;
        }

        // The builder from r() is derived from a new client and only the three timeouts are
        // changed, read from the public static fields at call time.
        ar client = new ar();
        at builder = client.r();
        builder.a(connectTimeout, TimeUnit.MILLISECONDS);
        builder.b(readTimeout, TimeUnit.MILLISECONDS);
        builder.c(writeTimeout, TimeUnit.MILLISECONDS);

        return builder.a();
    }

    /**
     * Clients are keyed by directory and tag joined with no separator, so "ab"+"c" and "a"+"bc"
     * share one cached client.
     */
    public static ar getCachedClient(String directory, String tag) {
        String cacheSpec = directory + tag;

        // clientCache is a plain HashMap with no locking here, so concurrent first calls for one
        // key can build two clients and the last put wins.
        ar c = clientCache.get(cacheSpec);
        if (c != null) {
            return c;
        }

        ar httpClient = new ar();
        // The authenticator is built from the same directory and tag that form the cache key.
        com.a.a.a.c authenticator = new com.a.a.a.c(new com.a.a.a.b_2(directory, tag));

        at builder = httpClient.r();
        builder.a(connectTimeout, TimeUnit.MILLISECONDS);
        builder.b(readTimeout, TimeUnit.MILLISECONDS);
        builder.c(writeTimeout, TimeUnit.MILLISECONDS);

        // Every pin below is registered under the single value of BillingStrings.current.host,
        // read when the client is first built.
        String headerTag = BillingStrings.current.host;
        k hb = new k();

        // The three pins are added in a fixed order before any extra tags from AppConfig.
        hb.a(headerTag, BillingStrings.current.primaryPin);
        hb.a(headerTag, BillingStrings.current.secondaryPin);
        hb.a(headerTag, BillingStrings.current.backupPin);

        // A null or empty tag list adds nothing; each listed string is added under the same host
        // entry as the pins above.
        List<String> specialHeaders = AppConfig.getTags();
        if (specialHeaders != null && specialHeaders.size() > 0) {
            Iterator<String> it = specialHeaders.iterator();

            while (it.hasNext()) {
                String str = it.next();
                hb.a(headerTag, str);
            }
        }

        builder.a(hb.a());
        builder.a(authenticator);

        c = builder.a();
        // Caching happens only after the full build, so later changes to the timeouts or pins do
        // not reach a client already cached for this key.
        clientCache.put(cacheSpec, c);

        return c;
    }

    /**
     * Counts the starting element plus every link reached through i() until null; a lone element
     * gives 1. of must not be null.
     */
    public static int chainLength(bc of) {
        int result = 1;
        bc nextOf = of.i();
        while (nextOf != null) {
            ++result;
            nextOf = nextOf.i();
        }

        return result;
    }

    /**
     * Every fetch helper below fills statusCode, lastModified and body only on success, and only
     * error on failure, so callers must check success before reading the body.
     */
    public static Result<String> fetch(ar client, String url) {
        Result<String> result = new Result<String>();

        FetchResponse response = App.getInstance().getLazyManager()
                .requestWithClient(url, client).execute();
        if (response.isSuccessful()) {
            result.statusCode = response.getStatusCode();
            // The Last-Modified value is taken from the response headers through b() and stored as
            // lastModified.
            result.lastModified = response.getHeaders().b("Last-Modified");
            result.body = response.getBody();

            return result;
        }

        result.error = response.getError();
        return result;
    }

    public static Result<String> fetchWithParams(ar client, String url, HashMap<String, String> values) {
        Result<String> result = new Result<String>();

        FetchResponse response = App.getInstance().getLazyManager()
                .formRequestWithClient(url, client).params(values).execute();
        if (response.isSuccessful()) {
            result.statusCode = response.getStatusCode();
            result.lastModified = response.getHeaders().b("Last-Modified");
            result.body = response.getBody();

            return result;
        }

        result.error = response.getError();
        return result;
    }

    /**
     * Unlike fetchGet, this request bypasses the cache.
     */
    public static Result<String> fetchUrl(String url) {

        FetchResponse response = App.getInstance().getLazyManager()
                .request(url).bypassCache().execute();

        Result<String> result = new Result<String>();
        if (response.isSuccessful()) {
            result.statusCode = response.getStatusCode();
            result.lastModified = response.getHeaders().b("Last-Modified");
            result.body = response.getBody();

            return result;
        }

        result.error = response.getError();
        return result;
    }

    /**
     * On success only the status and Last-Modified are recorded; the content is written to target
     * and body stays null.
     */
    public static Result<Void> downloadFile(String url, File target) {

        Result<Void> result = new Result<Void>();

        FetchResponse response = App.getInstance().getLazyManager()
                .request(url).saveTo(target).execute();
        if (response.isSuccessful()) {
            result.statusCode = response.getStatusCode();
            result.lastModified = response.getHeaders().b("Last-Modified");

            return result;
        }

        result.error = response.getError();
        return result;

    }

    public static Result<String> postForm(String url, HashMap<String, String> params) {
        Result<String> result = new Result<String>();

        FetchResponse response = App.getInstance().getLazyManager()
                .formRequest(url).params(params).execute();
        if (response.isSuccessful()) {
            result.statusCode = response.getStatusCode();
            result.lastModified = response.getHeaders().b("Last-Modified");
            result.body = response.getBody();

            return result;
        }

        result.error = response.getError();
        return result;

    }

    public static Result<String> uploadFile(String url, HashMap<String, String> params, String name, File target) {
        Result<String> result = new Result<String>();

        FetchResponse response = App.getInstance().getLazyManager()
                .formRequest(url).params(params).attach(name, target).execute();
        if (response.isSuccessful()) {
            result.statusCode = response.getStatusCode();
            result.lastModified = response.getHeaders().b("Last-Modified");
            result.body = response.getBody();

            return result;
        }

        result.error = response.getError();
        return result;

    }

    /**
     * returnCacheItems is not used; the request is always cache-only.
     */
    public static Result<String> fetchCacheAware(String url, boolean returnCacheItems) {
        Result<String> result = new Result<String>();

        FetchResponse response = App.getInstance().getLazyManager()
                .cachedRequest(url).cacheOnly().load();
        if (response.isSuccessful()) {
            result.statusCode = response.getStatusCode();
            result.lastModified = response.getHeaders().b("Last-Modified");
            result.body = response.getBody();

            return result;
        }

        result.error = response.getError();
        return result;

    }

    // ////////////////////////////////////////////////
    // thread-safe manager for polling
    static final HashMap<String, PollingThread> activePollers = new HashMap<String, PollingThread>();

    // asynchronous polling
    public static boolean startPolling(String url, boolean acceptCached, DelayPolicy callback) {
        // ensure only one polling with the same url will regularly occur
        synchronized (activePollers) {
            // The map is keyed by url, so at most one poller per url is registered while it runs.
            PollingThread poller = activePollers.get(url);

            if (poller == null) {
                // launch a new one
                poller = new PollingThread(url, true, callback);
                // Registration happens before start(), inside the lock, so the thread's own
                // removal on exit cannot run before this put.
                activePollers.put(url, poller);
                poller.start();
                return true;
            } else {
                // just update the callback
                poller.setCallback(callback);
                // An existing poller keeps running; only its delay policy is replaced, and false
                // tells the caller no new thread was started.
                return false;
            }
        }
    }

    // ////////////////////////////////////////////////

    public static Result<String> fetchGet(String url) {
        Result<String> result = new Result<String>();

        FetchResponse response = App.getInstance().getLazyManager()
                .request(url).execute();
        if (response.isSuccessful()) {

            result.statusCode = response.getStatusCode();
            result.lastModified = response.getHeaders().b("Last-Modified");
            result.body = response.getBody();

            return result;
        }

        result.error = response.getError();
        return result;

    }

    public static Result<String> fetchFixCharset(String url) {
        Result<String> u = fetchGet(url);

        // rewrite a mac charset declaration to utf-8
        if (u.body != null) {
            // replaceAll takes a regex; this pattern has no special characters, so it matches
            // literally.
            u.body = u.body.replaceAll("charset=macintosh", "charset=utf-8");
        }
        return u;
    }

    public static Result<String> fetchPost(String url) {
        Result<String> result = new Result<String>();

        FetchResponse response = App.getInstance().getLazyManager()
                .formRequest(url).execute();

        if (response.isSuccessful()) {

            result.statusCode = response.getStatusCode();
            result.lastModified = response.getHeaders().b("Last-Modified");
            result.body = response.getBody();

            return result;
        }

        result.error = response.getError();
        return result;

    }

}
