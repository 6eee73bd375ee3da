/*
 * Downloads a file over Retrofit and OkHttp and writes it to a local path or Uri, reporting
 * progress through a DownloadProgressListener. The constructor builds one client with 15-second
 * timeouts and a DownloadProgressInterceptor, so every response body is counted as it is read.
 * download resolves the URL and fetches the body on an IO thread. It writes the body on a
 * computation thread, and only then delivers the spent stream to the caller's Observer on the main
 * thread.
 */
package com.calnefen.rydrawing.update.download;

import androidx.annotation.NonNull;

import android.content.Context;
import android.net.Uri;

import com.calnefen.rydrawing.net.RySslUtils;
import com.calnefen.rydrawing.net.ServerSetting;
import com.calnefen.rydrawing.utils.FileUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.UriUtils;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class DownloadHttpClient {
    private static final String TAG = "DownloadHttpClient";
    Retrofit retrofit;
    OkHttpClient httpClient;
    /**
     * Seconds, shared by the connect, write and read timeouts.
     */
    private static final int TIME_OUT = 15;

    public DownloadHttpClient(String baseUrl, DownloadProgressListener progressListener) {
        Interceptor interceptor = new DownloadProgressInterceptor(progressListener);
        try {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(TIME_OUT, TimeUnit.SECONDS)
                    .writeTimeout(TIME_OUT, TimeUnit.SECONDS)
                    .readTimeout(TIME_OUT, TimeUnit.SECONDS)
                    .addInterceptor(interceptor)
                    .hostnameVerifier(RySslUtils.getSafeHostnameVerifier())
                    .build();
        } catch (Exception e) {
            LogUtils.error(TAG, e.getMessage());
        }

        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    /**
     * The observer's onNext runs only after the whole body has been written, because writing
     * happens in doOnNext before the switch to the main thread. The InputStream it receives has
     * already been consumed. Progress callbacks fire during that write, on the computation thread,
     * and a write failure reaches onError.
     */
    public void download(final Context context, @NonNull String url, final String filePath, Observer observer) {
        retrofit.create(DownloadService.class)
                .download(ServerSetting.resolve(url))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .map(new Function<ResponseBody, InputStream>() {
                    @Override
                    public InputStream apply(@io.reactivex.annotations.NonNull ResponseBody responseBody) throws Exception {
                        return responseBody.byteStream();
                    }
                })
                .observeOn(Schedulers.computation())
                .doOnNext(new Consumer<InputStream>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull InputStream inputStream) throws Exception {
                        try {
                            // A value with a URI scheme is parsed and written as a Uri; anything
                            // else is treated as a plain file path.
                            if (UriUtils.hasUriScheme(filePath)) {
                                FileUtils.writeStreamToUri(context, inputStream, Uri.parse(filePath));
                            } else {
                                FileUtils.writeFileFromStream(inputStream, new File(filePath));
                            }
                        } catch (IOException e) {
                            LogUtils.error(TAG, "download: e = " +e.getMessage());
                            // Rethrown after logging so the stream errors and the observer gets
                            // onError instead of a false success.
                            throw e;
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }
}
