package com.calnefen.rydrawing.account.service;

import com.calnefen.rydrawing.servlet.ResultData;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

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

public interface AccountServerApi {
    /**
     * send post request
     *
     * @param url
     * @param body
     * @return
     */
    @POST
    @Headers("Content-Type: application/json")
    Observable<Response<ResponseBody>> sendPostRequest(@Url String url, @Body RequestBody body);

    /**
     * send put request
     *
     * @param url
     * @param body
     * @return
     */
    @PUT
    @Headers("Content-Type: application/json")
    Observable<Response<ResponseBody>> sendPutRequest(@Url String url, @Body RequestBody body);

    /**
     * send get request
     *
     * @param url
     * @return
     */
    @GET
    Observable<Response<ResponseBody>> sendGetRequest(@Url String url);

    /**
     * upload file
     *
     * @param url
     * @param file
     * @param values
     * @return
     */
    @Multipart
    @POST
    Call<ResponseBody> uploadFile(@Url String url, @Part MultipartBody.Part file,
                                 @PartMap Map<String, RequestBody> values);

    /**
     * send delete request
     *
     * @param url  server url
     * @param body request body
     * @return response
     */
    @Headers("Content-Type: application/json")
    @HTTP(method = "DELETE", hasBody = true)
    Observable<Response<ResponseBody>> sendDeleteRequest(@Url String url, @Body RequestBody body);

    @Streaming
    @GET
    Call<ResponseBody> sendGetStreamRequest(@Url String url);

    /**
     * Because of the leading slash, this path resolves from the host root of the base URL and
     * drops any path the base URL has.
     */
    @GET("/user/help")
    Observable<ResultData<String>> getUserHelpUrl(@Query("language") String language,
                                                  @Query("region") String region,
                                                  @Query("osType") String osType);

}
