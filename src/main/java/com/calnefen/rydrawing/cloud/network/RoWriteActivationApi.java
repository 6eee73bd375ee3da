/*
 * Retrofit call that posts a DeviceInfo as a JSON body to the activation-statistics endpoint and
 * emits a ResultData with a string payload.
 */
package com.calnefen.rydrawing.cloud.network;

import com.calnefen.rydrawing.model.DeviceInfo;
import com.calnefen.rydrawing.servlet.ResultData;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface RoWriteActivationApi {

    @Headers({"Content-Type:application/json"})
    @POST("/auth/user/stat/activation")
    Observable<ResultData<String>> reportRoWriteDeviceInfo(@Body DeviceInfo deviceInfo);
}
