/*
 * Registered with ARouter under "/note/service", this service links the note app's lifecycle
 * callbacks to a set of singleton managers. init starts the Sonic web engine in the background and
 * initializes the BLE, update, COS, operation-card, DFU, analytics and note-copy managers. Link
 * requests travel through the RxBus: postNoteEvent posts either a sticky LinkItem or a plain
 * FileItem, and the subscription made in attach consumes the sticky LinkItem and hands it to
 * NoteCopyManager. Cloud state follows the user: onUserDataLoaded initializes CloudManager, and
 * onLogout releases it. init obtains NoteCopyManager with a context, while attach, onLogin and
 * destroy use requireInstance, which takes no context.
 */
package com.calnefen.rydrawing.component;

import android.content.Context;
import android.content.res.Configuration;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.calnefen.rydrawing.ad.AdManager;
import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.cloud.CloudManager;
import com.calnefen.rydrawing.cloud.CosManager;
import com.calnefen.rydrawing.cloud.NoteCopyManager;
import com.calnefen.rydrawing.cloud.model.UserCloudCapacity;
import com.calnefen.rydrawing.cloud.model.UserConfig;
import com.calnefen.rydrawing.operation.OperationCardManager;
import com.calnefen.rydrawing.sonic.SonicRuntimeImpl;
import com.calnefen.rydrawing.update.DfuUpdateManager;
import com.calnefen.rydrawing.update.UpdateManager;
import com.calnefen.rydrawing.utils.CommonUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.helpers.Analytics;
import com.tencent.sonic.sdk.SonicConfig;
import com.tencent.sonic.sdk.SonicEngine;
import com.tencent.sonic.sdk.SonicSession;
import com.tencent.sonic.sdk.SonicSessionConfig;
import com.trello.rxlifecycle2.android.ActivityEvent;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import app.data.model.FileItem;
import app.data.model.LinkItem;
import app.data.model.RxBus;

@Route(path = "/note/service")
public class NoteServiceImpl implements NoteService {
    private static final String TAG = "NoteServiceImpl";

