/*
 * Builds OkHttp clients and wraps the app's request manager in one-call helpers that each return a
 * Result. Clients take their timeouts from three mutable static fields, read at the moment a
 * client is built. getCachedClient keeps one Digest-authenticating client per directory and tag in
 * a static map, with certificate pins added when any are configured. The fetch, post and upload
 * helpers each run one request through App's lazy manager and copy either the status,
 * Last-Modified date and body, or the error, into the Result. startPolling keeps at most one
 * PollingThread per URL in activePollers, and the thread removes its own entry under the same lock
 * when it ends.
 */
package com.obnomex.util;

import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import com.obnomex.base.App;
import com.obnomex.base.AppConfig;
import com.obnomex.base.BillingStrings;
import com.obnomex.base.Response;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Network utilities
 */
public final class NetUtil {

    /**
     * Values are in milliseconds: 30 s to connect, 60 s to read and to write. They are public and
     * mutable, so a change reaches only clients built after it, not clients already held in
     * clientCache.
     */
    public static int connectTimeout = 30000;
    public static int readTimeout = 60000;
    public static int writeTimeout = 60000;

    public static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType OCTET_STREAM_TYPE = MediaType.parse("application/octet-stream");
    private static final MediaType TEXT_TYPE = MediaType.parse("text/plain; charset=utf-8");

    private static OkHttpClient cachedClient;
    /**
     * Maps the string directory + tag to the client built for that pair, so repeated calls with
     * the same pair share one client instance.
     */
    private static HashMap<String, OkHttpClient> clientCache = new HashMap<String, OkHttpClient>();
    private static CertificatePinner defaultOptions = new CertificatePinner.Builder().build();

    /**
     * Returns cachedClient when it is set; otherwise builds a client from a fresh OkHttpClient
     * with the current timeout fields and returns it.
     */
    public static OkHttpClient getDefaultClient() {
        if (cachedClient != null) {
            return cachedClient;
        }

        // The builder from newBuilder() is derived from a new client and only the three timeouts are
        // changed, read from the public static fields at call time.
        OkHttpClient client = new OkHttpClient();
        OkHttpClient.Builder builder = client.newBuilder();
        builder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
        builder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
        builder.writeTimeout(writeTimeout, TimeUnit.MILLISECONDS);

        return builder.build();
    }

    /**
     * Returns the client stored under directory + tag, or builds one on first use. directory and
     * tag are passed as the two values of the Digest credentials, so the client answers Digest
     * challenges with them.
     */
    public static OkHttpClient getCachedClient(String directory, String tag) {
        String cacheSpec = directory + tag;

        OkHttpClient c = clientCache.get(cacheSpec);
        if (c != null) {
            return c;
        }

        OkHttpClient httpClient = new OkHttpClient();
        com.burgstaller.okhttp.digest.DigestAuthenticator authenticator = new com.burgstaller.okhttp.digest.DigestAuthenticator(new com.burgstaller.okhttp.digest.Credentials(directory, tag));

        OkHttpClient.Builder builder = httpClient.newBuilder();
        builder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
        builder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
        builder.writeTimeout(writeTimeout, TimeUnit.MILLISECONDS);

        // Every pin is registered for this single host, read from BillingStrings.current at build
        // time.
        String headerTag = BillingStrings.current.host;
        CertificatePinner.Builder hb = new CertificatePinner.Builder();

        // The three pins are added in a fixed order before any extra tags from AppConfig; pins
        // that are not set are left out, and without host or pins nothing is pinned.
        boolean pinned = false;
        if (headerTag != null && headerTag.length() > 0) {
            for (String pin : new String[]{BillingStrings.current.primaryPin, BillingStrings.current.secondaryPin, BillingStrings.current.backupPin}) {
                if (pin != null && pin.length() > 0) {
                    hb.add(headerTag, pin);
                    pinned = true;
                }
            }

            // Each tag from AppConfig is added as a further pin for the same host, without the
            // empty check that the three fixed pins get.
            List<String> specialHeaders = AppConfig.getTags();
            if (specialHeaders != null && specialHeaders.size() > 0) {
                Iterator<String> it = specialHeaders.iterator();

                while (it.hasNext()) {
                    String str = it.next();
                    hb.add(headerTag, str);
                    pinned = true;
                }
            }
        }

        // A client with no pins keeps OkHttp's default pinner instead of one built empty.
        if (pinned) {
            builder.certificatePinner(hb.build());
        }
        builder.authenticator(authenticator);

        c = builder.build();
        // Stored after building, so later calls with the same key get this instance, with pins and
        // timeouts as they were at this moment; later changes to BillingStrings, AppConfig or the
        // timeout fields never reach it.
        clientCache.put(cacheSpec, c);

        return c;
    }

