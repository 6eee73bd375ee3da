/*
 * Wraps the AccountServerApi Retrofit service from ConnectService in a lazily created singleton
 * that sends GET, POST, PUT and DELETE requests as RxJava Observables. Each verb has a low-level
 * overload that takes success and error Consumers, subscribes, and keeps the Disposable in one
 * shared CompositeDisposable that close() clears. A higher-level overload fills a DataBridge with
 * a result code, the body text and sometimes a token, then hands it to an IServlet. Responses
 * received in those overloads also pass through handleErrorToken, which, for a logged-in user,
 * reads the server's error code from the JSON body and may call AccountManager.onKickedOut.
 */
package com.calnefen.rydrawing.account.network;

import androidx.annotation.NonNull;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.calnefen.login.api.KickInfo;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.account.AccountManager;
import com.calnefen.rydrawing.account.service.AccountServerApi;
import com.calnefen.rydrawing.net.ConnectService;
import com.calnefen.rydrawing.servlet.CommonResponseBody;
import com.calnefen.rydrawing.servlet.DataBridge;
import com.calnefen.rydrawing.servlet.IServlet;
import com.calnefen.rydrawing.servlet.ResultData;
import com.calnefen.rydrawing.utils.LogUtils;

import io.reactivex.functions.Consumer;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.schedulers.ImmediateThinScheduler;
import io.reactivex.schedulers.Schedulers;

