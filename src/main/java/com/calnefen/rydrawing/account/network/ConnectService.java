/*
 * Supplies one shared HTTP client with a fixed base URL and an interceptor that adds identity
 * headers to every outgoing request. getInstance builds the instance on first use. BaseHttpClient
 * then asks getBaseUrl and getInterceptor to configure it. The interceptor calls getToken and
 * getUid afresh on each request, so new values take effect on the next call without rebuilding the
 * client.
 */
package com.calnefen.rydrawing.account.network;

import android.os.Build;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.utils.DeviceProfileUtils;
import com.calnefen.rydrawing.net.BaseHttpClient;

import java.io.IOException;

/**
 * 管理服务器链接
 */
public class ConnectService extends BaseHttpClient {
    private static final String TAG = ConnectService.class.getSimpleName();
    private static String BASE_URL = "https://downloads.example/" ;
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile ConnectService sInstance = null;

    public static ConnectService getInstance() {
        if (sInstance == null) {
            synchronized (ConnectService.class) {
                if (sInstance == null) {
                    sInstance = new ConnectService();
                }
            }
        }
        return sInstance;
    }

    @Override
    protected String getBaseUrl() {
        return BASE_URL;
    }

    @Override
    protected Interceptor getInterceptor() {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                // 增加header
                Request.Builder newBuilder = request.newBuilder();
                String token = getToken();
                String userId = getUid();
                // A null token or user id is sent as an empty header value, because OkHttp's
                // header() does not accept null.
                newBuilder.header("token", token == null ? "" : token).header("deviceType", "android")
                        .header("userId", userId == null ? "" : userId).header("devIdentity", getDevId())
                        .method(request.method(), request.body());
                request = newBuilder.build();
                return chain.proceed(request);
            }
        };
    }

    private String getDevId() {
        return "Android " + android.os.Build.VERSION.RELEASE + ";" + DeviceProfileUtils.getModel();
    }

}