    /**
     * Counts the starting element plus every link reached through priorResponse() until null; a
     * lone element gives 1. of must not be null.
     */
    public static int chainLength(okhttp3.Response of) {
        int result = 1;
        okhttp3.Response nextOf = of.priorResponse();
        while (nextOf != null) {
            ++result;
            nextOf = nextOf.priorResponse();
        }

        return result;
    }

    /**
     * Every fetch helper below fills statusCode, lastModified and body only on success, and only
     * error on failure (which also marks the result invalid; an HTTP status outside 2xx is a
     * failure), so callers must check success before reading the body.
     */
    public static Result<String> fetch(OkHttpClient client, String url) {
        Result<String> result = new Result<String>();

        Response response = App.getInstance().getLazyManager()
                .getWithClient(url, client).execute();
        // isSuccess reports the manager's own outcome, while getResponse().isSuccessful() requires
        // a status from 200 to 299. A 404, for example, therefore goes to the error branch, and
        // error holds whatever getError() gives.
        if (response.isSuccess() && response.getResponse().isSuccessful()) {
            result.statusCode = response.getStatusCode();
            // The Last-Modified value is taken from the response headers through get() and stored as
            // lastModified.
            result.lastModified = response.getHeaders().getDate("Last-Modified");
            result.body = response.getBody();

            return result;
        }

        result.valid = false;
        result.error = response.getError();
        return result;
    }

    /**
     * Same handling as fetch, but the request comes from getStrippedWithClient on the caller's
     * client and carries values as form parameters.
     */
    public static Result<String> fetchWithParams(OkHttpClient client, String url, HashMap<String, String> values) {
        Result<String> result = new Result<String>();

        Response response = App.getInstance().getLazyManager()
                .getStrippedWithClient(url, client).addFormParams(values).execute();
        if (response.isSuccess() && response.getResponse().isSuccessful()) {
            result.statusCode = response.getStatusCode();
            // OkHttp's getDate parses the header as an HTTP date and gives null when the header is
            // absent or cannot be parsed.
            result.lastModified = response.getHeaders().getDate("Last-Modified");
            result.body = response.getBody();

            return result;
        }

        result.valid = false;
        result.error = response.getError();
        return result;
    }

    /**
     * Like fetchGet, with the string body asked for explicitly (the clients keep no HTTP cache).
     */
    public static Result<String> fetchUrl(String url) {

        // An authenticated GET through the manager's own client; no caller-supplied client is
        // involved.
        Response response = App.getInstance().getLazyManager()
                .getAuthenticated(url).useStringResponse().execute();

        Result<String> result = new Result<String>();
        if (response.isSuccess() && response.getResponse().isSuccessful()) {
            result.statusCode = response.getStatusCode();
            result.lastModified = response.getHeaders().getDate("Last-Modified");
            result.body = response.getBody();

            return result;
        }

        result.valid = false;
        result.error = response.getError();
        return result;
    }

    /**
     * saveToFile streams the body into target, so this Result has no body, only the status and the
     * Last-Modified date. On failure this method does not remove anything that may already be in
     * target.
     */
    public static Result<Void> downloadFile(String url, File target) {

        Result<Void> result = new Result<Void>();

        Response response = App.getInstance().getLazyManager()
                .getAuthenticated(url).saveToFile(target).execute();
        if (response.isSuccess() && response.getResponse().isSuccessful()) {
            result.statusCode = response.getStatusCode();
            result.lastModified = response.getHeaders().getDate("Last-Modified");

            return result;
        }

        result.valid = false;
        result.error = response.getError();
        return result;

    }

