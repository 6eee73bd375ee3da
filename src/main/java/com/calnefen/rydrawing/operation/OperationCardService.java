package com.calnefen.rydrawing.operation;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The operation cards, from the app's market service beside its ads (/market/ad/query); the path
 * is not named anywhere in the code and is taken to follow the ads' (guess).
 */
interface OperationCardService {

    @GET("/market/operation/query")
    Observable<OperationCardInfo> requestCards(@Query("region") String region);
}