    @Override
    public void attach(BaseActivity activity) {
        // A sticky subscription also receives a LinkItem that was posted before attach ran.
        // bindUntilEvent(PAUSE) disposes the subscription when the activity pauses, so handling
        // starts again only with another attach call.
        RxBus.getInstance().toObservableSticky(LinkItem.class).compose(activity
                .bindUntilEvent(ActivityEvent.PAUSE))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<LinkItem>() {
                    @Override
                    public void accept(LinkItem linkItem) throws Exception {
                        // When the activity is not resumed, the event is left in the bus without
                        // being handled, so a later sticky subscriber can still receive it.
                        if (!activity.isResumed()) return;
                        NoteCopyManager.requireInstance().handleCopyRequest(linkItem.sign, linkItem.noteId, linkItem.oprNo);
                        // The sticky event is removed only after handling, so the same copy
                        // request is not replayed to the next attach.
                        RxBus.getInstance().removeStickyEvent(LinkItem.class);
                    }
                });

    }

    @Override
    public void onKickConfirmed(Context context) {
        AdManager.getDefault(context).dismiss();
    }


    @Override
    public void onLogin(int noteNum) {

        NoteCopyManager.requireInstance().unregisterEventSubscriber();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        CloudManager.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void init(Context context) {
        // startSonicEngine works on the computation scheduler, so init returns before the store
        // page session is pre-created.
        startSonicEngine(context);
        BleManager.initialize(context);
        UpdateManager.initialize(context);
        CosManager.initInstance(context);
        OperationCardManager.initialize(context);
        DfuUpdateManager.initialize(context);
        Analytics.init(context);
        // This is the one place that passes a context to NoteCopyManager; the other methods here
        // use requireInstance.
        NoteCopyManager.getInstance(context);
    }

    @Override
    public void destroy() {
        BleManager.getInstance().destroy();
        UpdateManager.getInstance().destroy();
        OperationCardManager.getInstance().destroy();
        NoteCopyManager.requireInstance().dispose();
    }

    @Override
    public UserCloudCapacity getCloudCapacity() {
        return CloudManager.getInstance().getCapacity();
    }

    @Override
    public void onUserDataLoaded() {
        CloudManager.getInstance().init();
    }

    @Override
    public void onLogout() {
        CloudManager.getInstance().release();
    }

    @Override
    public void prepare() {
        UserConfig.getInstance().initConfig();
    }

    @Override
    public void checkUpdate() {
        UpdateManager.getInstance().checkUpdate();
    }

    @Override
    public void postNoteEvent(String uri, String viewAction, int closeWindow, boolean sticky) {
        // A sticky LinkItem stays in the bus until the attach subscriber removes it. A FileItem
        // reaches only the subscribers that exist at the moment it is posted.
        if (sticky) {
            LinkItem cardItem = new LinkItem(uri, viewAction, closeWindow);
            RxBus.getInstance().postSticky(cardItem);
        } else {
            FileItem fileItem = new FileItem(uri, viewAction, closeWindow);
            RxBus.getInstance().post(fileItem);
        }
    }


    @Override
    public void setLoggingOut(boolean isRecycler) {
        // Any exception from the BLE calls is printed and swallowed, so the logout flow goes on.
        try {
            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().disconnectDevice(isRecycler);
            }
            // Auto-connect is set to true and scanning is stopped even when no device was
            // connected.
            BleManager.getInstance().setAutoConnect(true);
            BleManager.getInstance().stopScan();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The store page made ahead of time names the language in its address: the one made in the
     * old language is dropped and the page is made again in the new one, for the store tab of the
     * home screen the language screen starts again.
     */
    @Override
    public void onLanguageChanged() {
        SonicSession session = SonicEngine.getInstance().createSession(CommonUtils.getStoreUrl(),
                new SonicSessionConfig.Builder().build());
        // A session is destroyed only when createSession returned one.
        if (session != null) {
            session.destroy();
        }
        // The app context is used because this callback receives no context. Since the engine
        // already exists by now, startSonicEngine only pre-creates the store session again.
        startSonicEngine(AppGlobals.getAppContext());
    }

    /**
     * Creates the SonicEngine singleton if it does not exist, then polls it for availability, then
     * pre-creates a session for the store URL with local-server support. The boolean from
     * preCreateSession is emitted, and the subscriber only logs it.
     */
    private void startSonicEngine(Context context) {
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                // The instance is created only when getInstance is not yet allowed, so later calls
                // reuse the existing engine.
                boolean canGetInstance = SonicEngine.isGetInstanceAllowed();
                if (!canGetInstance) {
                    // The application context is passed, so the engine does not keep the context
                    // given to init.
                    SonicEngine.createInstance(new SonicRuntimeImpl(context.getApplicationContext()), new SonicConfig.Builder().build());
                }
                SonicSessionConfig.Builder builder = new SonicSessionConfig.Builder();
                builder.setSupportLocalServer(true);

                boolean isReady = false;
                int i = 0;
                int times = 8;

                // wait briefly until the engine becomes available
                while (!isReady && i++ < times) {
                    // The loop makes at most 8 checks and sleeps 50 ms only after a failed one, so
                    // the worst case is 400 ms. Traced: ready on the first check leaves i = 1,
                    // because the short-circuit skips i++. Never ready ends with i = 9. In both
                    // cases the code goes on to preCreateSession.
                    isReady = SonicEngine.getInstance().isSonicAvailable();
                    if (!isReady) {
                        Thread.sleep(50);
                    }

                }
                LogUtils.info(TAG, "startSonicEngine i = " + i);

                String url = CommonUtils.getStoreUrl();
                // Exceptions from preCreateSession are only logged, so neither onNext nor
                // onComplete fires. The error consumer therefore sees only failures thrown earlier
                // in subscribe, such as an interrupted sleep.
                try {
                    emitter.onNext(SonicEngine.getInstance().preCreateSession(url, builder.build()));
                    emitter.onComplete();
                } catch (Exception e) {
                    LogUtils.info(TAG, "startSonicEngine e = " + e.getMessage());
                }
            }
        })

                .subscribeOn(Schedulers.computation())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        // aBoolean is the result of preCreateSession.
                        LogUtils.info(TAG, "startSonicEngine " + (aBoolean ? "success" : "fail"));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                        LogUtils.info(TAG, "startSonicEngine: error = " + throwable.getMessage());
                    }
                });

    }

}
