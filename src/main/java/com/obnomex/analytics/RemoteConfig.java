/*
 * Holds the server-provided JSON config. The constructor loads the cached copy from cacheFile,
 * stored as a single modified-UTF string, and then queues a fetch. isRecent and isFresh compare
 * the time since cfgDownloadTimestamp against CONFIG_REFRESH_SECONDS and CONFIG_MAX_AGE_SECONDS
 * respectively. The first limit decides whether to refetch, and the second decides whether sending
 * may proceed. The getters read fields from json with built-in defaults.
 */
package com.obnomex.analytics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

final class RemoteConfig {
    protected Analytics analytics;
    protected JSONObject json;

    RemoteConfig(Analytics analytics) {
        this.analytics = analytics;

        // Load cached config from disk
        InputStream in = null;

        try {
            in = analytics.openDecryptedInput(analytics.options.cacheFile);
            DataInputStream d = new DataInputStream(in);
            String str = d.readUTF();

            // If loading fails, json stays null. isRecent and isFresh then return false, and the
            // queued fetch downloads regardless.
            this.json = new JSONObject(str);

            d.close();
        } catch (Throwable e) {
            analytics.logError("Config.load()", e);
        } finally {
            try {
                in.close();
            } catch (Throwable t1) {

            }
        }

        // Refresh, but only if it's been a while since we downloaded the json
        fetchIfStale();
    }

    final void fetchIfStale() {
        // While tracking is off, no fetch is queued and the cached config is never refreshed.
        if (TrackingManager.getInstance().isTrackingOff()) return;

        ConfigFetchTask task = new ConfigFetchTask(this);
        analytics.executor.execute(task);
    }

    final void save() {
        // Write cached config to disk
        OutputStream out = null;

        try {
            out = analytics.openEncryptedOutput(analytics.options.cacheFile);
            DataOutputStream d = new DataOutputStream(out);

            // writeUTF accepts at most 65535 encoded bytes; a larger config throws, and the error
            // is logged below.
            d.writeUTF(json.toString());
            d.flush();
            d.close();
        } catch (Throwable e) {
            analytics.logError("Config.save()", e);
        } finally {
            try {
                out.close();
            } catch (Throwable t1) {
            }
        }

    }

    public final boolean isRecent() {
        return (json != null &&
                Analytics.currentTimeSeconds() - json.optLong("cfgDownloadTimestamp", 0) < Analytics.CONFIG_REFRESH_SECONDS);
    }

    public final boolean isFresh() {
        return (json != null &&
                Analytics.currentTimeSeconds() - json.optLong("cfgDownloadTimestamp", 0) < Analytics.CONFIG_MAX_AGE_SECONDS);
    }

    public final long getMinRequestIntervalSeconds() {
        // The defaults are 10 seconds between requests and 10 events per request.
        return json.optLong("minRequestIntervalSeconds", 10);
    }

    public final int getMaxEventsPerRequest() {
        return json.optInt("maxEventsPerRequest", 10);
    }

    public final String getUrl() {
        return json.optString("url");
    }

    public final boolean isUrlUsable() {
        String url = getUrl();
        // optString gives an empty string for a missing url, and the length check rejects it.
        return (isFresh() && url != null && url.length() > 0);
    }
}
