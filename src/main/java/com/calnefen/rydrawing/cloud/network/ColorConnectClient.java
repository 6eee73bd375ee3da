/*
 * Wraps the personal-color endpoints of ColorServerApi for synchronous callers and passes
 * account-kick results to the login module. Each request subscribes on ImmediateThinScheduler and
 * fills a ResultData with the HTTP status, the parsed CommonResponseBody or a fallback code, then
 * returns it. Every response then goes through handleErrorToken, which takes the server's own
 * error code and, for 1409, a KickInfo, and hands both to the LoginService found by ARouter. One
 * shared instance owns the CompositeDisposable that close() disposes.
 */
package com.calnefen.rydrawing.cloud.network;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.calnefen.login.api.KickInfo;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.net.ConnectService;
import com.calnefen.rydrawing.servlet.CommonResponseBody;
import com.calnefen.rydrawing.servlet.ResultData;

import io.reactivex.functions.Consumer;

import io.reactivex.Flowable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.schedulers.ImmediateThinScheduler;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import retrofit2.HttpException;
import retrofit2.Response;

import com.calnefen.rydrawing.component.LoginService;

import com.alibaba.android.arouter.launcher.ARouter;

public class ColorConnectClient {

    public static final String TAG = "AccountConnectClient";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile ColorConnectClient sInstance;

    private ColorServerApi apiService;
    private ConnectService connectService;

    private CompositeDisposable compositeDisposable;

    private ColorConnectClient() {
        connectService = ConnectService.getInstance();
        compositeDisposable = new CompositeDisposable();

        apiService = connectService.getService(ColorServerApi.class);
    }

    public static ColorConnectClient getInstance() {
        // The first check skips the lock once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from each building an instance.
        if (sInstance == null) {
            synchronized (ColorConnectClient.class) {
                if (sInstance == null) {
                    sInstance = new ColorConnectClient();
                }
            }
        }
        return sInstance;
    }

    /**
     * Turns a failure into a ResultData code. An HttpException gives its HTTP status, such as 500.
     * Anything else, including a JSON parse error or an IO failure, gives -10000.
     */
    private int handleError(Throwable throwable) {
        if (throwable instanceof HttpException) {
            HttpException httpException = (HttpException) throwable;
            return httpException.response().code();
        }

        return -10000;
    }

    public void close() {
        // After dispose, RxJava's CompositeDisposable disposes anything added to it later straight
        // away, so calls to trackIfActive after close() keep no subscriptions.
        if (!compositeDisposable.isDisposed()) {
            compositeDisposable.dispose();
        }
    }

    /**
     * Requests run on ImmediateThinScheduler and have finished when subscribe returns, so only a
     * subscription still active is kept for close().
     */
    private void trackIfActive(Disposable disposable) {
        if (!disposable.isDisposed()) {
            compositeDisposable.add(disposable);
        }
    }

