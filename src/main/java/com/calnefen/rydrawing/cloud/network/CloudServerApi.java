/*
 * Declares the cloud storage endpoints as a Retrofit interface that returns RxJava streams.
 * Request bodies are protobuf messages sent with an x-protobuf content type, and most replies are
 * decoded into protobuf responses. The capacity, share thumbnail and STS calls return the raw
 * Response instead, so the caller sees the status and body of any reply. Paths start with a slash,
 * so Retrofit resolves them against the host root of the base URL.
 */
package com.calnefen.rydrawing.cloud.network;

import com.calnefen.rydrawing.cloud.proto.CategoryProto;
import com.calnefen.rydrawing.cloud.proto.NoteProto;
import com.calnefen.rydrawing.cloud.proto.SimpleRespProto;

import io.reactivex.Observable;
import io.reactivex.Flowable;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface CloudServerApi {

    @Headers({"content-type:application/x-protobuf", "charset:UTF-8"})
    @POST("/storage/category/create")
    Observable<CategoryProto.CategoryResp> addCategory(@Body CategoryProto.Category category);

    @Headers({"content-type:application/x-protobuf", "charset:UTF-8"})
    @POST("/storage/note/draw/create")
    Observable<SimpleRespProto.SimpleResp> addNote(@Body NoteProto.Note note);

    /**
     * A raw Response emits non-2xx replies instead of raising them as errors, and getCloudCapacity
     * relies on this to read the status.
     */
    @GET("/storage/space")
    Observable<Response<ResponseBody>> getCloudCapacity();

    @GET("/storage/cate/note/ids")
    Observable<SimpleRespProto.ClusterResp> getCloudUpdateData(@Query("globalSyncDate") String date);

    @GET("/storage/cate/default")
    Observable<CategoryProto.CategoryResp> getDefaultCategory();

    @GET("/storage/share/note/thumbnail/{noteId}")
    Observable<Response<ResponseBody>> getShareNoteThumbnail(@Path("noteId") String noteId, @Query("sign") String sign);

    @GET("/storage/ros/sts")
    Flowable<Response<ResponseBody>> getSts();

    @GET("/storage/category/{cateId}")
    Flowable<CategoryProto.CategoryResp> pullCategory(@Path("cateId") String cateId);

    @GET("/storage/note/draw")
    Observable<NoteProto.NoteResp> pullNote(@Query("serverOprNo") int operId, @Query("noteId") String noteId);

    /**
     * The copy parameters travel as query values, and the request has no body.
     */
    @POST("/storage/note/copy")
    Observable<SimpleRespProto.SimpleClusterResp> copyNote(@Query("sign") String signature, @Query("noteId") String noteId, @Query("sharedOprNo") int serverOperId);

    @Headers({"content-type:application/x-protobuf", "charset:UTF-8"})
    @POST("/storage/note/draw")
    Observable<NoteProto.NoteResp> updateNote(@Body NoteProto.Note note);

    @Headers({"content-type:application/x-protobuf", "charset:UTF-8"})
    @POST("/storage/category")
    Observable<CategoryProto.CategoryResp> updateCategory(@Body CategoryProto.Category category);
}
