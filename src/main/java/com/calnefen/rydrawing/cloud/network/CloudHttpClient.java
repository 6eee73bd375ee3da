/*
 * Configures the shared HTTP client for the cloud server through hooks overridden from
 * BaseHttpClient. It supplies a base URL chosen by AppConfig's debug flag, protobuf conversion of
 * bodies, and an interceptor that adds identity headers to each request. It is a lazily created
 * singleton.
 */
package com.calnefen.rydrawing.cloud.network;

import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.net.BaseHttpClient;
import com.calnefen.rydrawing.utils.AppConfig;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Converter;
import retrofit2.converter.protobuf.ProtoConverterFactory;

public class CloudHttpClient extends BaseHttpClient {

    private static CloudHttpClient sInstance;

    private CloudHttpClient() {
    }

    public static CloudHttpClient getInstance() {
        if (sInstance == null) {
            synchronized (CloudHttpClient.class) {
                if (sInstance == null) {
                    sInstance = new CloudHttpClient();
                }
            }
        }
        return sInstance;
    }

    @Override
    protected String getBaseUrl() {
        // Debug mode points at the test server, other builds at the production server.
        return AppConfig.isDebugMode() ? "https://test.server.example/" : "https://server.example/";
    }

    @Override
    protected Converter.Factory getConverterFactory() {
        return ProtoConverterFactory.create();
    }

    @Override
    protected Interceptor getInterceptor() {
        // Rebuilds each request with token, deviceType, userId and versionCode headers and keeps
        // its method and body. header() replaces any existing value, and a null token or uid is
        // sent as an empty string because OkHttp rejects null header values.
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                String token = getToken();
                String uid = getUid();
                Request request = original.newBuilder()
                        .header("token", token == null ? "" : token)
                        .header("deviceType", "android")
                        .header("userId", uid == null ? "" : uid)
                        .header("versionCode", AppGlobals.VERSION.getVersionCode() + "")
                        .method(original.method(), original.body())
                        .build();
                return chain.proceed(request);
            }
        };
    }
}
