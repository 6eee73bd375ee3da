/*
 * Sends cloud storage requests through the Retrofit service interface and turns each reply into a
 * ResultData that holds the response, an error code, or for the capacity call both. Every request
 * method subscribes on ImmediateThinScheduler, which runs the subscription on the calling thread.
 * Each subscription still running is stored in a shared CompositeDisposable that shutdown
 * disposes. Failures go through cloudHandleError, which maps them to an HTTP status or a fixed
 * non-HTTP code and, for a 401, passes kick information to the login service looked up through
 * ARouter. The client is a lazily created singleton built on the CloudHttpClient singleton.
 */
package com.calnefen.rydrawing.cloud.network;

import android.text.TextUtils;

import com.alibaba.android.arouter.launcher.ARouter;
import com.google.gson.Gson;
import com.calnefen.login.api.KickInfo;
import com.calnefen.rydrawing.cloud.model.CloudErrorCode;
import com.calnefen.rydrawing.cloud.proto.CategoryProto;
import com.calnefen.rydrawing.cloud.proto.NoteProto;
import com.calnefen.rydrawing.cloud.proto.SimpleRespProto;
import com.calnefen.rydrawing.servlet.CommonResponseBody;
import com.calnefen.rydrawing.servlet.ResultData;
import com.calnefen.rydrawing.utils.LogUtils;

import io.reactivex.functions.Consumer;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.schedulers.ImmediateThinScheduler;

import okhttp3.ResponseBody;

import retrofit2.HttpException;
import retrofit2.Response;

import com.calnefen.rydrawing.component.LoginService;

/**
 * Wraps CloudServerApi calls. Each method returns a ResultData that the subscribe callbacks fill,
 * with data on success and an error code on failure. Whether it is filled by the time the method
 * returns depends on the scheduler ImmediateThinScheduler.b.
 */
public class CloudConnectClient {

    private static final String TAG = "CloudConnectClient";

    /**
     * An HttpException yields its HTTP status, after the 401 handling in the three-argument form;
     * any other throwable yields -10000.
     */
    public static int cloudHandleError(Throwable e) {
        // 非 HTTP 异常时的错误码
        int errorCode = -10000;
        if (e instanceof HttpException) {
            // The response carries the status and the unread error body of the failed call.
            retrofit2.Response<?> response = ((HttpException) e).response();
            errorCode = cloudHandleError(response.code(), response.errorBody());
        }
        return errorCode;
    }

    /**
     * Same as the three-argument form with an empty fallback, so only the body text can be parsed.
     */
    public static int cloudHandleError(int errorCode, ResponseBody responseBody) {
        return cloudHandleError(errorCode, responseBody, "");
    }

    /**
     * Always returns errorCode unchanged; the body is only read when the code is 401. The body
     * text is preferred, and response is the fallback when the body reads as empty. If no CONFLICT
     * code is parsed, handleKick receives null. Any read, parse or lookup exception is logged and
     * swallowed.
     */
    public static int cloudHandleError(int errorCode, ResponseBody responseBody, String response) {
        // 401 时解析被踢下线信息并交给登录服务处理
        if (errorCode == 401 && responseBody != null) {
            try {
                // string() consumes the OkHttp body, so the caller cannot read it again
                // afterwards.
                String responseStr = responseBody.string();
                if (!TextUtils.isEmpty(responseStr)) {
                    response = responseStr;
                }
                KickInfo kickInfo = null;
                if (!TextUtils.isEmpty(response)) {
                    Gson gson = new Gson();
                    CommonResponseBody commonResponseBody = gson.fromJson(response, CommonResponseBody.class);
                    if (commonResponseBody != null && commonResponseBody.getErrorCode() == CloudErrorCode.CONFLICT) {
                        kickInfo = gson.fromJson(commonResponseBody.getData(), KickInfo.class);
                    }
                }
                // The login service is looked up by route path at each call; a null result means
                // no kick handling happens.
                LoginService loginService = (LoginService) ARouter.getInstance().build("/login/service").navigation();
                if (loginService != null) {
                    loginService.handleKick(kickInfo);
                }
            } catch (Exception e) {
                LogUtils.error(TAG, "cloudHandleError: message = " + e.getMessage());
            }
        }
        return errorCode;
    }

    /**
     * volatile, so that the double-checked locking in getInstance publishes a fully built client.
     */
    private static volatile CloudConnectClient sInstance;

