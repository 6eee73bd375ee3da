/*
 * Keeps one lazily created BaseHttpClient whose base URL switches on debug mode between a test
 * address and the regular host. The private constructor leaves getInstance as the only way to
 * obtain it.
 */
package com.calnefen.rydrawing.net;

import com.calnefen.rydrawing.utils.AppConfig;

public class DfuHttpClient extends BaseHttpClient {

    private static final String BASE_URL = "https://firmware.service.example:8080/";
    private static final String DFU_TEST_URL = "https://203.0.113.10:18080/";

    private static volatile DfuHttpClient sInstance;

    private DfuHttpClient() {
    }

    public static DfuHttpClient getInstance() {
        if (sInstance == null) {
            synchronized (RyHttpClient.class) {
                if (sInstance == null) {
                    sInstance = new DfuHttpClient();
                }
            }
        }
        return sInstance;
    }

    @Override
    public String getBaseUrl() {
        return AppConfig.isDebugMode() ? DFU_TEST_URL : BASE_URL;
    }

}
