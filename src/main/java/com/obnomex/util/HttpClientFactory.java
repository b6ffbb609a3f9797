package com.obnomex.util;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * HTTP clients with their own timeouts that share one connection pool and dispatcher.
 */
public final class HttpClientFactory {
    private static OkHttpClient baseClient;

    private HttpClientFactory() {
    }

    /**
     * @param connectTimeout milliseconds
     * @param readTimeout milliseconds
     */
    public static OkHttpClient createClient(final int connectTimeout, final int readTimeout) {
        return getBaseClient().newBuilder()
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .build();
    }

    private static synchronized OkHttpClient getBaseClient() {
        if (baseClient == null) baseClient = new OkHttpClient();
        return baseClient;
    }
}
