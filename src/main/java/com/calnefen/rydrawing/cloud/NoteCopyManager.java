/*
 * Singleton that drives copying a shared note into the user's own cloud space. A FileItem posted
 * on RxBus starts handleCopyRequest 800 ms later on the main thread. That method stores the sign,
 * note id and operation number, then either opens the login screen or downloads the note's
 * thumbnail and opens a preview activity with those values. copyNote calls the server copy API on
 * an io thread, runs a move task that writes the returned cluster locally, and reports the outcome
 * with toasts. Busy and idle state are posted as ValueHolder events, and every subscription lives
 * in one CompositeDisposable that dispose() ends for good.
 */
package com.calnefen.rydrawing.cloud;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.account.GlideApp;
import com.calnefen.rydrawing.base.DrawingApplication;
import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.cloud.automachine.CheckCloudNewDataStep;
import com.calnefen.rydrawing.cloud.automachine.CloudDbManager;
import com.calnefen.rydrawing.cloud.model.ShareNoteThumbnail;
import com.calnefen.rydrawing.cloud.network.CloudConnectClient;
import com.calnefen.rydrawing.cloud.proto.SimpleRespProto;
import com.calnefen.rydrawing.cloud.task.MoveNoteTask;
import com.calnefen.rydrawing.cloud.task.TaskExecutor;
import com.calnefen.rydrawing.model.NotesUpdate;
import com.calnefen.rydrawing.net.ServerSetting;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.servlet.CommonResponseBody;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.NetworkUtils;
import com.calnefen.rydrawing.utils.helpers.Analytics;
import com.calnefen.rydrawing.widget.ToastUtil;
import com.calnefen.rydrawing.widget.dialog.CopyNotePreviewDialog;
import com.calnefen.rydrawing.widget.dialog.LoginDialog;