    public static CloudConnectClient getInstance() {
        if (sInstance == null) {
            synchronized (CloudConnectClient.class) {
                if (sInstance == null) {
                    sInstance = new CloudConnectClient();
                }
            }
        }
        return sInstance;
    }

    private CloudHttpClient cloudHttpClient;
    private CloudServerApi cloudServerApi;
    /**
     * Every request's subscription that has not yet terminated is passed to compositeDisposable so
     * that shutdown can dispose them together.
     */
    private CompositeDisposable compositeDisposable;

    /**
     * The service proxy is created once from the CloudHttpClient singleton and shared by all
     * requests.
     */
    private CloudConnectClient() {
        cloudHttpClient = CloudHttpClient.getInstance();
        compositeDisposable = new CompositeDisposable();
        cloudServerApi = cloudHttpClient.getService(CloudServerApi.class);
    }

    /**
     * A subscription that already finished during subscribe is already disposed and is left out,
     * so the composite only collects requests that are still running.
     */
    private void trackIfActive(Disposable disposable) {
        if (!disposable.isDisposed()) {
            compositeDisposable.add(disposable);
        }
    }

    /**
     * Creates a category; on success the returned ResultData gets the CategoryResp, on failure the
     * mapped error code.
     */
    public ResultData<CategoryProto.CategoryResp> addCategory(CategoryProto.Category category) {
        ResultData<CategoryProto.CategoryResp> categoryResultData = new ResultData<>();
        // subscribeOn ImmediateThinScheduler starts the request on the calling thread, so with a
        // blocking observable the result is filled before this method returns.
        trackIfActive(cloudServerApi.addCategory(category)
                .subscribeOn(ImmediateThinScheduler.INSTANCE)
                .subscribe(new Consumer<CategoryProto.CategoryResp>() {
                    @Override
                    public void accept(CategoryProto.CategoryResp categoryResp) throws Exception {
                        categoryResultData.setData(categoryResp);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        categoryResultData.setErrorCode(cloudHandleError(e));
                    }
                }));
        return categoryResultData;
    }

    /**
     * Creates a note and fills either the SimpleResp or the mapped error code.
     */
    public ResultData<SimpleRespProto.SimpleResp> addNewNote(NoteProto.Note newNote) {
        ResultData<SimpleRespProto.SimpleResp> simpleResultData = new ResultData<>();
        trackIfActive(cloudServerApi.addNote(newNote)
                .subscribeOn(ImmediateThinScheduler.INSTANCE)
                .subscribe(new Consumer<SimpleRespProto.SimpleResp>() {
                    @Override
                    public void accept(SimpleRespProto.SimpleResp simpleResp) throws Exception {
                        simpleResultData.setData(simpleResp);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        simpleResultData.setErrorCode(cloudHandleError(e));
                    }
                }));
        return simpleResultData;
    }

    /**
     * Because the result type is Response, non-2xx replies arrive in the success consumer instead
     * of the error consumer.
     */
    public ResultData<String> getCloudCapacity() {
        ResultData<String> stringResultData = new ResultData<>();
        trackIfActive(cloudServerApi.getCloudCapacity()
                .subscribeOn(ImmediateThinScheduler.INSTANCE)
                .subscribe(new Consumer<Response<ResponseBody>>() {
                    @Override
                    public void accept(Response<ResponseBody> response) throws Exception {
                        // The HTTP status is stored as the error code for every reply, and the
                        // body text, or an empty string when there is no body, is stored as data.
                        stringResultData.setErrorCode(response.code());
                        stringResultData.setData(response.body() != null ? response.body().string() : "");
                        // For a non-2xx reply the body is null, so the error body goes to the 401
                        // handling, with the stored data text as the fallback.
                        ResponseBody responseBody = response.body() != null? response.body(): response.errorBody();
                        cloudHandleError(response.code(), responseBody, stringResultData.getData());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        // With a Response result no HttpException is raised, so failures such as
                        // network errors reach here and map to -10000.
                        stringResultData.setErrorCode(cloudHandleError(e));
                    }
                }));
        return stringResultData;
    }

    public CloudServerApi getCloudServerApi() {
        return cloudServerApi;
    }

