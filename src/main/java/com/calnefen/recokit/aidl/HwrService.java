/*
 * Runs the recognition engine inside a bound service and exposes it to clients through an
 * HwrManager.Stub. onCreate builds the IinkRecognizer and hooks its listener, and onBind stores
 * the language and certificate from the binding Intent. registerOnResultListener then passes both
 * to the engine's recognizeImage. Each remote call maps to one engine call, and engine results go
 * to the last registered HwrCallback, being dropped while none is registered. Paths sent in chunks
 * gather in pendingPaths until the final chunk arrives.
 */
package com.calnefen.recokit.aidl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.calnefen.recokit.script.iink.IinkRecognizer;
import com.calnefen.rydrawing.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import hwr.RecoListener;

public class HwrService extends Service {
    private static final String TAG = "HwrService";

    public static final String EXTRA_LAN = "lan";
    public static final String EXTRA_CERTIFICATE = "certificate";

    private IinkRecognizer engine;
    /**
     * Set in onDestroy just before the process is killed.
     */
    private AtomicBoolean destroyed;
    private HwrCallback resultListener;
    private Binder binder;
    private String lan;
    private byte[] certificate;

    /**
     * Collects paths from addLargePaths across calls; the engine's progress, success and error
     * callbacks empty it.
     */
    private ArrayList<DrawingPath> pendingPaths;

    {
        destroyed = new AtomicBoolean(false);
        pendingPaths = new ArrayList<>();

        // Built in the instance initializer, before onCreate. Its methods read engine only when
        // called, and by then onCreate has set it, because the system creates the service before
        // binding to it.
        binder = new HwrManager.Stub() {
            @Override
            public void addLargePaths(List<DrawingPath> paths, boolean isLast) throws RemoteException {
                // The whole accumulated list, as this same object, is passed to the engine on the
                // last chunk. For example, chunks of 3 and then 2 paths, with isLast set on the
                // second, hand 5 paths to addPaths.
                pendingPaths.addAll(paths);
                LogUtils.debug(TAG, "addLargePaths: " + isLast);

                if (isLast) {
                    // 识别结果回调在Listener中
                    engine.addPaths(pendingPaths);
                }
            }

            @Override
            public void cancel() throws RemoteException {
                LogUtils.debug(TAG, "cancel: ");
                engine.cancel();
            }

            @Override
            public void clear() throws RemoteException {
                LogUtils.debug(TAG, "clear: ");
                engine.clear();
            }

            @Override
            public void setRecoLanguage(String lan) throws RemoteException {
                LogUtils.debug(TAG, "setRecoLanguage: " + lan);
                engine.loadModel(lan);
            }

            @Override
            public void convertWaitForIdle() throws RemoteException {
                LogUtils.debug(TAG, "convertWaitForIdle: ");
                engine.start();
            }

            @Override
            public void convert() throws RemoteException {
                LogUtils.debug(TAG, "convert: ");
                engine.stop();
            }

            @Override
            public void addDrawingPathList(List<DrawingPath> drawingPaths) throws RemoteException {
                // 识别结果回调在Listener中
                LogUtils.debug(TAG, "addDrawingPathList: remote" + Thread.currentThread().getName());
                // The cast holds for calls arriving through onTransact, which builds an ArrayList.
                // An in-process caller gets this Stub directly from asInterface and passes its own
                // list object.
                engine.addPaths((ArrayList<DrawingPath>) drawingPaths);
            }

            @Override
            public void addDrawingPath(DrawingPath path) throws RemoteException {
                LogUtils.debug(TAG, "addDrawingPath: ");
                engine.addPath(path);
            }

            @Override
            public void registerOnResultListener(HwrCallback listener) throws RemoteException {
                LogUtils.debug(TAG, "registerOnResultListener: " + listener);
                // A new registration replaces the previous listener, and recognizeImage receives
                // the language and certificate that onBind stored.
                resultListener = listener;
                engine.recognizeImage(getApplicationContext(), certificate, lan);
            }

            @Override
            public void release() throws RemoteException {
                LogUtils.debug(TAG, "release: ");
                engine.release();
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.debug(TAG, "onBind: " + binder);

        // Both extras are null when the caller did not set them, and they reach the engine
        // unchecked. The engine starts when the client registers its callback, so that a
        // certificate refused at the start reaches the client as onCreateEngineError.
        lan = intent.getStringExtra(EXTRA_LAN);
        certificate = intent.getByteArrayExtra(EXTRA_CERTIFICATE);

        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.debug(TAG, "onCreate: ");
        engine = new IinkRecognizer();
        // Engine callbacks empty pendingPaths before forwarding to the client. A RemoteException
        // from a client that is gone is printed and dropped.
        engine.registerOnResultListener(new RecoListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(String recoResultStr) {
                // Progress text from the engine reaches the client through onCreateEngineError.
                LogUtils.debug(TAG, "onCreateEngineError: " + recoResultStr);
                pendingPaths.clear();
                try {
                    if (resultListener != null) {
                        resultListener.onCreateEngineError(recoResultStr);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {

            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onSuccess(String recoResultStr) {
                LogUtils.debug(TAG, "onReconResultGet: " + recoResultStr + resultListener);
                pendingPaths.clear();
                try {
                    if (resultListener != null) {
                        resultListener.onReconResultGet(recoResultStr);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError() {
                pendingPaths.clear();
                LogUtils.debug(TAG, "onError: ");
                try {
                    if (resultListener != null) {
                        resultListener.onError();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtils.debug(TAG, "onUnbind: ");
        // Returns Service's default of false, so onRebind is not requested for later bindings.
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        LogUtils.debug(TAG, "onDestroy: ");
        super.onDestroy();
        destroyed.set(true);
        // Ends the whole process hosting this service, so every other component and thread in that
        // process stops too.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