    /**
     * Fetches the colors changed since updateTime. The caller reads the returned ResultData at
     * once, which relies on the synchronous subscription described at trackIfActive.
     */
    public ResultData<CommonResponseBody> getPersonalColors(long updateTime) {
        final ResultData<CommonResponseBody> data = new ResultData<>();

        Flowable<Response<ResponseBody>> request = apiService.getPersonalColors(updateTime);
        trackIfActive(request.subscribeOn(ImmediateThinScheduler.INSTANCE)
                .subscribe(new Consumer<Response<ResponseBody>>() {
                    @Override
                    public void accept(Response<ResponseBody> responseBodyResponse) throws Exception {
                        try {
                            int errorCode = responseBodyResponse.code();
                            data.setErrorCode(errorCode);
                            // Only a 200 body is parsed into data. Other statuses leave data empty
                            // and only forward the response for kick handling.
                            if (responseBodyResponse.code() == 200) {
                                String body = responseBodyResponse.body().string();
                                CommonResponseBody responseBody = new Gson().fromJson(body,
                                        CommonResponseBody.class);
                                data.setData(responseBody);
                                handleErrorToken(errorCode, responseBodyResponse, body);
                            } else {
                                handleErrorToken(errorCode, responseBodyResponse);
                                data.setErrorCode(errorCode);
                            }
                        } catch (Throwable t) {
                            Log.e(TAG, "request error" + t.getMessage());
                            data.setErrorCode(handleError(t));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        data.setErrorCode(handleError(throwable));
                    }
                }));

        return data;
    }

    /**
     * For non-200 responses, where no body text was read yet. The empty string leaves only the
     * response's own body or error body to parse.
     */
    public void handleErrorToken(final int errorCode, Response<ResponseBody> response) {
        handleErrorToken(errorCode, response, "");
    }

    /**
     * Same flow as getPersonalColors, uploading the colors string with its updateTime.
     */
    public ResultData<CommonResponseBody> updatePersonalColors(String colors, long updateTime) {
        final ResultData<CommonResponseBody> data = new ResultData<>();

        Flowable<Response<ResponseBody>> request = apiService.updatePersonalColors(colors, updateTime);
        trackIfActive(request.subscribeOn(ImmediateThinScheduler.INSTANCE).subscribe(new Consumer<Response<ResponseBody>>() {
            @Override
            public void accept(Response<ResponseBody> responseBodyResponse) throws Exception {
                int statusCode = responseBodyResponse.code();
                try {
                    data.setErrorCode(statusCode);
                    if (responseBodyResponse.code() == 200) {
                        String body = responseBodyResponse.body().string();
                        CommonResponseBody responseBody = new Gson().fromJson(body,
                                CommonResponseBody.class);
                        data.setData(responseBody);
                        handleErrorToken(statusCode, responseBodyResponse, body);
                    } else {
                        handleErrorToken(statusCode, responseBodyResponse);
                        data.setErrorCode(statusCode);
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "request error" + t.getMessage());
                    data.setErrorCode(handleError(t));
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                data.setErrorCode(handleError(throwable));
            }
        }));

        return data;
    }

    /**
     * Acts only while a user is logged in. The code starts as dafaultErrorCode, normally the HTTP
     * status, and is replaced by the errorCode in the JSON when a body parses. Example: a 401
     * whose error body carries errorCode 1409 sends 1409 and the KickInfo read from its data
     * field. Exceptions are printed and swallowed, so kick handling never fails the request.
     */
    public void handleErrorToken(int dafaultErrorCode, Response<ResponseBody> response, String body) {
        try {
            if(!LoginHelper.isLogin()) return;
            int errorCode = dafaultErrorCode;
            ResponseBody responseBody = null;
            // Retrofit leaves body() null for a non-2xx response, so the error body is read
            // instead.
            if (response.body() != null) {
                responseBody = response.body();
            } else {
                responseBody = response.errorBody();
            }
            KickInfo kickInfo = null;
            if (responseBody != null) {
                Gson gson = new Gson();
                String temp = responseBody.string();
                // Text read from the stream takes precedence. An empty read falls back to the body
                // text the caller passed.
                if (!TextUtils.isEmpty(temp)) body = temp;
                if (!TextUtils.isEmpty(body)) {
                    CommonResponseBody commonResponseBody = gson.fromJson(body, CommonResponseBody.class);
                    if (commonResponseBody != null) {
                        errorCode = commonResponseBody.getErrorCode();
                        if(commonResponseBody.getErrorCode() == 1409) {
                            //解析KickInfo
                            kickInfo = new Gson().fromJson(commonResponseBody.getData(), KickInfo.class);
                        }
                    }
                }
            }
            handleErrorToken(errorCode, kickInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the LoginService by its ARouter path on every call. When the lookup yields null,
     * the code is dropped.
     */
    private void handleErrorToken(final int errorCode, KickInfo kickInfo) {
        LoginService loginService = (LoginService) ARouter.getInstance()
                .build("/login/service")
                .navigation();
        if (loginService != null) {
            loginService.handleKickCode(errorCode, kickInfo);
        }
    }
}