    /**
     * An authenticated POST with params added as form parameters, handled the same way as the
     * other helpers.
     */
    public static Result<String> postForm(String url, HashMap<String, String> params) {
        Result<String> result = new Result<String>();

        Response response = App.getInstance().getLazyManager()
                .postAuthenticated(url).addFormParams(params).execute();
        if (response.isSuccess() && response.getResponse().isSuccessful()) {
            result.statusCode = response.getStatusCode();
            result.lastModified = response.getHeaders().getDate("Last-Modified");
            result.body = response.getBody();

            return result;
        }

        result.valid = false;
        result.error = response.getError();
        return result;

    }

    /**
     * Like postForm, with target attached as an upload under the field name given by name.
     */
    public static Result<String> uploadFile(String url, HashMap<String, String> params, String name, File target) {
        Result<String> result = new Result<String>();

        Response response = App.getInstance().getLazyManager()
                .postAuthenticated(url).addFormParams(params).setUpload(name, target).execute();
        if (response.isSuccess() && response.getResponse().isSuccessful()) {
            result.statusCode = response.getStatusCode();
            result.lastModified = response.getHeaders().getDate("Last-Modified");
            result.body = response.getBody();

            return result;
        }

        result.valid = false;
        result.error = response.getError();
        return result;

    }

    /**
     * returnCacheItems is not used; the clients keep no HTTP cache, so this is a GET like fetchGet.
     */
    public static Result<String> fetchCacheAware(String url, boolean returnCacheItems) {
        Result<String> result = new Result<String>();

        Response response = App.getInstance().getLazyManager()
                .getAuthenticated(url).useStringResponse().execute();
        if (response.isSuccess() && response.getResponse().isSuccessful()) {
            result.statusCode = response.getStatusCode();
            result.lastModified = response.getHeaders().getDate("Last-Modified");
            result.body = response.getBody();

            return result;
        }

        result.valid = false;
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
            // Returns true when a new thread starts and false when a thread already polls this URL
            // and only its callback is swapped. A new thread polls with authenticated HEAD
            // requests.
            PollingThread poller = activePollers.get(url);

            if (poller == null) {
                // launch a new one
                poller = new PollingThread(url, true, callback);
                // The entry is put into the map before start(). The thread's own removal also
                // locks activePollers, so it waits until this block exits and cannot run before
                // the entry exists.
                activePollers.put(url, poller);
                poller.start();
                return true;
            } else {
                // just update the callback
                poller.setCallback(callback);
                // setCallback is synchronized on the thread, so the next computeDelay sees the new
                // policy. Passing null stops polling after the current request, because
                // computeDelay then returns -1.
                return false;
            }
        }
    }

    // ////////////////////////////////////////////////

    public static Result<String> fetchGet(String url) {
        // An authenticated GET without useStringResponse, otherwise handled the same way as
        // fetchUrl.
        Result<String> result = new Result<String>();

        Response response = App.getInstance().getLazyManager()
                .getAuthenticated(url).execute();
        if (response.isSuccess() && response.getResponse().isSuccessful()) {

            result.statusCode = response.getStatusCode();
            result.lastModified = response.getHeaders().getDate("Last-Modified");
            result.body = response.getBody();

            return result;
        }

        result.valid = false;
        result.error = response.getError();
        return result;

    }

    public static Result<String> fetchFixCharset(String url) {
        Result<String> u = fetchGet(url);

        // rewrite a mac charset declaration to utf-8
        if (u.body != null) {
            // replaceAll takes a regex, but this pattern contains no special characters, so it
            // matches literally and is case-sensitive: "charset=Macintosh" stays as it is. On
            // failure body is null, so the Result comes back unchanged.
            u.body = u.body.replaceAll("charset=macintosh", "charset=utf-8");
        }
        return u;
    }

    /**
     * An authenticated POST with no parameters or upload.
     */
    public static Result<String> fetchPost(String url) {
        Result<String> result = new Result<String>();

        Response response = App.getInstance().getLazyManager()
                .postAuthenticated(url).execute();

        if (response.isSuccess() && response.getResponse().isSuccessful()) {

            result.statusCode = response.getStatusCode();
            result.lastModified = response.getHeaders().getDate("Last-Modified");
            result.body = response.getBody();

            return result;
        }

        result.valid = false;
        result.error = response.getError();
        return result;

    }

}
