/*
 * Interceptor that replaces each response's body with a DownloadProgressResponseBody. Reading the
 * body then reports progress to the one listener shared by all requests of the client.
 */
package com.calnefen.rydrawing.update.download;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class DownloadProgressInterceptor implements Interceptor {
    private DownloadProgressListener listener;

    public DownloadProgressInterceptor(DownloadProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response originalResponse = chain.proceed(chain.request());
        return originalResponse.newBuilder().body(new DownloadProgressResponseBody(originalResponse.body(), listener)).build();
    }
}