import app.db.DbHelper;
import app.data.model.FileItem;
import app.data.model.LinkItem;
import app.data.model.RxBus;
import app.data.model.StringHolder;
import app.data.model.ValueHolder;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class NoteCopyManager {

    private static final String TAG = "e";

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile NoteCopyManager instance;
    /**
     * Holds the bus and request subscriptions. After dispose(), any disposable added later is
     * disposed at once.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    private Context context;
    private DrawingApplication session;

    /**
     * Parameters of the request in progress, set by handleCopyRequest and passed as extras to the
     * login or preview activity.
     */
    private String sign;
    private String noteId;
    private int oprNo;

    /**
     * Kept separately so a new request can cancel the previous one of the same kind before
     * starting.
     */
    private io.reactivex.disposables.Disposable thumbnailDisposable;
    private io.reactivex.disposables.Disposable copyDisposable;
    private static final int DEFAULT_FLAG = 1;
    /**
     * Last downloaded thumbnail, cleared at each new request and exposed through getThumbnail.
     */
    private Bitmap thumbnail;
    /**
     * Reset to null by each new request; unregisterEventSubscriber posts it when set.
     */
    private LinkItem eventSubscriber;

    /**
     * getInstance passes the application context, so this long-lived object does not hold an
     * activity.
     */
    private NoteCopyManager(Context context) {
        this.context = context;
        session = AppGlobals.getApplication();

        // FileItem events are handled 800 ms after posting, on the main thread, where the login or
        // preview activity is started.
        disposables.add(RxBus.getInstance().toObservable(FileItem.class).delay(800L, TimeUnit.MILLISECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<FileItem>() {
                    @Override
                    public void accept(FileItem stringHolder) throws Exception {
                        handleCopyRequest(stringHolder.sign, stringHolder.noteId, stringHolder.oprNo);
                    }
                }));

        // Each StringHolder on the bus logs an analytics event and shows the save-success toast;
        // the holder's content is not read.
        disposables.add(RxBus.getInstance().toObservable(StringHolder.class).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<StringHolder>() {
                    @Override
                    public void accept(StringHolder stringHolder) throws Exception {
                        Analytics.getInstance().logEvent("tap_save_to_my_rowrite");
                        ToastUtil.makeToastFromResource(context, R.string.social_share_save_page_success, Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    /**
     * Never creates the instance; it throws until getInstance has run once.
     */
    public static NoteCopyManager requireInstance() {
        if (instance == null) {
            throw new RuntimeException("You have to call initialize() first!!!");
        }
        return instance;
    }

    /**
     * Blocks until Glide finishes, so it is only called from the io-thread flatMap in
     * fetchNoteThumbnail. Integer.MIN_VALUE for both sizes is Glide's original-size value, so the
     * image is not downscaled. A null or empty URL, or any load failure, gives null.
     */
    private Bitmap loadBitmap(Context context, String thumbUrl) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(thumbUrl)) {
            try {
                bitmap = GlideApp.with(context)
                        .asBitmap()
                        .load(ServerSetting.resolve(thumbUrl))
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.AUTOMATIC)
                        .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                        .submit()
                        .get();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Converts the copied cluster to a NotesUpdate and runs one MoveNoteTask with a null parent
     * uuid. The task is added to the list the executor already holds before runTasks is called.
     * This runs on the io thread of copyNote.
     */
    private void syncCluster(SimpleRespProto.Cluster cluster) {
        NotesUpdate notesUpdate = CheckCloudNewDataStep.toNotesUpdate(cluster);
        List baseTaskList = new ArrayList<>();
        TaskExecutor taskExecutor = new TaskExecutor(baseTaskList, 1, true);
        CloudDbManager cloudDbManager = new CloudDbManager(DbHelper.getInstance().getDaoSession());
        MoveNoteTask moveNoteTask = new MoveNoteTask(taskExecutor, notesUpdate, cloudDbManager);
        moveNoteTask.setParentUuid(null);
        baseTaskList.add(moveNoteTask);
        taskExecutor.runTasks();
    }

    /**
     * The outer check skips the lock once the instance exists, and the inner check stops two
     * threads from both creating one. The first caller's context fixes the application context
     * used from then on.
     */
    public static NoteCopyManager getInstance(Context context) {
        if (instance == null) {
            synchronized (NoteCopyManager.class) {
                if (instance == null) {
                    instance = new NoteCopyManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * string() consumes the body, so it is read once. The JSON envelope is unwrapped, then the
     * thumbnail data. Any failure or missing data gives an empty string, which loadBitmap treats
     * as no image.
     */
    private String parseThumbnailUrl(Response<ResponseBody> response) {
        ShareNoteThumbnail shareNoteThumbnail = null;
        try {
            String responseString = response.body().string();
            Gson gson = new Gson();
            CommonResponseBody simpleResponseBody = gson.fromJson(responseString, CommonResponseBody.class);
            if (simpleResponseBody != null && simpleResponseBody.getData() != null) {
                shareNoteThumbnail = gson.fromJson(simpleResponseBody.getData(), ShareNoteThumbnail.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return shareNoteThumbnail != null ? shareNoteThumbnail.thumbUrl : "";
    }

    /**
     * Posts idle before launching. The activity gets only the copy parameters; the bitmap, which
     * may be null, is reached through getThumbnail.
     */
    private void openPreview(Bitmap bitmap) {
        postStateIdle();
        thumbnail = bitmap;
        Intent intent = new Intent(context, CopyNotePreviewDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // NEW_TASK is needed because the context is the application context, not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("key_sign", sign);
        intent.putExtra("key_note_id", noteId);
        intent.putExtra("key_opr_no", oprNo);
        context.startActivity(intent);
    }

    private void openLoginPage() {
        // Unlike openPreview, this posts busy (0) before showing the login screen with the same
        // extras.
        postStateBusy();
        Intent intent = new Intent(context, LoginDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("key_sign", sign);
        intent.putExtra("key_note_id", noteId);
        intent.putExtra("key_opr_no", oprNo);
        context.startActivity(intent);
    }

    public void copyNote(String noteId, String sign, int oprNo) {
        // A repeated copy cancels any unfinished one and removes it from the composite, so only
        // the latest request shows a toast.
        if (copyDisposable != null && !copyDisposable.isDisposed()) {
            copyDisposable.dispose();
            disposables.delete(copyDisposable);
        }

        if (!NetworkUtils.isNetworkAvailable(context)) {
            ToastUtil.makeToastFromResource(context, R.string.system_msg_no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        // subscribeOn io puts both the network call and syncCluster in the flatMap on a background
        // thread; observeOn moves the result to the main thread for toasts.
        copyDisposable = CloudConnectClient.getInstance()
                .getCloudServerApi()
                .copyNote(noteId, sign, oprNo)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap(new Function<SimpleRespProto.SimpleClusterResp, ObservableSource<Integer>>() {
                    @Override
                    public ObservableSource<Integer> apply(SimpleRespProto.SimpleClusterResp simpleClusterResp) throws Exception {
                        int errorCode;
                        // A null response maps to -10000. Only code 0 writes the copied note
                        // locally.
                        if (simpleClusterResp != null) {
                            errorCode = simpleClusterResp.getErrorCode();
                            if (simpleClusterResp.getErrorCode() == 0) {
                                syncCluster(simpleClusterResp.getCluster());
                            }
                        } else {
                            errorCode = -10000;
                            LogUtils.error(TAG, "copyNoteAsync resultData IS null !!");
                        }
                        return Observable.just(errorCode);
                    }
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                               @Override
                               public void accept(Integer result) throws Exception {
                                   // 1601 gets its own already-exists toast, 0 shows nothing, and
                                   // any other value, for example -10000, shows the failure toast.
                                   if (1601 == result) {
                                       ToastUtil.makeToastFromResource(context, R.string.social_share_save_page_exist_tip, Toast.LENGTH_SHORT).show();
                                   } else if (result != 0) {
                                       ToastUtil.makeToastFromResource(context, R.string.social_share_save_page_fail, Toast.LENGTH_SHORT).show();
                                   }
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable e) throws Exception {
                                LogUtils.info(TAG, "onError = " + e.getMessage());
                                ToastUtil.makeToastFromResource(context, R.string.social_share_save_page_fail, Toast.LENGTH_SHORT).show();
                            }
                        });
        disposables.add(copyDisposable);
    }

    private void fetchNoteThumbnail(String noteId, String sign) {
        // Cancels an unfinished thumbnail download so its completion cannot open a second preview.
        if (thumbnailDisposable != null && !thumbnailDisposable.isDisposed()) {
            thumbnailDisposable.dispose();
            disposables.delete(thumbnailDisposable);
        }

        thumbnailDisposable = CloudConnectClient.getInstance()
                .getCloudServerApi()
                .getShareNoteThumbnail(noteId, sign)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap(new Function<Response<ResponseBody>, ObservableSource<Bitmap>>() {
                    @Override
                    public ObservableSource<Bitmap> apply(Response<ResponseBody> response) throws Exception {
                        // A non-200 status still reaches loadBitmap with a null URL, which returns
                        // null, so the stream completes empty.
                        int resultCode = response.code();
                        String thumbUrl = null;
                        if (resultCode == HttpURLConnection.HTTP_OK) {
                            thumbUrl = parseThumbnailUrl(response);
                        } else {
                            LogUtils.info(TAG, "downloadNoteThumbnail: resultCode = " + resultCode);
                        }
                        Bitmap bitmap = loadBitmap(context, thumbUrl);
                        // An empty stream is used instead of a null item because RxJava rejects
                        // null values.
                        return bitmap != null ? Observable.just(bitmap) : Observable.<Bitmap>empty();
                    }
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap bitmap) throws Exception {
                        thumbnail = bitmap;
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        LogUtils.info(TAG, "fetchNoteThumbnail onError = " + e.getMessage());
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        openPreview(thumbnail);
                    }
                });

        disposables.add(thumbnailDisposable);
    }

    /**
     * The composite stays disposed afterwards, so the bus subscriptions end and later request
     * subscriptions are disposed as soon as they are added.
     */
    public void dispose() {
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    /**
     * Idle is posted as value 1 and busy as value 0.
     */
    public void postStateIdle() {
        RxBus.getInstance().post(new ValueHolder(1));
    }

    public void postStateBusy() {
        RxBus.getInstance().post(new ValueHolder(0));
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    /**
     * Posts the stored item with postSticky, and does nothing when none is set or a new request
     * has reset it.
     */
    public void unregisterEventSubscriber() {
        if (eventSubscriber != null) {
            RxBus.getInstance().postSticky(eventSubscriber);
        }
    }

    public void setEventSubscriber(LinkItem eventSubscriber) {
        this.eventSubscriber = eventSubscriber;
    }

    /**
     * Entry point for each request. It stores the parameters and clears the previous thumbnail and
     * subscriber, then checks login state. Logged-in users go to the thumbnail download and
     * preview; others go to the login screen with the same parameters.
     */
    public void handleCopyRequest(String sign, String noteId, int oprNo) {
        this.sign = sign;
        this.noteId = noteId;
        this.oprNo = oprNo;
        eventSubscriber = null;
        thumbnail = null;
        if (LoginHelper.isLogin()) {
            fetchNoteThumbnail(noteId, sign);
        } else {
            openLoginPage();
        }
    }
}
