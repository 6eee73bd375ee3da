/*
 * Retrofit declarations that read and replace the user's personal colors on one path. Results stay
 * wrapped in Response, so callers get non-2xx statuses as values, not errors.
 */
package com.calnefen.rydrawing.cloud.network;

import io.reactivex.Flowable;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ColorServerApi {

    @GET("/user/personality/color")
    Flowable<Response<ResponseBody>> getPersonalColors(@Query("updateTime") long updateTime);

    @POST("/user/personality/color")
    Flowable<Response<ResponseBody>> updatePersonalColors(@Query("colors") String colors, @Query("updateTime") long updateTime);
}
