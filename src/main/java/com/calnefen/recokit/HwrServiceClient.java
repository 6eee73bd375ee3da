/*
 * Client-side singleton that binds to HwrService, a bound Android service, and passes handwriting
 * strokes and commands to it through the HwrManager binder interface. recognizeImage starts the
 * binding. onServiceConnected stores the HwrManager proxy and registers an HwrCallback that relays
 * engine events to the single RecoListener set by registerOnResultListener. Until that connection
 * arrives hwrManager is null, and the command methods send nothing. Each command's remote call
 * runs in an RxJava Observable on the io scheduler and is tracked in a CompositeDisposable, which
 * release() clears along with the binding. Saving recognition results is handed to
 * RecoResultDbHelper.
 */
package com.calnefen.recokit;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.recokit.aidl.HwrManager;
import com.calnefen.recokit.aidl.HwrService;
import com.calnefen.recokit.aidl.HwrCallback;
import com.calnefen.rydrawing.db.RecoResultDbHelper;
import com.calnefen.rydrawing.model.RecoResult;
import com.calnefen.rydrawing.utils.DeviceProfileUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.umeng.analytics.MobclickAgent;

import hwr.HwrRecognizer;
import hwr.RecoListener;
import hwr.RecoResultStore;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public final class HwrServiceClient implements HwrRecognizer, RecoResultStore {

    private static final String TAG = "HWR";
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed object
     * to other threads.
     */
    private volatile static HwrServiceClient instance;
    /**
     * Binder proxy to the service; null until onServiceConnected runs and again after release().
     * Every command checks it before use.
     */
    private HwrManager hwrManager;
    /**
     * Set by recognizeImage and used both for unbindService in release() and for the analytics
     * event in the oversized-transaction path.
     */
    private Context context;
    /**
     * Single receiver for every service and error callback. It can be null at any time, so each
     * use is guarded by a null check.
     */
    private RecoListener resultListener;
    /**
     * Holds the return value of bindService, so it is true only when the system accepted the bind
     * request, not when the connection has arrived.
     */
    private boolean isServiceBound;
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Kept so release() can unbind with the same ServiceConnection object that was passed to
     * bindService.
     */
    private ServiceConnection serviceConnection;

    private HwrServiceClient() {
    }

    /**
     * Sends one chunk through addLargePaths. Any exception is reported to the listener instead of
     * being thrown, so the chunking loop in addDrawingPathList goes on to the next chunk after a
     * failure.
     */
    private void sendDrawingPaths(List<DrawingPath> drawingPathList, boolean isRecognizeAfterAdd) {
        try {
            hwrManager.addLargePaths(drawingPathList, isRecognizeAfterAdd);
        } catch (Exception e) {
            e.printStackTrace();
            if (null != resultListener) {
                resultListener.onFailure(e);
            }
        }

    }

    private void bindHwrService(Context context, byte[] certificate, String... language) {
        LogUtils.debug(TAG, "bindHwrService: mIsServiceBound" + isServiceBound);
        // release() nulls context, the listener and the singleton reference, so context and the
        // singleton are set again here for the later unbindService and analytics calls. A listener
        // must be registered again to get callbacks from the new binding.
        if (isServiceBound) {
            release();
            this.context = context;
            instance = this;
        }
        // The service receives the language and certificate as the Intent extras "lan" and
        // "certificate".
        Intent intent = new Intent(context, HwrService.class);
        String lan;
        // The first varargs entry is used only when it is present and non-empty. Otherwise the
        // current code comes from RecognitionLanguageManager, which throws if initialize() has not
        // been called.
        if (language != null
                && language.length > 0
                && !language[0].isEmpty()) {
            lan = language[0];
        } else {
            lan = RecognitionLanguageManager.getInstance().getCurrentLanguageName();
        }
        LogUtils.debug(TAG, "bindHwrService: LANGUAGE" + lan);
        intent.putExtra("lan", lan);
        intent.putExtra("certificate", certificate);
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                LogUtils.debug(TAG, "onServiceConnected: ");
                // Converts the raw IBinder into the HwrManager proxy. From this point isHwrReady()
                // returns true.
                hwrManager = HwrManager.Stub.asInterface(service);
                try {
                    LogUtils.debug(TAG, "onServiceConnected:  mHwrManager.registerOnResultListener");
                    hwrManager.registerOnResultListener(new HwrCallback.Stub() {
                        @Override
                        public void onCreateEngineError(String msg) throws RemoteException {
                            // Engine creation errors are passed to the listener's onProgress with
                            // the message, not to onError or onFailure.
                            LogUtils.debug(TAG, "onCreateEngineError: " + msg + resultListener);
                            if (null != resultListener) {
                                resultListener.onProgress(msg);
                            }
                        }

                        @Override
                        public void onReconResultGet(String result) throws RemoteException {
                            LogUtils.debug(TAG, "onResult: " + result + resultListener);
                            if (null != resultListener) {
                                resultListener.onSuccess(result);
                            }
                        }

                        @Override
                        public void onError() throws RemoteException {
                            LogUtils.debug(TAG, "onError: ");
                            if (null != resultListener) {
                                resultListener.onError();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    if (null != resultListener) {
                        resultListener.onFailure(e);
                    }
                }
                // Runs even when registering the callback failed, so a listener can receive
                // onFailure and then onFinish from the same connection.
                if (null != resultListener) {
                    // 通知调用方绑定成功
                    resultListener.onFinish();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                LogUtils.debug(TAG, "onServiceDisconnected: ");
                if (null != resultListener) {
                    // A lost connection is reported as onStart. hwrManager is not cleared here, so
                    // later commands still go to the old proxy.
                    resultListener.onStart();
                }
            }
        };
        // bindService is asynchronous: this returns before onServiceConnected, so commands issued
        // right after recognizeImage still find hwrManager null.
        isServiceBound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Called only from release(), so the next getInstance() builds a new client.
     */
    private static void clearInstance() {
        instance = null;
    }

    public static HwrServiceClient getInstance() {
        if (instance == null) {
            synchronized (HwrServiceClient.class) {
                if (instance == null) {
                    instance = new HwrServiceClient();
                }
            }
        }
        return instance;
    }

    /**
     * Runs on the io scheduler. When isRecognizeAfterAdd is true the service is cleared first, and
     * then the whole list is sent in one transaction. A null list, or no connection yet, returns
     * without sending.
     */
    public void addDrawingPathList(final List<DrawingPath> pathList, final boolean isRecognizeAfterAdd) {
        LogUtils.debug(TAG, "addDrawingPathList: " + hwrManager);
        if (null == hwrManager || null == pathList) {
            return;
        }
        Observable<Boolean> observable = Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                // Captured before the loop so the loop can tell which path is the last one and
                // send the remaining chunk.
                int size = pathList.size();
                try {
                    if (isRecognizeAfterAdd) {
                        hwrManager.clear();
                    }
                    hwrManager.addDrawingPathList(pathList);
                } catch (TransactionTooLargeException tooLargeException) {
                    // Too large for a single binder transaction: resend in chunks of about 5000 points
                    List<DrawingPath> pathsToSend = new ArrayList<>(pathList.size() / 3);
                    int count = 0;
                    int countSize = 0;
                    int totalPointSize = 0;
                    // Example with paths of 3000, 3000 and 1000 points: after the second path
                    // countSize is 6000, so the first two go out with false and the count resets.
                    // The third path is the last (count 3 equals size 3), so it goes out with
                    // true, and totalPointSize ends at 7000.
                    for (DrawingPath path : pathList) {
                        count++;
                        pathsToSend.add(path);
                        int pointCount = path.getPointCount();
                        countSize += pointCount;
                        // The final chunk is always sent with true, whatever isRecognizeAfterAdd
                        // was, and the loop stops here even if that chunk is under 5000 points.
                        if (count >= size) {
                            sendDrawingPaths(pathsToSend, true);
                            totalPointSize += countSize;
                            break;
                        }
                        if (countSize >= 5000) {
                            sendDrawingPaths(pathsToSend, false);
                            // The same list object is reused for the next chunk after each send.
                            pathsToSend.clear();
                            totalPointSize += countSize;
                            countSize = 0;
                        }
                    }
                    MobclickAgent.onEvent(context, "transaction_too_large", DeviceProfileUtils.getModel() + DeviceProfileUtils.getSdkVersion() + "    totalPoints:  " + totalPointSize);
                    LogUtils.error(TAG, "addDrawingPathList points count is ; " + totalPointSize);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    LogUtils.error(TAG, "addDrawingPathList points count is RemoteException" + e1.toString());
                    if (null != resultListener) {
                        resultListener.onFailure(e1);
                    }
                }
            }
        });
        // Subscribed with no observer, because errors are handled inside the task. The Disposable
        // is kept so release() can cancel pending work.
        addDisposable(observable.subscribeOn(Schedulers.io()).subscribe());
    }

    @Override
    public void addResult(RecoResult result) {
        // A null result is ignored. Otherwise the stored record is updated through
        // RecoResultDbHelper.
        if (result != null) {
            RecoResultDbHelper.updateResult(result);
        }
    }

    @Override
    public void removeResult(RecoResult result) {
        RecoResultDbHelper.saveResult(result);
    }

    @Override
    public void recognizeImage(Context context, byte[] certificate, String language) {
        this.context = context;
        LogUtils.debug(TAG, "start init");
        // The measured time covers only the bind request, not the service connection, which
        // arrives later on onServiceConnected.
        long currentTimeMillis = System.currentTimeMillis();
        bindHwrService(context, certificate, language);
        LogUtils.debug(TAG, "init cost : " + (System.currentTimeMillis() - currentTimeMillis));
    }

    @Override
    public void cancel() {
        LogUtils.debug(TAG, "cancel: ");
        if (null == hwrManager) {
            return;
        }
        // Same pattern as clear, stop and loadModel: a remote call on the io thread whose failure
        // goes to the listener's onFailure.
        Observable<Boolean> observable = Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                try {
                    hwrManager.cancel();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (null != resultListener) {
                        resultListener.onFailure(ex);
                    }
                }
            }
        });
        addDisposable(observable.subscribeOn(Schedulers.io()).subscribe());
    }

    @Override
    public void clear() {
        LogUtils.debug(TAG, "clear: " + hwrManager);
        if (null == hwrManager) {
            return;
        }
        Observable<Boolean> observable = Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                try {
                    hwrManager.clear();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (null != resultListener) {
                        resultListener.onFailure(ex);
                    }
                }
            }
        });
        addDisposable(observable.subscribeOn(Schedulers.io()).subscribe());
    }

    /**
     * Loads the latest result for noteUuid, empties its text, moves it to the ralation id with a
     * count of 0, and writes it back. Nothing happens when no result exists.
     */
    public void resetRecoResult(final String noteUuid, final String ralation) {
        final RecoResult recoResult = getResult(noteUuid);
        if (recoResult != null) {
            recoResult.setRecoText("");
            recoResult.setNoteUuid(ralation);
            recoResult.setRecoNum(0);
            RecoResultDbHelper.updateResult(recoResult);
        }
    }

    /**
     * Forwards the model string to the service's setRecoLanguage. It has no effect on
     * RecognitionLanguageManager's stored selection.
     */
    @Override
    public void loadModel(final String model) {
        if (null == hwrManager) {
            return;
        }
        Observable<Boolean> observable = Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                try {
                    hwrManager.setRecoLanguage(model);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (null != resultListener) {
                        resultListener.onFailure(ex);
                    }
                }
            }
        });
        addDisposable(observable.subscribeOn(Schedulers.io()).subscribe());
    }

    @Override
    public void start() {
        LogUtils.debug(TAG, "convertWaitForIdle: ");
        // Unlike the other commands, the task is always scheduled, and the null check on
        // hwrManager runs later on the io thread.
        Observable<Boolean> observable = Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                if (null == hwrManager) {
                    return;
                }
                try {
                    hwrManager.convertWaitForIdle();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (null != resultListener) {
                        resultListener.onFailure(ex);
                    }
                }
            }
        });
        addDisposable(observable.subscribeOn(Schedulers.io()).subscribe());
    }

    @Override
    public void stop() {
        if (null == hwrManager) {
            return;
        }
        Observable<Boolean> observable = Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                try {
                    LogUtils.debug(TAG, "convert: ");
                    hwrManager.convert();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (null != resultListener) {
                        resultListener.onFailure(ex);
                    }
                }
            }
        });
        addDisposable(observable.subscribeOn(Schedulers.io()).subscribe());
    }

    @Override
    public void addPaths(List<DrawingPath> pathList) {
        addDrawingPathList(pathList, false);
    }

    @Override
    public void addPath(final DrawingPath path) {
        if (null == hwrManager) {
            return;
        }
        Observable<Boolean> observable = Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                try {
                    // Logs the point count of the path, so path.getPoints() must not be null here.
                    LogUtils.debug(TAG, "addDrawingPath: " + hwrManager + path.getPoints().size());
                    hwrManager.addDrawingPath(path);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (null != resultListener) {
                        resultListener.onFailure(ex);
                    }
                }
            }
        });
        addDisposable(observable.subscribeOn(Schedulers.io()).subscribe());
    }

    @Override
    public RecoResult getResult(String noteUuid) {
        return RecoResultDbHelper.getLatestResult(noteUuid);
    }

    @Override
    public void deleteResult(String noteUuid) {
        RecoResultDbHelper.removeByNoteUuid(noteUuid);
    }

    @Override
    public void registerOnResultListener(RecoListener resultListener) {
        LogUtils.debug(TAG, "registerOnResultListener: " + resultListener);
        // Replaces any earlier listener. release() sets it back to null, so it must be registered
        // again after each rebind.
        this.resultListener = resultListener;
    }

    /**
     * Unbinds only when bound. It then drops context, listener and singleton and
     * disposes pending tasks, so a new bind is needed before further calls.
     */
    @Override
    public void release() {
        LogUtils.debug(TAG, "release: ");
        if (isServiceBound) {
            context.unbindService(serviceConnection);
            isServiceBound = false;
        }
        hwrManager = null;
        context = null;
        resultListener = null;
        // clear() disposes the tracked tasks but leaves the container usable, so addDisposable
        // still works after a rebind.
        disposables.clear();
        clearInstance();
    }

    /**
     * True only between onServiceConnected and release().
     */
    public boolean isHwrReady() {
        return hwrManager != null;
    }

    protected void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }
}
