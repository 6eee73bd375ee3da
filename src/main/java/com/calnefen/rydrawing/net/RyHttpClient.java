/*
 * Keeps one lazily created BaseHttpClient. The private constructor forces use of getInstance,
 * whose double-checked locking on the volatile field builds at most one instance. getBaseUrl
 * returns the development host in debug mode and BASE_URL otherwise.
 */
package com.calnefen.rydrawing.net;

import com.calnefen.rydrawing.utils.AppConfig;

public final class RyHttpClient extends BaseHttpClient {

    private static final String TAG = "RyHttpClient";

    private static final String BASE_URL = "https://api.service.example/";

    private static volatile RyHttpClient sInstance;

    private RyHttpClient() {
    }

    public static RyHttpClient getInstance() {
        if (sInstance == null) {
            synchronized (RyHttpClient.class) {
                if (sInstance == null) {
                    sInstance = new RyHttpClient();
                }
            }
        }
        return sInstance;
    }

    @Override
    public String getBaseUrl() {
        return AppConfig.isDebugMode() ? "https://dev.service.example/" : BASE_URL;
    }
}
