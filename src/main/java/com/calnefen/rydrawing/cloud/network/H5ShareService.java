/*
 * Retrofit call that asks for share data for several notes in one form-encoded POST. It sends the
 * user id and token as headers and the ids and an int save flag as form fields. The interface also
 * declares two int flag constants, 0 and 1.
 */
package com.calnefen.rydrawing.cloud.network;

import com.calnefen.rydrawing.cloud.model.ShareUrlData;
import com.calnefen.rydrawing.servlet.ResultData;

import io.reactivex.Observable;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface H5ShareService {

    int NOTE_NOT_SAVE = 0;
    int NOTE_CAN_SAVE = 1;

    @Headers({"Content-Type:application/x-www-form-urlencoded"})
    @FormUrlEncoded
    @POST("/storage/share/apply/multi")
    Observable<ResultData<ShareUrlData>> requestShare(@Header("userId") String userId,
                                                @Header("token") String token,
                                                @Field("ids") String noteIds,
                                                @Field("saveFlag") int forwardFlag
    );
}
