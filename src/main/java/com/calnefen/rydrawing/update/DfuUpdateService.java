/*
 * Retrofit interface for the firmware version check. One GET sends the version name as a query
 * parameter and the device details as request headers, and the server's reply comes back as an
 * RxJava Observable.
 */
package com.calnefen.rydrawing.update;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

/**
 * Used for httpClient service.
 */
public interface DfuUpdateService {

    /**
     * Retrofit sends the int headers as decimal text and resolves the relative path against its
     * client's base URL.
     */
    @GET("app/checkVersion?")
    Observable<DfuUpdateInfo> dfuCheckUpdate(@Query("versionName") String version,
                                       @Header("versionCode") int code,
                                       @Header("deviceType") int buttonId,
                                       @Header("sn") String serialNo,
                                       @Header("region") String country,
                                       @Header("language") String language);
}
