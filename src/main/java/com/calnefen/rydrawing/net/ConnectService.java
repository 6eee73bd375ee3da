/*
 * Supplies one shared BaseHttpClient, created lazily by getInstance. getBaseUrl picks a
 * development or production host by debug mode. getInterceptor returns an OkHttp interceptor that
 * adds token, device type, user id, device identity and version-code headers to every outgoing
 * request. In debug mode, loading the class posts a long toast warning that the test server is in
 * use.
 */
package com.calnefen.rydrawing.net;

import android.os.Build;
import android.widget.Toast;

import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.base.DrawingApplication;
import com.calnefen.rydrawing.utils.AppConfig;
import com.calnefen.rydrawing.utils.DeviceProfileUtils;
import com.calnefen.rydrawing.widget.ToastUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class ConnectService extends BaseHttpClient {
    private static final String TAG = "ConnectService";

    private static volatile ConnectService sInstance;

    static {
        // Runs once, when the class is loaded; the toast is posted to the main handler so it is
        // shown on the main thread whatever thread loads the class.
        if (AppConfig.isDebugMode()) {
            DrawingApplication.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.makeToastFromText(AppGlobals.getApplication(), "请注意！现在连接的是测试服务器！！！", Toast.LENGTH_LONG)
                            .show();
                }
            });
        }
    }

    private String getDevId() {
        // Produces "Android <release>;<model>" from the OS release string and the device model.
        StringBuilder devId = new StringBuilder("Android ").append(Build.VERSION.RELEASE);
        devId.append(";");
        devId.append(DeviceProfileUtils.getModel());
        return devId.toString();
    }

    public static ConnectService getInstance() {
        // Double-checked locking: the volatile field lets the unlocked read see a fully built
        // instance, and the second check inside the lock stops two threads from each creating one.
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
        return AppConfig.isDebugMode() ? "https://dev.service.example/" : "https://download.service.example/";
    }

    @Override
    protected Interceptor getInterceptor() {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {

                Request request = chain.request();
                Request.Builder builder = request.newBuilder();

                // Token and user id are read again for every request, so a change applies to the
                // next call; null values are sent as empty headers rather than left out.
                String token = ConnectService.this.getToken();
                String uid = ConnectService.this.getUid();
                // header() replaces any existing value of the same name, and method() with the
                // original method and body leaves the rest of the request unchanged.
                builder.header("token", token == null ? "" : token)
                        .header("deviceType", "android")
                        .header("userId", uid == null ? "" : uid)
                        .header("devIdentity", getDevId())
                        .header("versionCode", AppGlobals.VERSION.getVersionCode() + "")
                        .method(request.method(), request.body());
                return chain.proceed(builder.build());
            }
        };
    }
}