import java.net.HttpURLConnection;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class AccountConnectClient {

    public static final String TAG = "AccountConnectClient";

    /**
     * Media type for the JSON bodies built by the POST, PUT and DELETE overloads.
     */
    private static final MediaType JSON =
            MediaType.parse("application/json; charset=utf-8");

    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile AccountConnectClient sInstance = null;

    private AccountServerApi apiService;

    private ConnectService connectService;

    /**
     * One container for requests from all callers, so close() cancels the tracked subscriptions of
     * every caller at once.
     */
    private CompositeDisposable compositeDisposable;


    private AccountConnectClient() {
        connectService = ConnectService.getInstance();
        apiService = connectService.getService(AccountServerApi.class);
        compositeDisposable = new CompositeDisposable();
    }

    /**
     * Never returns null: a null value becomes an empty multipart part, so callers can pass
     * optional fields directly.
     */
    @NonNull
    public static RequestBody createPartFromString(String value) {
        return RequestBody.create(
                MediaType.parse("multipart/form-data"),
                value == null ? "" : value);
    }

    /**
     * The unsynchronized check skips the lock once the instance exists, and the second check
     * inside the lock stops two threads from both constructing one.
     */
    public static AccountConnectClient getInstance() {
        if (sInstance == null) {
            synchronized (AccountConnectClient.class) {
                if (sInstance == null) {
                    sInstance = new AccountConnectClient();
                }
            }
        }
        return sInstance;
    }

    /**
     * Entries with an empty or null key or a null body are skipped without an error.
     */
    public static void putRequestBodyMap(
            Map map,
            String key,
            RequestBody requestBody) {
        if (!TextUtils.isEmpty(key) && requestBody != null) {
            map.put(key, requestBody);
        }
    }

    /**
     * createPartFromString never returns null, so only the key check can skip the entry here; a
     * null str is stored as an empty part.
     */
    public static void putRequestBodyMap(
            Map map,
            String key,
            String str) {
        putRequestBodyMap(map, key, createPartFromString(str));
    }

    /**
     * clear() disposes every tracked subscription but, unlike dispose(), leaves the container
     * usable, so requests made after close() still work and are tracked.
     */
    public void close() {
        if (!compositeDisposable.isDisposed()) {
            compositeDisposable.clear();
        }
    }

    /**
     * Sends the fixed platform value "ANDROID"; the caller subscribes, so this request is not
     * tracked and close() does not cancel it.
     */
    public Observable<ResultData<String>> getUserHelpUrl(String lang, String app) {
        return apiService.getUserHelpUrl(lang, app, "ANDROID");
    }


    /**
     * Fills the given DataBridge and returns that same object. No subscribeOn is applied, so data
     * holds the result on return only if the source emits during subscribe; otherwise it is filled
     * later.
     */
    public DataBridge sendImmediateRequest(final String url,
                                           final DataBridge data) {

        sendImmediateRequest(new Consumer<Response<ResponseBody>>() {
            @Override
            public void accept(Response<ResponseBody> response) throws Exception {
                try {
                    int code = response.code();

                    if (code == HttpURLConnection.HTTP_OK) {
                        // ResponseBody.string() consumes the stream once, so the text read here is
                        // passed on to handleErrorToken instead of being read again.
                        String bodyStr = response.body().string();
                        data.setResultCode(10000);
                        data.setPlainResult(bodyStr);
                        handleErrorToken(code, response, bodyStr);
                    } else {
                        handleErrorToken(code, response);
                        // Any non-200 status becomes -10000 here, so the HTTP status is lost; the
                        // POST, PUT and DELETE overloads store the status instead.
                        data.setResultCode(-10000);
                    }
                } catch (Exception e) {
                    // Covers a null body or a failure while reading it; data then carries -10000
                    // just like a transport error.
                    Log.e(TAG, "request error" + e.getMessage());
                    data.setResultCode(-10000);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Log.e(TAG, "request error" + throwable.getMessage());
                data.setResultCode(-10000);
            }
        }, url);
        return data;
    }

    /**
     * Subscribes on the caller's thread; sendPlainRequest is the same call with
     * subscribeOn(Schedulers.io()).
     */
    public void sendImmediateRequest(Consumer<Response<ResponseBody>> onSuccess,
                                     Consumer<Throwable> onError, String url) {
        Disposable disposable = apiService.sendGetRequest(url)
                .subscribe(onSuccess, onError);
        compositeDisposable.add(disposable);
    }

    /**
     * The servlet gets data on every path: a 200, any other status, an exception while handling,
     * or a transport error. There is no observeOn, so receive is not moved to the main thread.
     */
    public void sendGetRequest(final String url,
                               final DataBridge data,
                               final IServlet servlet) {
        sendPlainRequest(new Consumer<Response<ResponseBody>>() {
            @Override
            public void accept(Response<ResponseBody> response) throws Exception {
                try {
                    int code = response.code();

                    if (code == HttpURLConnection.HTTP_OK) {
                        String bodyStr = response.body().string();
                        data.setResultCode(10000);
                        data.setPlainResult(bodyStr);
                        // receive runs before handleErrorToken, so any kick-out happens after the
                        // caller has already seen the successful result.
                        servlet.receive(data);
                        handleErrorToken(code, response, bodyStr);
                        return;
                    }

                    handleErrorToken(code, response);
                    data.setResultCode(-10000);
                    servlet.receive(data);
                } catch (Exception e) {
                    Log.e(TAG, "request error" + e.getMessage());
                    data.setResultCode(-10000);
                    servlet.receive(data);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                LogUtils.error(TAG, "request error:" + throwable.getMessage());
                data.setResultCode(-10000);
                servlet.receive(data);
            }
        }, url);
    }

    public void sendPlainRequest(Consumer<Response<ResponseBody>> onSuccess,
                                 Consumer<Throwable> onError, String url) {
        Disposable disposable = apiService.sendGetRequest(url)
                .subscribeOn(Schedulers.io())
                .subscribe(onSuccess, onError);
        compositeDisposable.add(disposable);
    }

    /**
     * Bypasses RxJava: the Call is enqueued asynchronously and returned so the caller can cancel
     * it. It is not in compositeDisposable, so close() leaves it running.
     */
    public Call<ResponseBody> sendStreamRequest(
            String uri,
            Callback<ResponseBody> callback) {
        Call<ResponseBody> call = apiService.sendGetStreamRequest(uri);
        call.enqueue(callback);

        return call;
    }

    public void sendPostRequest(final String url,
                                final DataBridge data,
                                Object object,
                                IServlet servlet) {
        // Serializes with a new Gson instance; a null object becomes the JSON text "null".
        sendPostRequest(url, data, new Gson().toJson(object), servlet);
    }

    public void sendPostRequest(String url,
                                DataBridge data,
                                String body,
                                IServlet servlet) {
        sendPostRequest(new Consumer<Response<ResponseBody>>() {
            @Override
            public void accept(Response<ResponseBody> response)
                    throws Exception {
                try {
                    // The "token" header is read before the status check; it is null when absent
                    // and is stored on data only for a 200.
                    String token = response.headers().get("token");
                    int code = response.code();

                    Log.e(TAG, "ResponseBody code:" + code);
                    if (code == HttpURLConnection.HTTP_OK) {
                        String bodyStr = response.body().string();
                        data.setResultCode(10000);
                        data.setPlainResult(bodyStr);
                        data.setToken(token);
                        servlet.receive(data);
                        handleErrorToken(code, response, bodyStr);
                        return;
                    }

                    handleErrorToken(code, response);
                    // Unlike GET, the HTTP status itself becomes the result code, so callers can
                    // tell 401 from 500. -10000 is kept for exceptions and transport errors.
                    data.setResultCode(code);
                    servlet.receive(data);
                } catch (Exception e) {
                    Log.e(TAG, "request error" + e.getMessage());
                    data.setResultCode(-10000);
                    servlet.receive(data);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Log.e(TAG, "request error" + throwable.getMessage());
                data.setResultCode(-10000);
                servlet.receive(data);
            }
        }, url, body);
    }

    /**
     * Used by both higher-level POST overloads; str is sent unchanged as the JSON body.
     */
    public void sendPostRequest(Consumer<Response<ResponseBody>> onSuccess,
                                Consumer<Throwable> onError,
                                String url,
                                String str) {
        RequestBody requestBody = RequestBody.create(JSON, str);
        Disposable disposable = apiService.sendPostRequest(url, requestBody)
                .subscribeOn(Schedulers.io())
                .subscribe(onSuccess, onError);
        compositeDisposable.add(disposable);
    }

    /**
     * Serialises data with Gson, logs the JSON at debug level and subscribes on ImmediateThinScheduler.INSTANCE instead of
     * Schedulers.io().
     */
    public void sendPostRequestSync(Consumer<Response<ResponseBody>> onSuccess,
                                    Consumer<Throwable> onError,
                                    String url,
                                    Object data) {
        String str = new Gson().toJson(data);
        RequestBody requestBody = RequestBody.create(JSON, str);
        LogUtils.debug(TAG, str);

        Disposable disposable = apiService.sendPostRequest(url, requestBody)
                .subscribeOn(ImmediateThinScheduler.INSTANCE)
                .subscribe(onSuccess, onError);
        compositeDisposable.add(disposable);
    }

    public void sendPutRequest(final String url,
                               final DataBridge data,
                               final Object object,
                               final IServlet servlet) {
        // Same flow as the POST overloads, except that the 200 path stores no token.
        sendPutRequest(url, data, new Gson().toJson(object), servlet);
    }

    public void sendPutRequest(final String url,
                               final DataBridge data,
                               final String body,
                               final IServlet servlet) {
        sendPutRequest(new Consumer<Response<ResponseBody>>() {
            @Override
            public void accept(Response<ResponseBody> response) throws Exception {

                try {
                    int code = response.code();

                    if (code == HttpURLConnection.HTTP_OK) {
                        String bodyStr = response.body().string();
                        data.setResultCode(10000);
                        data.setPlainResult(bodyStr);
                        servlet.receive(data);
                        handleErrorToken(code, response, bodyStr);
                    } else {
                        handleErrorToken(code, response);
                        data.setResultCode(code);
                        servlet.receive(data);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "request error : " + e.getMessage());
                    data.setResultCode(-10000);
                    servlet.receive(data);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Log.e(TAG, "request error : " + throwable.getMessage());
                data.setResultCode(-10000);
                servlet.receive(data);
            }
        }, url, body);
    }

    public void sendPutRequest(Consumer<Response<ResponseBody>> onSuccess,
                               Consumer<Throwable> onError,
                               String url,
                               String str) {
        RequestBody requestBody = RequestBody.create(JSON, str);
        Disposable disposable = apiService.sendPutRequest(url, requestBody)
                .subscribeOn(Schedulers.io())
                .subscribe(onSuccess, onError);
        compositeDisposable.add(disposable);
    }

    /**
     * Mirrors the POST handler, including storing the "token" header on a 200; body is sent as
     * JSON with the DELETE request.
     */
    public void sendDeleteRequest(String url,
                                  final DataBridge data,
                                  String body,
                                  final IServlet servlet) {
        sendDeleteRequest(new Consumer<Response<ResponseBody>>() {
            @Override
            public void accept(Response<ResponseBody> response)
                    throws Exception {
                try {
                    String token = response.headers().get("token");
                    int code = response.code();
                    Log.e(TAG, "ResponseBody code:" + code);
                    if (code == HttpURLConnection.HTTP_OK) {
                        String bodyStr = response.body().string();
                        data.setResultCode(10000);
                        data.setPlainResult(bodyStr);
                        data.setToken(token);
                        servlet.receive(data);
                        handleErrorToken(code, response, bodyStr);
                    } else {
                        handleErrorToken(code, response);
                        data.setResultCode(code);
                        servlet.receive(data);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "request error" + e.getMessage());
                    data.setResultCode(-10000);
                    servlet.receive(data);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Log.e(TAG, "request error" + throwable.getMessage());
                data.setResultCode(-10000);
                servlet.receive(data);
            }
        }, url, body);
    }

    public void sendDeleteRequest(Consumer<Response<ResponseBody>> onSuccess,
                                  Consumer<Throwable> onError,
                                  String url,
                                  String str) {
        RequestBody requestBody = RequestBody.create(JSON, str);
        Disposable disposable = apiService.sendDeleteRequest(url, requestBody)
                .subscribeOn(Schedulers.io())
                .subscribe(onSuccess, onError);
        compositeDisposable.add(disposable);
    }

    /**
     * Only these five codes trigger onKickedOut. The code comes from the JSON body when one was
     * parsed, otherwise it is the HTTP status. errorTokenInfo is set only for 1409 and is null for
     * the other four.
     */
    private void handleErrorToken(int code, KickInfo errorTokenInfo) {
        if (code == 1308
                || code == 1309
                || code == 1401
                || code == 1402
                || code == 1409) {
            AccountManager.getInstance().onKickedOut(errorTokenInfo);
        }
    }

    /**
     * For responses whose body has not been read yet; the empty string makes the three-argument
     * overload read the body itself.
     */
    public void handleErrorToken(int code, Response<ResponseBody> response) {
        handleErrorToken(code, response, "");
    }

    public void handleErrorToken(int code,
                                 Response<ResponseBody> response,
                                 String responseBodyStr) {
        try {
            // When logged out, nothing is parsed and no kick-out can happen.
            if (!LoginHelper.isLogin()) {
                return;
            }

            // Retrofit fills body() only for successful responses and errorBody() otherwise, so
            // this picks whichever one carries the text.
            ResponseBody body = response.body() != null
                    ? response.body() : response.errorBody();
            KickInfo errorTokenInfo = null;
            if (body != null) {
                CommonResponseBody commonResponseBody;
                Gson gson = new Gson();
                // Reads the body only when the caller passed no text. On a 200 the caller has
                // already consumed the body and passes its text, so bodyStr stays "" and the
                // passed text is used.
                String bodyStr = TextUtils.isEmpty(responseBodyStr) ? body.string() : "";
                if (!TextUtils.isEmpty(bodyStr)) {
                    responseBodyStr = bodyStr;
                }
                if (!TextUtils.isEmpty(responseBodyStr)) {
                    commonResponseBody = gson.fromJson(responseBodyStr, CommonResponseBody.class);
                    if (commonResponseBody != null) {
                        // The JSON error code replaces the HTTP status, so a 200 whose body
                        // carries 1401 still leads to a kick-out.
                        code = commonResponseBody.getErrorCode();
                        if (commonResponseBody.getErrorCode() == 1409) {
                            // Only for 1409 is the data field parsed again, as KickInfo, and
                            // passed to onKickedOut.
                            errorTokenInfo = new Gson().fromJson(commonResponseBody.getData(), KickInfo.class);
                        }
                    }
                }
            }
            handleErrorToken(code, errorTokenInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
