package com.calnefen.rydrawing.ad;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Pop and float ads come from this one endpoint, told apart by advertiseFlag.
 */
interface AdService {
    /**
     * Request ad information
     *
     * @param region country code
     * @param adType AD_TYPE_POP or AD_TYPE_FLOAT
     * @return AdResponse
     */
    @GET("/market/ad/query")
    Observable<AdResponse> requestAdInfo(@Query("region") String region, @Query("advertiseFlag") int adType);
}
