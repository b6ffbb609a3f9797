package com.obnomex.analytics;

import a.ar;
import a.ay;
import a.bc;

import org.json.JSONObject;

/**
 * Downloads the remote config on the executor and replaces the cache only on HTTP 200.
 */
final class ConfigFetchTask implements Runnable {
    final RemoteConfig config;

    ConfigFetchTask(RemoteConfig config) {
        this.config = config;
    }

    @Override
    public final void run() {
        try {
            // first, check if we're fresh..
            if (config.isRecent()) return;
            // The HTTP client is created once and shared with event sending.
            ar client = config.analytics.getClient();


            ay reqbuilder = new ay();
            reqbuilder.a(config.analytics.options.configUrl);

            // The stored lastConfig value, when present, is sent as the User-Agent header.
            if (config.analytics.options.lastConfig != null) {
                reqbuilder.a("User-Agent", config.analytics.options.lastConfig);
            }

            // send request
            bc response = client.a (reqbuilder.a ()).a();

            int status = response.b();

            // The header value is read but not used.
            response.f().b("Last-Modified");

            String string = response.g().e();

            // only a 200 response replaces the cached config
            if (status == 200) {
                JSONObject result = new JSONObject (string);
                // The timestamp is set locally, so freshness is measured from this download and
                // not from any server time.
                result.put ("cfgDownloadTimestamp", Analytics2.currentTimeSeconds ());
                // Replaced before save(), so the in-memory config updates even if writing the file
                // fails.
                config.json = result;
                config.save ();
            }
        } catch (Throwable t) {
            config.analytics.logError("Config.loadFromServer.run()", t);
        }
    }
}
