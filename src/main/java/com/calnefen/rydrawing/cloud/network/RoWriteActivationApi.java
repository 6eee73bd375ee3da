package com.calnefen.rydrawing.cloud.network;

import com.calnefen.rydrawing.model.DeviceInfo;
import com.calnefen.rydrawing.servlet.ResultData;

import io.reactivex.b0_2;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface RoWriteActivationApi {

    /**
     * DeviceInfo is serialized into the request body, matching the declared JSON content type.
     */
    @Headers({"Content-Type:application/json"})
    @POST("/auth/user/stat/activation")
    b0_2<ResultData<String>> reportRoWriteDeviceInfo(@Body DeviceInfo deviceInfo);
}
