/*
 * Refreshes the remote config on the executor thread. It returns at once while the cached config
 * is still recent. Otherwise it sends a GET to options.configUrl with the shared client, so the
 * same timeouts and certificate pins apply. Only a 200 reply is parsed. The parsed reply is
 * stamped, stored and saved. Any failure, including a body that is not JSON, is logged and leaves
 * the previous config in place.
 */
package com.obnomex.analytics;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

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
            OkHttpClient client = config.analytics.getClient();


            Request.Builder reqbuilder = new Request.Builder();
            reqbuilder.url(config.analytics.options.configUrl);

            if (config.analytics.options.lastConfig != null) {
                reqbuilder.header("User-Agent", config.analytics.options.lastConfig);
            }

            // send request
            Response response = client.newCall (reqbuilder.build ()).execute();

            int status = response.code();

            response.headers().get("Last-Modified");

            String string = response.body().string();

            // only a 200 response replaces the cached config
            if (status == 200) {
                JSONObject result = new JSONObject (string);
                // This stamp drives isRecent and isFresh. With the default limits, a config
                // stamped now is recent for 4 hours and fresh for 24 hours.
                result.put ("cfgDownloadTimestamp", Analytics.currentTimeSeconds ());
                config.json = result;
                config.save ();
            }
        } catch (Throwable t) {
            config.analytics.logError("Config.loadFromServer.run()", t);
        }
    }
}
