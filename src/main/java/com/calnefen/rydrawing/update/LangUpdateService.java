/*
 * Retrofit interface for language resources: one GET lists the available resources, and another
 * takes a version and a language and returns details for that one resource, each as an RxJava
 * Observable.
 */
package com.calnefen.rydrawing.update;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * description ： update service,interactive service .
 */

public interface LangUpdateService {

    @GET("market/resource/queryResources?")
    Observable<LangUpdateInfo> queryResources();


    @GET("market/resource/queryResourceInfo?")
    Observable<LangResourceInfo> queryResourceInfo(@Query("version") String version, @Query("lang") String lang);

}
