package com.calnefen.rydrawing.net;

import com.calnefen.login.api.LoginHelper;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Base of the app's HTTP clients: one Retrofit per client on the subclass's base URL, with RxJava 2
 * call adapters, Gson bodies unless the subclass names another converter, and the subclass's
 * interceptor (its headers). Every request's URL goes out through ServerSetting.resolve, so runs
 * and tests reach the in-process servers instead of the code's hosts.
 */
public abstract class BaseHttpClient {

    private Retrofit retrofit;

    protected abstract String getBaseUrl();

    /**
     * Adds the client's headers; none by default.
     */
    protected Interceptor getInterceptor() {
        return null;
    }

    protected Converter.Factory getConverterFactory() {
        return GsonConverterFactory.create();
    }

    public <T> T getService(Class<T> service) {
        return retrofit().create(service);
    }

    protected String getToken() {
        return LoginHelper.getToken();
    }

    protected String getUid() {
        return LoginHelper.getUid();
    }

    private synchronized Retrofit retrofit() {
        if (retrofit == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS);
            Interceptor interceptor = getInterceptor();
            if (interceptor != null) {
                builder.addInterceptor(interceptor);
            }
            builder.addInterceptor(chain -> {
                Request request = chain.request();
                String url = ServerSetting.resolve(request.url().toString());
                return chain.proceed(request.newBuilder().url(url).build());
            });
            retrofit = new Retrofit.Builder()
                    .baseUrl(getBaseUrl())
                    .client(builder.build())
                    .addConverterFactory(getConverterFactory())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