    /**
     * Sends date as the globalSyncDate query and fills a ClusterResp or the mapped error code.
     */
    public ResultData<SimpleRespProto.ClusterResp> getCloudUpdateData(String date) {
        ResultData<SimpleRespProto.ClusterResp> resultData = new ResultData<>();
        trackIfActive(cloudServerApi.getCloudUpdateData(date)
                .subscribeOn(ImmediateThinScheduler.INSTANCE)
                .subscribe(new Consumer<SimpleRespProto.ClusterResp>() {
                    @Override
                    public void accept(SimpleRespProto.ClusterResp clusterResp) throws Exception {
                        resultData.setData(clusterResp);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        resultData.setErrorCode(cloudHandleError(e));
                    }
                }));
        return resultData;
    }

    /**
     * Fetches the default category and fills a CategoryResp or the mapped error code.
     */
    public ResultData<CategoryProto.CategoryResp> getDefaultCategory() {
        ResultData<CategoryProto.CategoryResp> categoryResultData = new ResultData<>();
        trackIfActive(cloudServerApi.getDefaultCategory()
                .subscribeOn(ImmediateThinScheduler.INSTANCE)
                .subscribe(new Consumer<CategoryProto.CategoryResp>() {
                    @Override
                    public void accept(CategoryProto.CategoryResp categoryResp) throws Exception {
                        categoryResultData.setData(categoryResp);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        categoryResultData.setErrorCode(cloudHandleError(e));
                    }
                }));
        return categoryResultData;
    }

    /**
     * The API returns a Flowable here, whose subscription is tracked the same way as the
     * Observable calls.
     */
    public ResultData<CategoryProto.CategoryResp> pullCategory(String cateId) {
        ResultData<CategoryProto.CategoryResp> resultData = new ResultData<>();
        trackIfActive(cloudServerApi.pullCategory(cateId)
                .subscribeOn(ImmediateThinScheduler.INSTANCE)
                .subscribe(new Consumer<CategoryProto.CategoryResp>() {
                    @Override
                    public void accept(CategoryProto.CategoryResp categoryResp) throws Exception {
                        resultData.setData(categoryResp);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        resultData.setErrorCode(cloudHandleError(e));
                    }
                }));
        return resultData;
    }

    /**
     * Passes serverOprNo and noteId as query parameters and fills a NoteResp or the mapped error
     * code.
     */
    public ResultData<NoteProto.NoteResp> pullNote(int serverOprNo, String noteId) {
        ResultData<NoteProto.NoteResp> noteRespResultData = new ResultData<>();
        trackIfActive(cloudServerApi.pullNote(serverOprNo, noteId)
                .subscribeOn(ImmediateThinScheduler.INSTANCE)
                .subscribe(new Consumer<NoteProto.NoteResp>() {
                    @Override
                    public void accept(NoteProto.NoteResp noteResp) throws Exception {
                        noteRespResultData.setData(noteResp);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        noteRespResultData.setErrorCode(cloudHandleError(e));
                    }
                }));
        return noteRespResultData;
    }

    /**
     * A disposed CompositeDisposable disposes anything added later. On this singleton that means a
     * request made after shutdown that is still running when tracked gets cancelled.
     */
    public void shutdown() {
        compositeDisposable.dispose();
    }

    /**
     * Sends the category in the body and fills a CategoryResp or the mapped error code.
     */
    public ResultData<CategoryProto.CategoryResp> updateCategory(CategoryProto.Category original) {
        ResultData<CategoryProto.CategoryResp> categoryResultData = new ResultData<>();
        trackIfActive(cloudServerApi.updateCategory(original)
                .subscribeOn(ImmediateThinScheduler.INSTANCE)
                .subscribe(new Consumer<CategoryProto.CategoryResp>() {
                    @Override
                    public void accept(CategoryProto.CategoryResp categoryResp) throws Exception {
                        categoryResultData.setData(categoryResp);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        categoryResultData.setErrorCode(cloudHandleError(e));
                    }
                }));
        return categoryResultData;
    }

    /**
     * Sends the note in the body and fills a NoteResp or the mapped error code.
     */
    public ResultData<NoteProto.NoteResp> updateNote(NoteProto.Note note) {
        ResultData<NoteProto.NoteResp> noteRespResultData = new ResultData<>();
        trackIfActive(cloudServerApi.updateNote(note)
                .subscribeOn(ImmediateThinScheduler.INSTANCE)
                .subscribe(new Consumer<NoteProto.NoteResp>() {
                    @Override
                    public void accept(NoteProto.NoteResp noteResp) throws Exception {
                        noteRespResultData.setData(noteResp);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        noteRespResultData.setErrorCode(cloudHandleError(e));
                    }
                }));
        return noteRespResultData;
    }
}
