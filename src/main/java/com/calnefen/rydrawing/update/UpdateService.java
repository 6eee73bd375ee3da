/*
 * Retrofit interface for the version check: a GET request with packageName and versionCode query
 * parameters that returns an Observable of UpdateInfo.
 */
package com.calnefen.rydrawing.update;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface UpdateService {

    // 版本检查接口
    @GET("market/client/version/check?")
    Observable<UpdateInfo> checkUpdate(@Query("packageName") String packageName,
                                       @Query("versionCode") int versionCode);
}
