/*
 * Declares the Retrofit endpoints. Six calls take their URL per request: JSON POST, GET, streamed
 * GET, JSON PUT, JSON DELETE with a body, and a multipart upload. Two fixed-path calls read and
 * write the personal color setting along with an update time. The reactive calls return
 * Response<ResponseBody>, so callers see the status code and raw body and parse it themselves. The
 * streamed GET and the upload return a Call that the caller must execute or enqueue.
 */
package com.calnefen.rydrawing.account.service;

import io.reactivex.Flowable;
import io.reactivex.Observable;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface ApiService {

    @Headers("Content-Type: application/json")
    @POST
    Observable<Response<ResponseBody>> sendPostRequest(@Url String url, @Body RequestBody requestBody);

    @GET
    Observable<Response<ResponseBody>> sendGetRequest(@Url String url);


    @GET
    @Streaming
    Call<ResponseBody> sendGetStreamRequest(@Url String url);

    @PUT
    @Headers("Content-Type: application/json")
    Observable<Response<ResponseBody>> sendPutRequest(@Url String url, @Body RequestBody requestBody);

    @HTTP(method = "DELETE", hasBody = true)
    @Headers("Content-Type: application/json")
    Observable<Response<ResponseBody>> sendDeleteRequest(@Url String url, @Body RequestBody requestBody);

    @Multipart
    @POST
    Call<ResponseBody> uploadFile(
            @Url String url, @Part MultipartBody.Part file, @PartMap Map<String, RequestBody> params);

    /**
     * fetch the PersonalColor from server
     * @param updateTime last update time
     */
    @GET("/user/personality/color")
    Flowable<Response<ResponseBody>> getPersonalColors(@Query("updateTime") long updateTime);

    /**
     * update the personal color to server
     * @param colors String
     * @param updateTime last update time
     */
    @POST("/user/personality/color")
    Flowable<Response<ResponseBody>> updatePersonalColors(@Query("colors") String colors,@Query("updateTime") long updateTime);

}
