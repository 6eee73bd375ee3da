/*
 * Shows a folder's notes, or the starred notes, one per page in a swipeable pager. Each page draws
 * the note's stroke image over its background and stamp, with edit, recognition, memo, playback,
 * stamp, share, delete and a more menu around it. onCreate must run readIntentExtras, initNotes,
 * findViews, initPagerAndListeners, initLoadingDialog and subscribeEvents in that order, because
 * loading needs the extras and listener setup needs the found views. The sorted mNotes list and
 * the index mCurrentPos are shared by most methods, while SalonPagerAdapter keeps
 * mCurrentPhotoView and the title and icon fields pointing at the page on screen. Other screens
 * report back through onActivityResult or through ModeData, TextData, ImageEntry and
 * BackgroundPathEvent bus events, which reload the list, reselect a note by UUID and set
 * mEventType so the next bound page decodes its bitmaps at once.
 */
package com.calnefen.rydrawing.activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.SharedElementCallback;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.transition.Transition;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.launcher.ARouter;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.account.GlideApp;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.base.DrawingApplication;
import com.calnefen.rydrawing.db.CategoryDBHelper;
import com.calnefen.rydrawing.db.DrawingPathDbHelper;
import com.calnefen.rydrawing.db.NoteDbHelper;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.ui.drawing.DrawingMvpActivity;
import com.calnefen.rydrawing.utils.CloudSyncChecker;
import com.calnefen.rydrawing.utils.CommonUtils;
import com.calnefen.rydrawing.utils.DateUtils;
import com.calnefen.rydrawing.utils.FastClickUtils;
import com.calnefen.rydrawing.utils.FileUtils;
import com.calnefen.rydrawing.utils.LayoutParamsUtils;
import com.calnefen.rydrawing.utils.ListUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.MediaStoreUtils;
import com.calnefen.rydrawing.utils.NoteOrderHelper;
import com.calnefen.rydrawing.utils.NoteUtils;
import com.calnefen.rydrawing.utils.PreferenceHelper;
import com.calnefen.rydrawing.utils.ShareHelper;
import com.calnefen.rydrawing.utils.StatusBarUtils;
import com.calnefen.rydrawing.utils.StringUtils;
import com.calnefen.rydrawing.utils.UiUtils;
import com.calnefen.rydrawing.utils.helpers.Analytics;
import com.calnefen.rydrawing.widget.NoScrollViewPager;
import com.calnefen.rydrawing.widget.ShareFragment;
import com.calnefen.videokit.VideoGenerateHelper;
import com.calnefen.rydrawing.widget.ToastUtil;
import com.calnefen.rydrawing.widget.dialog.CommonDialog;
import com.calnefen.rydrawing.widget.dialog.SplitPreviewDialog;
import com.calnefen.rydrawing.widget.dialog.TipDialog;
import com.calnefen.rydrawing.widget.display.DisplayProgressView;
import com.calnefen.rydrawing.widget.display.DisplayView;
import com.calnefen.rydrawing.widget.guideview.GuideCallbacks;
import com.calnefen.rydrawing.widget.guideview.GuideView;
import com.calnefen.rydrawing.widget.pinchview.PinchImageView;
import com.calnefen.rydrawing.widget.pinchview.PreImageView;
import com.calnefen.rydrawing.widget.popup.MoveToPopup;
import com.calnefen.rydrawing.widget.popup.OperationPopup;
import com.umeng.analytics.MobclickAgent;

import com.trello.rxlifecycle2.android.ActivityEvent;

import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import app.data.model.BackgroundPathEvent;
import app.data.model.BitmapHolder;
import app.data.model.CachedBitmaps;
import app.data.model.ImageEntry;
import app.data.model.LegacyRxBus;
import app.data.model.ModeData;
import app.data.model.ResultBase;
import app.data.model.RxBus;
import app.data.model.TextData;

import app.db.DbHelper;
import hwr.HwrService;
import com.calnefen.rydrawing.component.WebService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.greendao.AbstractDao;

// 笔记的沙龙显示页
public class SalonActivity extends BleBaseActivity implements View.OnClickListener,
        ViewPager.OnPageChangeListener {
    /**
     * Intent extra, and saved-state key, holding the UUID of the note to open on; readIntentExtras
     * copies it into mNoteUuid and initNotes turns it into the starting page index.
     */
    public static final String NOTE_UUID_KEY = "KEY_NOTE_UUID";

    /**
     * Intent extra with the folder UUID; outside starred mode loadNotes passes it to
     * getNotesByParent, and deleteCurrentNote uses it to touch the folder's create date.
     */
    public static final String PARENT_UUID_KEY = "KEY_PARENT_UUID";

    /**
     * Result extra that onBackPressed fills with the database id of the note on screen when the
     * page closes normally.
     */
    public static final String CURRENT_NOTE_ID_KEY = "KEY_CURRENT_NOTE_ID";

    /**
     * Int extra read into mFromGallery with a default of 0 (MODE_NONE); a value of MODE_SINGLE
     * makes the first bound page decode its bitmaps synchronously instead of through Glide.
     */
    public static final String IS_FROM_GALLERY_KEY = "KEY_IS_FROM_GALLERY";

    /**
     * readIntentExtras reads the same literal key directly; when true, loadNotes serves pinned
     * notes instead of one folder's notes.
     */
    public static final String IS_STAR_NOTES_KEY = "KEY_IS_STAR_NOTES";

    /**
     * Request code for StampEditActivity; onActivityResult hands only RESULT_OK results that carry
     * data to handleStampsEdited.
     */
    private static final int STAMP_EDIT_REQUEST_CODE = 103;

    // 未定义　-1
    public static final int EVENT_TYPE_UNSET = -1;

    //　不处理　0
    public static final int EVENT_TYPE_NONE = 0;

    //　编辑笔记后　1
    public static final int EVENT_TYPE_EDIT = 1;

    //　合并笔记　5
    private static final int EVENT_TYPE_MERGE = 5;

    //　拆分笔记　6
    public static final int EVENT_TYPE_SPLIT = 6;

    /**
     * Result code onBackPressed sets together with CURRENT_NOTE_ID_KEY; when the list empties
     * instead, deleteCurrentNote finishes with -2 and a move-to finishes with RESULT_OK.
     */
    public static final int RESULT_NOTE_DELETED = 300;

    private static final String TAG = "SalonActivity";

    private static final String SORTING_TYPE_KEY = "gallery_sorting_type";

    // 不处理　0
    private static final int MODE_NONE = 0;

    /**
     * Compared with mFromGallery in instantiateItem; once one page has been bound synchronously
     * the field is dropped back to MODE_NONE, so this only affects the first bind.
     */
    private static final int MODE_SINGLE = 1;

    // 列表刷新
    public static boolean sNeedRefresh;

    /**
     * The only request code for which onRequestPermissionsResult inspects grantResults, and then
     * it only logs the outcome.
     */
    private static final int PERMISSION_REQUEST_CODE = 1001;

    /**
     * Filled by ARouter's Autowired injection under this path; each use in this class checks for
     * null, so binding dialogs and the reset in stopHwrService are skipped when it is absent.
     */
    @Autowired(name = "/hwr/service")
    HwrService mHwrService;

    private ImageView mShareButton;

    private ImageView mMenuButton;

    private LinearLayout mPlayButton;

    /**
     * Star icon of the page on screen; instantiateItem and setPrimaryItem repoint it whenever the
     * current page changes, so it is null until the first page is bound.
     */
    private ImageView mImportantIcon;

    /**
     * Memo icon of the page on screen, repointed together with mImportantIcon; onActivityResult
     * null-checks it before updating its visibility.
     */
    private ImageView mMemoIcon;

    private ImageView mSplitNoticeButton;

    private TextView mTitleText;

    private LinearLayout mBottomMenu;

    private LinearLayout mHwrButton;

    private LinearLayout mEditButton;

    private LinearLayout mStampButton;

    private LinearLayout mDeleteButton;

    private LinearLayout mMemoButton;

    /**
     * Normal title bar; split mode hides it and shows mSplitTitleLayout, and endSplitMode brings
     * it back through mTitleShowAnim.
     */
    private View mTitleLayout;

    ImageView mSplitOkButton;

    private ImageView mSplitCancelButton;

    /**
     * Result dialog of type 3, built on first use and reused with a new message; showResultToast
     * dismisses it after 1000 ms.
     */
    private TipDialog mSuccessDialogShort;

    /**
     * Result dialog of type 2, built on first use and reused; showResultToast dismisses it after
     * 1500 ms.
     */
    private TipDialog mSuccessDialogLong;

    private ImageView mBackButton;

    /**
     * Holds the DisplayView and its progress bar; it is made visible for playback and hidden again
     * by exitPlayback and endSplitMode.
     */
    private FrameLayout mDisplayContainer;

    /**
     * Replays or draws a note's strokes; playback and split mode both load paths into it and call
     * release() when they end.
     */
    DisplayView mDisplayView;

    /**
     * Shows playback progress, play/pause and speed, and in split mode holds the chosen split
     * position that confirmSplit reads.
     */
    DisplayProgressView mDisplayProgressView;

    private RelativeLayout mSplitTitleLayout;

    /**
     * Pager that can have swiping turned off; enterSplitMode calls setScroll(false) and
     * endSplitMode turns it back on.
     */
    private NoScrollViewPager mViewPager;

    // 缩小动画
    private Animation mPinchScaleOutAnim;

    /**
     * Subscription that loads the copied paths for split mode; endSplitMode disposes it so a load
     * still running cannot draw into the released DisplayView.
     */
    private Disposable mSplitDisposable;

    /**
     * Subscription of the delayed playback load; exitPlayback disposes it so a load that is still
     * waiting on its 500 ms delay does not start playback after the user has left.
     */
    private Disposable mPlayDisposable;

    /**
     * ModeData stream registered on LegacyRxBus; it is unregistered in onBackPressed, when
     * deletion empties the list, and in onDestroy.
     */
    private Observable<ModeData> mNoteEventSubscription;

    /**
     * BackgroundPathEvent stream from LegacyRxBus, unregistered in onDestroy.
     */
    private Observable<BackgroundPathEvent> mStampEventSubscription;

    /**
     * Note whose page opened the stamp editor; handleStampsEdited updates and saves this note, and
     * returns early while it is still null.
     */
    private Note mStampEditNote;

    /**
     * Loaded in initPagerAndListeners; its listener makes the title bar VISIBLE only when the
     * animation ends.
     */
    private Animation mTitleShowAnim;

    /**
     * Loaded in initPagerAndListeners; its listener sets the title bar to GONE when the animation
     * ends.
     */
    private Animation mTitleHideAnim;

    private AlphaAnimation mFadeInAnim;

    private AlphaAnimation mFadeOutAnim;

    /**
     * Created by the more menu's move-to action; its onMoved callback removes the current note
     * from the list.
     */
    private MoveToPopup mMoveToPopup;

    /**
     * Rebuilt on every showMoreMenu call; dismissPopupWindow closes it only while it is showing.
     */
    private OperationPopup mMorePopup;

    /**
     * Guide overlay currently on screen; showGuideIfNeeded returns early while it is showing, and
     * onConfigurationChanged refreshes it.
     */
    private GuideView mGuideView;

    /**
     * Category looked up from KEY_CATEGORY_ID; null when the extra is missing, in which case
     * splitNote skips updating a category date.
     */
    private Category mCategory;

    /**
     * Sorted notes backing the pager; getCount returns its size and mCurrentPos indexes into it,
     * and each refresh replaces it with the result of loadNotes.
     */
    private List<Note> mNotes;

    // 事件类型
    private int mEventType = EVENT_TYPE_UNSET;

    /**
     * Holds -1 until readIntentExtras runs; instantiateItem resets it to MODE_NONE after its first
     * synchronous bind.
     */
    private int mFromGallery = -1;

    /**
     * Overlay that shows the full stroke, stamp and background bitmaps when returning from an
     * editor; scaleInPreview shrinks it and then sets it to GONE.
     */
    private PreImageView mPreviewImage;

    // 是否加星过滤
    private boolean mIsStarNotes;

    // 笔记文件夹
    protected String mParentUuid;

    /**
     * UUID from the intent; initNotes uses it only to compute mInitialPos.
     */
    private String mNoteUuid;

    // 开始位置
    private int mInitialPos;

    // 当前位置
    private int mCurrentPos;

    /**
     * Set by the split-result handler; the next scaleInPreview consumes it, restores the title and
     * menu, and skips the preview animation.
     */
    private boolean mIsUpdatedAfterSplit;

    /**
     * Set to 1 by a mode-4 event; onResume then shows the long result dialog with the type-4
     * message and resets it to EVENT_TYPE_UNSET.
     */
    private int mPendingEventType = EVENT_TYPE_UNSET;

    /**
     * True while a deletion settles; it lets onBackPressed through during the page scroll deletion
     * causes and keeps onPageScrolled from disabling the edit button, and it is cleared when the
     * pager goes idle.
     */
    private boolean mIsDeleting;

    /**
     * True whenever the pager is not idle; onBackPressed does nothing while it is set unless a
     * deletion is in progress.
     */
    private boolean mIsPageScrolling;

    /**
     * initNotes sets this so the first onPageScrolled, which can come from the initial
     * setCurrentItem, does not disable the edit button.
     */
    private boolean mSkipFirstScroll;

    // 正在编辑
    private boolean mIsEditing;

    /**
     * Set just before ResetDrawingActivity starts; onResume replays the enter animation only when
     * it is set and that activity reports sResetFinished.
     */
    private boolean mIsResetting;

    // 列表项
    private SalonPagerAdapter mPagerAdapter;

    // 当前高清图
    private PinchImageView mCurrentPhotoView;

    // 高清图集合
    private SparseArray<PinchImageView> mPhotoViews = new SparseArray<>(5);

    /**
     * Date label of the current page; hideTitleViews and showTitleViews null-check it because no
     * page may have been bound yet.
     */
    private TextView mCreatedDateView;

    /**
     * "position / count" label of the current page, handled like mCreatedDateView.
     */
    private TextView mPositionText;

    // 拆分状态吗
    private boolean mIsSplitting;

    // 播放状态吗
    private boolean mIsPlaying;

    /**
     * True only while the body of exitPlayback runs; the DisplayView click handler reads it.
     */
    private boolean mIsExiting;

    // 分享回调
    private ShareFragment.ShareListener mSplitListener = new ShareFragment.ShareListener() {
        @Override
        public void onCopyLine(boolean isOrcEdit, final String line, final String message) {
            DrawingApplication.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.makeToastFromText(SalonActivity.this, message, Toast.LENGTH_LONG)
                            .show();
                    if (isOrcEdit) {
                        ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        cmb.setText(line);
                    }
                }
            });
        }

        @Override
        public void onDismiss() {
            dismissLoadingDialog();
            mShareFragment = null;
        }

        @Override
        public void onResult(boolean isSuccess, final String message) {
            DrawingApplication.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.makeToastFromText(SalonActivity.this, message, Toast.LENGTH_LONG)
                            .show();
                }
            });
        }

        @Override
        public void onShow() {
            if (mLoadingDialog != null) {
                mLoadingDialog.setMessage(
                        getResources().getString(R.string.split_drawing_generating));
                mLoadingDialog.show();
            }
        }
    };

    /**
     * Dialog that updateLayoutSizes asks to reapply its dimensions after a configuration change,
     * when it exists.
     */
    SplitPreviewDialog mAdjustableDialog;

    /**
     * Not cancelable by itself; onBackPressed dismisses it and marks sharing as cancelled through
     * ShareHelper.
     */
    private CommonDialog.CustomProgressDialog mLoadingDialog;

    private ShareFragment mShareFragment;

    /**
     * Split guide dialog, shown automatically the first time split mode starts and on demand from
     * the split notice button.
     */
    private CommonDialog.SplitNoticeDialog mSplitGuideDialog;

    /**
     * True while runAfterScaleOut waits 300 ms after resetting the zoom; startPlayback refuses to
     * start while it is set.
     */
    private boolean mIsScalingOut;

    /**
     * Last playback progress in 0..1; the DisplayView click handler only exits playback while this
     * is at most 0.95.
     */
    private float mPlayProgress;

    // 拆分
    final void splitNote(final Note rawNote, final Note noteFirst, final Note noteSecond,
            final List<List<DrawingPath>> allPaths, final List<Bitmap> bitmapList,
            final CommonDialog.CustomProgressDialog progressDialog, final TextData textData,
            final long startTime) {
        // Runs on an io thread and is bound to DESTROY, so the database and file writes stop being
        // observed if the activity is destroyed; the main-thread consumer dismisses the dialog and
        // restores the screen.
        Observable.create(new ObservableOnSubscribe<Long>() {
            @Override
            public void subscribe(ObservableEmitter<Long> emitter) throws Exception {
                // Both halves get a copy of the original background before deleteBackground
                // removes it; reversing these steps would leave nothing to copy.
                NoteUtils.copyBackground(rawNote, noteFirst);
                NoteUtils.copyBackground(rawNote, noteSecond);
                NoteUtils.deleteBackground(rawNote);
                // A note with no database id has no row to remove, so the else branch only calls
                // incrementNoteOrder.
                if (rawNote.getId() != null) {
                    NoteDbHelper.removeNote(rawNote);
                } else {
                    NoteOrderHelper.incrementNoteOrder();
                }
                NoteDbHelper.upsertNote(noteFirst);
                NoteDbHelper.upsertNote(noteSecond);
                NoteDbHelper.clearDao();
                AbstractDao dao = DbHelper.getInstance()
                        .getDaoSession()
                        .getDrawingPathDao();
                // Index 0 holds the first half's paths and index 1 the second's, as built by
                // confirmSplit; the raw Iterable cast matches the untyped AbstractDao.
                dao.insertInTx((Iterable) allPaths.get(0));
                dao.insertInTx((Iterable) allPaths.get(1));

                // In the list confirmSplit builds, indices 0 and 1 are the strokes drawn over the
                // background and 2 and 3 the stroke-only renders, so these PNGs hold strokes
                // without background.
                NoteUtils.saveBitmapPng(bitmapList.get(2), noteFirst.getImageFileName());
                NoteUtils.saveBitmapPng(bitmapList.get(3), noteSecond.getImageFileName());

                DrawingPathDbHelper.clearDao();

                // mCategory is null when no category id came in the intent, so no category date is
                // touched then.
                if (mCategory != null) {
                    CategoryDBHelper.updateCategoryCreateDate(mCategory.getUuid());
                }
                // Carries the first half's UUID; the TextData handler in subscribeEvents selects
                // that note after reloading.
                textData.setText(noteFirst.getUuid());
                Analytics.getInstance().logEvent("note_split_successful");
                emitter.onNext(0L);
            }
        })
                .compose(this.<Long>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        // Elapsed time in whole seconds for the split_time event, e.g. 2750 ms
                        // gives 2.
                        long now = System.currentTimeMillis();
                        long value = (now - startTime) / 1000;
                        MobclickAgent.onEventValue(SalonActivity.this, "split_time", null,
                                (int) value);
                        // The dialog is dismissed and split mode ended before TextData is posted,
                        // so the refresh runs with the normal title, menu and swiping restored.
                        progressDialog.dismiss();
                        endSplitMode();
                        RxBus.getInstance().postSticky(textData);
                    }
                });
    }

    // 拆分结束后，移除显示，重置界面
    private void endSplitMode() {
        // Cleared first so a later toggleSplitMode call enters split mode again.
        mIsSplitting = false;
        // Stops a path load still in flight before release() empties the DisplayView.
        if (mSplitDisposable != null) {
            mSplitDisposable.dispose();
        }
        mSplitTitleLayout.setVisibility(View.GONE);
        mTitleLayout.startAnimation(mTitleShowAnim);
        showBottomMenu();
        showTitleViews();
        mDisplayView.setVisibility(View.INVISIBLE);
        mDisplayProgressView.reset();
        mDisplayView.release();
        mDisplayProgressView.setVisibility(View.INVISIBLE);
        mDisplayContainer.setVisibility(View.INVISIBLE);
        // values[0] is the matrix's x scale; above 1.0 the page is zoomed in, and it is reset so
        // the page is not left magnified after the DisplayView hides.
        if (mCurrentPhotoView != null) {
            float[] values =
                    PinchImageView.MatrixUtil.toValues(mCurrentPhotoView.getTransformMatrix(mCurrentPhotoView.drawMatrix));
            if (values[0] > 1.0f) {
                mCurrentPhotoView.resetScale();
            }
        }
        mViewPager.setScroll(true);
    }

    private void initLoadingDialog() {
        // Built once; it is not cancelable by itself, so leaving it is handled in onBackPressed.
        if (mLoadingDialog == null) {
            mLoadingDialog = new CommonDialog.CustomProgressDialog(this, true);
            mLoadingDialog.setCancelable(false);
        }
    }

    private void subscribeEvents() {
        // ModeData events from editors arrive on the main thread and go to handleEvent; the
        // disposable is added through addDisposable.
        mNoteEventSubscription = LegacyRxBus.getInstance().register(ModeData.class);
        addDisposable(mNoteEventSubscription.subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ModeData>() {
                    @Override
                    public void accept(ModeData event) throws Exception {
                        handleEvent(event);
                    }
                }));

        // Split results arrive as TextData; onDestroy removes the sticky TextData so it is not
        // handled again by a later screen.
        Observable<TextData> eventObservable =
                RxBus.getInstance().toObservableSticky(TextData.class);
        eventObservable.compose(this.<TextData>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<TextData>() {
                    @Override
                    public void accept(final TextData data) throws Exception {
                        // Marks the result as a split: instantiateItem then decodes synchronously
                        // and sets sNeedRefresh, and scaleInPreview skips its animation once.
                        mPendingEventType = EVENT_TYPE_NONE;
                        mEventType = EVENT_TYPE_SPLIT;
                        mIsUpdatedAfterSplit = true;
                        //update list.
                        refreshAfterSplit(data.getText());

                        // The long dialog is chosen when the event has the default priority,
                        // otherwise the short one.
                        showResultToast(EVENT_TYPE_SPLIT, data.priority == ResultBase.DEFAULT_PRIORITY);
                    }
                });
        mStampEventSubscription = LegacyRxBus.getInstance().register(BackgroundPathEvent.class);
        addDisposable(mStampEventSubscription.subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BackgroundPathEvent>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull BackgroundPathEvent event) throws Exception {
                        // Stamp changes are matched to notes by background file name; each
                        // matching page that is currently instantiated gets the decoded file as
                        // its stamp, while other pages pick it up when they are next bound.
                        String imageFileName = event.path;
                        for (int i = 0; i < mNotes.size(); i++) {
                            Note note = mNotes.get(i);
                            if (note.getBgFileName().equals(imageFileName)) {
                                PinchImageView pinchImageView = mPhotoViews.get(i);
                                if (pinchImageView != null) {
                                    pinchImageView.setStampBitmap(BitmapFactory.decodeFile(
                                            MediaStoreUtils.getRoWriteFile(imageFileName).getAbsolutePath()));
                                }
                            }
                        }
                    }
                }));
        // ImageEntry is handled only when its title equals the current page's note UUID; thumbnail
        // becomes the stamp and watermark the background, and the preview overlay then shows the
        // page's current three bitmaps.
        RxBus.getInstance().toObservableSticky(ImageEntry.class)
                .compose(this.<ImageEntry>bindUntilEvent(ActivityEvent.DESTROY))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ImageEntry>() {
                    @Override
                    public void accept(final ImageEntry entry) throws Exception {
                        Object tagObject = mCurrentPhotoView.getExtra();
                        if (tagObject != null && ((Note) tagObject).getUuid()
                                .equals(entry.title)) {
                            if (entry.thumbnail != null || entry.watermark != null) {
                                mCurrentPhotoView.setStampBitmap(entry.thumbnail);
                                mCurrentPhotoView.setBackgroundBitmap(entry.watermark);
                            }
                            showPreview(mCurrentPhotoView.getImageBitmap(),
                                    mCurrentPhotoView.getStampBitmap(),
                                    mCurrentPhotoView.getBackgroundBitmap());
                        }
                    }
                });
    }

    private void findViews() {
        // Must run before initPagerAndListeners, which attaches listeners to these views.
        mTitleLayout = findViewById(R.id.title_layout);
        mSplitTitleLayout = (RelativeLayout) findViewById(R.id.rl_title_split);
        mViewPager = (NoScrollViewPager) findViewById(R.id.view_pager);
        mBackButton = (ImageView) findViewById(R.id.salon_back);
        mShareButton = (ImageView) findViewById(R.id.salon_share);
        mMenuButton = (ImageView) findViewById(R.id.salon_menu);
        mEditButton = (LinearLayout) findViewById(R.id.salon_edit);
        mHwrButton = (LinearLayout) findViewById(R.id.salon_hwr);
        mMemoButton = (LinearLayout) findViewById(R.id.salon_memo);
        mPlayButton = (LinearLayout) findViewById(R.id.salon_play);
        mStampButton = (LinearLayout) findViewById(R.id.salon_stamp);
        mDeleteButton = (LinearLayout) findViewById(R.id.salon_delete);
        mSplitCancelButton = (ImageView) findViewById(R.id.split_cancel);
        mSplitNoticeButton = (ImageView) findViewById(R.id.split_notice);
        mSplitOkButton = (ImageView) findViewById(R.id.split_ok);
        mPreviewImage = (PreImageView) findViewById(R.id.preview_img);
        mDisplayContainer = (FrameLayout) findViewById(R.id.fl_display);
        mDisplayView = (DisplayView) findViewById(R.id.display_view);
        mDisplayProgressView = (DisplayProgressView) findViewById(R.id.display_progress_view);
        mBottomMenu = (LinearLayout) findViewById(R.id.ll_bottom);
        mTitleText = (TextView) findViewById(R.id.tv_title);
    }

    /**
     * Build.VERSION_CODES.S is API level 31; checkPermissionAndAct skips the storage permission
     * request on these versions.
     */
    private static boolean isSdkAtLeast31() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    private void runAfterScaleOut(final Runnable runnable) {
        // Re-enables the edit button and clears mIsScalingOut before running the action, then
        // overridePendingTransition(0, 0) turns off the transition for the screen being started.
        final Runnable afterScale = new Runnable() {
            @Override
            public void run() {
                mEditButton.setClickable(true);
                mIsScalingOut = false;
                runnable.run();
                overridePendingTransition(0, 0);
            }
        };

        float[] values =
                PinchImageView.MatrixUtil.toValues(mCurrentPhotoView.getTransformMatrix(mCurrentPhotoView.drawMatrix));
        // When zoomed in, the zoom is reset and the scale-out starts 300 ms later so the reset
        // shows first; otherwise the scale-out starts at once.
        if (values[0] > 1.0f) {
            mCurrentPhotoView.resetScale();
            mIsScalingOut = true;
            DrawingApplication.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runScaleOutAnimation(afterScale);
                }
            }, 300);
        } else {
            runScaleOutAnimation(afterScale);
        }
    }

    private void openDrawingEditor() {
        // Opens the drawing route in annotation mode after the scale-out, without the zoom reset
        // used by runAfterScaleOut.
        if (mCurrentPhotoView == null) {
            return;
        }
        // The size check avoids indexing an empty list; with an empty list the sync check is
        // skipped and the method goes on.
        if (mNotes.size() > 0 && !CloudSyncChecker.canEditNote(this, mNotes.get(mCurrentPos))) {
            return;
        }
        saveCurrentBitmaps();
        runScaleOutAnimation(new Runnable() {
            @Override
            public void run() {
                ARouter.getInstance()
                        .build("/note/draw")
                        .withString("uuid", mNotes.get(mCurrentPos).getUuid())
                        .withInt("uuidType", 0)
                        .withBoolean("key_is_annotation_mode", true)
                        .navigation(SalonActivity.this);
                overridePendingTransition(0, 0);
            }
        });
    }

    // 打开编辑页
    private void openEditor(final boolean withHwr) {
        if (mCurrentPhotoView == null) {
            return;
        }
        // Recognition requires the has_bind_device preference; without it the bind dialog is shown
        // instead.
        if (withHwr && !PreferenceHelper.getDefault().getBoolean("has_bind_device")) {
            showNeedBindDialog();
            return;
        }
        // Cleared by the end of the enter animation that onResume plays on return.
        mIsEditing = true;

        if (mNotes.size() > 0 && !CloudSyncChecker.canEditNote(this, mNotes.get(mCurrentPos))) {
            return;
        }
        // Posts the current page's bitmaps as a sticky CachedBitmaps before the page animates out;
        // onDestroy removes that sticky event.
        saveCurrentBitmaps();
        runAfterScaleOut(new Runnable() {
            @Override
            public void run() {
                // Both start calls receive the current note's UUID and 0; only the entry point
                // differs.
                if (!withHwr) {
                    DrawingMvpActivity.start(SalonActivity.this,
                            mNotes.get(mCurrentPos).getUuid(),
                            0);
                } else {
                    DrawingMvpActivity.startWithHwr(SalonActivity.this,
                            mNotes.get(mCurrentPos).getUuid(),
                            0);
                }
            }
        });
    }

    // 打开备注编辑页
    private void openMemoEditor() {
        // Passes the current memo; onActivityResult stores the memo that comes back.
        Intent intent = new Intent(this, MemoActivity.class);
        LogUtils.error(TAG, "edit memo: " + mNotes.get(mCurrentPos).getMemo());
        intent.putExtra("key_memo", mNotes.get(mCurrentPos).getMemo());
        // MemoActivity.REQUEST_CODE is matched in onActivityResult, which stores the returned memo.
        startActivityForResult(intent, MemoActivity.REQUEST_CODE);
    }

    /**
     * jump to stamp edit.
     */
    private void jumpToStampEditor(@Nullable String imagePath) {
        // Needs a current page whose view carries its Note as extra; either missing only logs an
        // error.
        if (mCurrentPhotoView == null) {
            LogUtils.error(TAG, "jumpToStampEditor: pinchImageView is null");
            return;
        }
        Object tagObject = mCurrentPhotoView.getExtra();
        if (tagObject == null) {
            LogUtils.error(TAG, "jumpToStampEditor: tag is null");
            return;
        }
        mStampEditNote = (Note) tagObject;
        // The holder carries the stroke bitmap, with the background set through setBitmap and the
        // stamp through setWatermark, and is posted before the scale-out starts.
        BitmapHolder bitmapHolder = new BitmapHolder(mCurrentPhotoView.getImageBitmap());
        bitmapHolder.setBitmap(mCurrentPhotoView.getBackgroundBitmap());
        bitmapHolder.setWatermark(mCurrentPhotoView.getStampBitmap());

        RxBus.getInstance().postSticky(bitmapHolder);
        runAfterScaleOut(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SalonActivity.this, StampEditActivity.class);
                intent.putExtra("KEY_NOTE", mStampEditNote.getUuid());
                intent.putExtra("KEY_BG_IMG_TYPE", mStampEditNote.getBgImgType());
                // onClick passes null, so the image path extra is added only by callers that
                // supply one.
                if (!TextUtils.isEmpty(imagePath)) {
                    intent.putExtra("KEY_IMAGE_PATH", imagePath);
                }
                SalonActivity.this.startActivityForResult(intent, STAMP_EDIT_REQUEST_CODE);
            }
        });
    }

    private void performShareOrHwr(final int viewId) {
        // Runs 100 ms later on the main handler; finish() clears this handler, so a pending action
        // is dropped if the screen closes first.
        DrawingApplication.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Sharing builds a one-item list around the current note and opens ShareFragment
                // with mSplitListener; any other id opens the editor with recognition.
                if (viewId == R.id.salon_share) {
                    if (mNotes.size() > 0) {
                        GalleryItem item = new GalleryItem();
                        item.setNote(mNotes.get(mCurrentPos));
                        if (!CloudSyncChecker.canEditItem(SalonActivity.this, item)) {
                            return;
                        }
                        FragmentManager fm = getSupportFragmentManager();
                        mShareFragment = new ShareFragment();
                        ArrayList<GalleryItem> shareList = new ArrayList<>();
                        shareList.add(item);
                        if (shareList.size() == 0) {
                            return;
                        }
                        mShareFragment.show(shareList, SalonActivity.this, fm, "single", mSplitListener);
                    }
                } else {
                    openEditor(true);
                }
            }
        }, 100);
    }

    private void saveCurrentBitmaps() {
        // Uses the page view registered for mCurrentPos; if that page is not instantiated, nothing
        // is posted.
        PinchImageView view = mPhotoViews.get(mCurrentPos);
        if (view != null) {
            CachedBitmaps bitmaps = new CachedBitmaps(view.getBackgroundBitmap(),
                    view.getStampBitmap(), view.getImageBitmap());
            RxBus.getInstance().postSticky(bitmaps);
        }
    }

    private void startSplitMode() {
        // The guide preference defaults to true and is written false after the first showing, so
        // the guide opens automatically only once.
        if (PreferenceHelper.getDefault().getBooleanOrDefault("guide_spilt_colorful_note", true)) {
            mSplitGuideDialog = new CommonDialog.SplitNoticeDialog(this);
            mSplitGuideDialog.show();
            PreferenceHelper.getDefault()
                    .putBoolean("guide_spilt_colorful_note", false);
        }
        toggleSplitMode();
    }

    private void playEnterAnimation() {
        if (mCurrentPhotoView == null) {
            return;
        }
        // Posted so the view has been measured; it scales from 1.125 to 1 around the view's centre
        // over 200 ms, and fillAfter keeps the final state.
        mCurrentPhotoView.post(new Runnable() {
            @Override
            public void run() {
                Animation zoomAnimation = new ScaleAnimation(1.125f, 1f, 1.125f, 1f,
                        mCurrentPhotoView.getWidth() / 2, mCurrentPhotoView.getHeight() / 2);
                LogUtils.debug(TAG,
                        "pinchImageView.getWidth() :" + mCurrentPhotoView.getWidth());
                LogUtils.debug(TAG,
                        "pinchImageView.getHeight() :" + mCurrentPhotoView.getHeight());
                zoomAnimation.setDuration(200);
                zoomAnimation.setFillAfter(true);
                zoomAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mEditButton.setClickable(false);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mEditButton.setClickable(true);
                        mIsScalingOut = false;
                        if (mIsEditing || mIsResetting) {
                            mIsEditing = false;
                            mIsResetting = false;
                        }
                        mImportantIcon.setVisibility(
                                mNotes.get(mCurrentPos).isImportant() ? View.VISIBLE : View.GONE);
                        final boolean isMemoNull =
                                TextUtils.isEmpty(mNotes.get(mCurrentPos).getMemo());
                        mMemoIcon.setVisibility(isMemoNull ? View.GONE : View.VISIBLE);
                        showTitleViews();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                showBottomMenu();
                mCurrentPhotoView.startAnimation(zoomAnimation);
            }
        });
    }

    private void scaleInPreview() {
        // After a split the list was already rebuilt, so only the title and menu come back and no
        // preview animation runs.
        if (mIsUpdatedAfterSplit) {
            mIsUpdatedAfterSplit = false;
            showTitleViews();
            showBottomMenu();
            return;
        }
        LogUtils.info(TAG, "scaleInnerUseImg: previewImg.getVisibility() = "
                + mPreviewImage.getVisibility());
        // Only runs when the overlay is visible, which showPreview sets from loadPreview or an
        // ImageEntry.
        if (mPreviewImage.getVisibility() == View.VISIBLE) {
            mPreviewImage.post(new Runnable() {
                @Override
                public void run() {
                    mCurrentPhotoView.clearAnimation();
                    // 0.8888889 is the reciprocal of 1.125, so a 900 px overlay shrinks to 800 px
                    // while playEnterAnimation starts the page at 1.125 of its size.
                    Animation scaleAnimation = new ScaleAnimation(1, 0.8888889f, 1, 0.8888889f,
                            mPreviewImage.getWidth() / 2, mPreviewImage.getHeight() / 2);
                    LogUtils.debug(TAG, "previewImg.getWidth() :" + mPreviewImage.getWidth());
                    LogUtils.debug(TAG, "previewImg.getHeight() :" + mPreviewImage.getHeight());
                    scaleAnimation.setDuration(200);
                    scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            mEditButton.setClickable(false);
                            mImportantIcon.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mEditButton.setClickable(true);
                            mPreviewImage.setVisibility(View.GONE);
                            mImportantIcon.setVisibility(
                                    mNotes.get(mCurrentPos).isImportant() ? View.VISIBLE : View.GONE);
                            mMemoIcon.setVisibility(
                                    !TextUtils.isEmpty(mNotes.get(mCurrentPos).getMemo())
                                            ? View.VISIBLE : View.GONE);
                            LogUtils.debug(TAG, "previewImg View.GONE");
                            showTitleViews();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    showBottomMenu();
                    mPreviewImage.startAnimation(scaleAnimation);
                }
            });
        }
    }

    private void loadPreview(int pos) {
        // A missing image file or a background that does not decode sends the user back via
        // onBackPressed; the stamp may be null.
        Note note = mNotes.get(pos);
        final File fileToLoad = MediaStoreUtils.getRoWriteFile(note.getImageFileName());
        if (!FileUtils.isExists(fileToLoad)) {
            onBackPressed();
            LogUtils.debug("bitmap", "null");
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(fileToLoad.getAbsolutePath());
        Bitmap compose = NoteUtils.loadBackgroundBitmap(note.getBgImgType());
        if (null != bitmap && null != compose) {
            showPreview(bitmap,
                    NoteUtils.decodeBitmapSimple(note.getBgFileName()), compose);
        } else {
            onBackPressed();
        }
    }

    private void showPreview(Bitmap bitmap, Bitmap stampBitmap, Bitmap backBitmap) {
        mPreviewImage.setImageBitmap(bitmap);
        mPreviewImage.setBackgroundBitmap(backBitmap);
        mPreviewImage.setStampBitmap(stampBitmap);
        mPreviewImage.setVisibility(View.VISIBLE);
    }

    private void hideBottomMenu() {
        // Slides the menu down by its own height over 200 ms; before layout the height is 0 and
        // nothing moves.
        int height = mBottomMenu.getHeight();
        ObjectAnimator anim = ObjectAnimator.ofFloat(mBottomMenu, "translationY",
                new float[] { 0, height });
        anim.setDuration(200);
        anim.start();
    }

    private void showBottomMenu() {
        // Slides the menu back from its height to 0 over 200 ms.
        int height = mBottomMenu.getHeight();
        ObjectAnimator anim = ObjectAnimator.ofFloat(mBottomMenu, "translationY",
                new float[] { height, 0 });
        anim.setDuration(200);
        anim.start();
    }

    private void hideTitleViews() {
        if (mCreatedDateView != null) {
            mCreatedDateView.setVisibility(View.INVISIBLE);
        }

        if (mPositionText != null) {
            mPositionText.setVisibility(View.INVISIBLE);
        }
    }

    private void showTitleViews() {
        if (mCreatedDateView != null) {
            mCreatedDateView.setVisibility(View.VISIBLE);
        }

        if (mPositionText != null) {
            mPositionText.setVisibility(View.VISIBLE);
        }
    }

    //设置播放的内容
    private void startPlayback(final int position) {
        // Ignored while already playing or while the page is scaling out.
        if (mIsPlaying || mIsScalingOut) {
            return;
        }
        mIsPlaying = true;
        hideTitleViews();
        hideBottomMenu();
        mDisplayContainer.setVisibility(View.VISIBLE);
        mMenuButton.setVisibility(View.GONE);
        mDisplayProgressView.startPlaying();

        // Calls getPoints on every path on the io thread and discards the result, so that work
        // happens off the main thread; the note is emitted after a 500 ms delay.
        mPlayDisposable = Observable.create(new ObservableOnSubscribe<Note>() {
            @Override
            public void subscribe(@io.reactivex.annotations.NonNull ObservableEmitter<Note> e) throws Exception {
                Note note = mNotes.get(position);
                for (DrawingPath drawingPath : note.getOperationArray()) {
                    drawingPath.getPoints();
                }
                e.onNext(note);
            }
        })
                .delay(500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .compose(this.<Note>bindUntilEvent(ActivityEvent.DESTROY))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Note>() {
                    @Override
                    public void accept(Note note) throws Exception {
                        // Loads the note's paths with its background type and file, starts
                        // playback and keeps the screen on until playback pauses or exits.
                        mDisplayView.load(note.getOperationArray(), note.getBgImgType(),
                                note.getBgFileName());
                        mDisplayView.startPlayback();
                        mDisplayView.setVisibility(View.VISIBLE);
                        UiUtils.setKeepScreenOn(SalonActivity.this, true);
                    }
                });
    }

    private void exitPlayback() {
        // Does nothing unless playing.
        if (!mIsPlaying) {
            return;
        }
        // mIsExiting brackets the teardown, so the DisplayView click handler sees it set only
        // while this method runs.
        mIsExiting = true;
        mIsPlaying = false;
        if (mPlayDisposable != null) {
            mPlayDisposable.dispose();
        }
        showBottomMenu();
        showTitleViews();
        mMenuButton.setVisibility(View.VISIBLE);
        mDisplayView.setVisibility(View.INVISIBLE);
        mDisplayView.release();
        mDisplayProgressView.setVisibility(View.INVISIBLE);
        mDisplayContainer.setVisibility(View.INVISIBLE);
        mIsExiting = false;
        UiUtils.setKeepScreenOn(this, false);
    }

    private boolean hasPermission(final String permission) {
        // True only on API 23 and above when the permission is granted; below that it returns
        // false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void enterSplitMode() {
        // Locks swiping, hides the page labels and menu, and shows an emptied DisplayView that the
        // split load then fills.
        mViewPager.setScroll(false);
        mViewPager.setFocusable(false);
        hideTitleViews();
        hideBottomMenu();
        mDisplayView.setVisibility(View.VISIBLE);
        mDisplayView.release();
        mTitleLayout.setVisibility(View.GONE);
        mSplitTitleLayout.setVisibility(View.VISIBLE);
    }

    // 切换拆分模式
    private void toggleSplitMode() {
        // ^= flips the flag and tests the new value, so false becomes true and enters split mode,
        // while true becomes false and ends it.
        if (mIsSplitting ^= true) {
            final Note note = mNotes.get(mCurrentPos);
            final CommonDialog.CustomProgressDialog progressDialog =
                    new CommonDialog.CustomProgressDialog(this, true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.notelist_merge_note_processing));
            progressDialog.show();
            enterSplitMode();
            mSplitDisposable = Observable.create(new ObservableOnSubscribe<Integer>() {
                @Override
                public void subscribe(ObservableEmitter<Integer> e) {
                    // The display view is loaded from the list copyPaths returns, not from the
                    // note's own array. Loading and drawing happen on the worker thread.
                    // SplitProgressConsumer receives the path count.
                    List<DrawingPath> paths = NoteUtils.copyPaths(note.getOperationArray());
                    mDisplayView.load(paths, note.getBgImgType(), note.getBgFileName());
                    mDisplayView.drawAll();
                    e.onNext(paths.size());
                }
            })
                    .compose(this.<Integer>bindUntilEvent(ActivityEvent.DESTROY))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SplitProgressConsumer(this, progressDialog));
        } else {
            endSplitMode();
        }
    }

    private void showNeedBindDialog() {
        // Nothing happens without the service; the dialog's button dismisses it and starts the web
        // service found by ARouter, if any.
        if (mHwrService != null) {
            mHwrService.showDownloadDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    WebService webService =
                            (WebService) ARouter.getInstance().build("/web/service").navigation();
                    if (webService != null) {
                        webService.start();
                    }
                }
            });
        }
    }

    //显示指引页
    private boolean showHwrGuide() {
        // Needs a bound device, the guid_HWR guide not yet shown and at least one note; the guide
        // appears 300 ms later and is then marked shown.
        boolean show = PreferenceHelper.getDefault().getBooleanOrDefault("has_bind_device", false)
                && !isGuideShown("guid_HWR") && ListUtils.sizeOf(mNotes) >= 1;
        if (show) {
            final View view = mHwrButton;
            if (view != null) {
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mGuideView = new GuideView(mHwrButton, 7, SalonActivity.this, true,
                                mGuideListener, false, false).show();
                        PreferenceHelper.getDefault().putBoolean("guid_HWR", true);
                    }
                }, 300);
            }
        }
        // Returns whether the guide was scheduled, so showGuideIfNeeded does not also start the
        // slide guide.
        return show;
    }

    private void showGuideIfNeeded() {
        // Shows at most one guide at a time, recognition first; mGuideListener calls this again on
        // dismiss, so the slide guide can follow.
        if (mGuideView != null && mGuideView.isShowing()) {
            return;
        }
        if (showHwrGuide()) {
            return;
        }
        showSlideGuide();
    }

    /**
     * Switches on the parameter, which shadows the field of the same name; types with no message
     * leave msg empty.
     */
    private void showResultToast(final int mEventType, boolean modeSplit) {
        String msg = "";
        switch (mEventType) {
            case EVENT_TYPE_SPLIT:
                msg = getString(R.string.drawboard_split_success);
                break;
            case EVENT_TYPE_MERGE:
                msg = getString(R.string.notelist_merge_note_success);
                break;
            case 4:
                msg = getString(R.string.change_pen_view_success);
                break;
            default:
                break;
        }
        // modeSplit selects the long dialog, type 2 with a 1500 ms auto-dismiss; otherwise the
        // short one, type 3 with 1000 ms.
        if (modeSplit) {
            if (mSuccessDialogLong == null) {
                mSuccessDialogLong = new TipDialog.Builder(this)
                        .setType(2)
                        .setMessage(msg)
                        .create();
            } else {
                mSuccessDialogLong.setMessage(msg);
            }
            mSuccessDialogLong.show();
            Observable.timer(1500, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(this.<Long>bindUntilEvent(ActivityEvent.DESTROY))
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            if (mSuccessDialogLong.isShowing()) {
                                mSuccessDialogLong.dismiss();
                            }
                        }
                    });
        } else {
            if (mSuccessDialogShort == null) {
                mSuccessDialogShort = new TipDialog.Builder(this)
                        .setType(3)
                        .setMessage(msg)
                        .create();
            } else {
                mSuccessDialogShort.setMessage(msg);
            }
            mSuccessDialogShort.show();
            Observable.timer(1000, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(this.<Long>bindUntilEvent(ActivityEvent.DESTROY))
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            if (mSuccessDialogShort.isShowing()) {
                                mSuccessDialogShort.dismiss();
                            }
                        }
                    });
        }
    }

    //判断引导界面是否显示
    private boolean isGuideShown(String guide_left_right_slide_note_detail) {
        // Reads a preference flag with false as default, so a guide counts as unseen until its key
        // is written.
        return PreferenceHelper.getDefault()
                .getBooleanOrDefault(guide_left_right_slide_note_detail, false);
    }

    //根据comparator排序
    private void sortNotes() {
        // Orders mNotes in place with NoteUtils.orderComparator; callers sort after every load so
        // positions match the pager.
        Collections.sort(mNotes, NoteUtils.orderComparator);
    }

    //显示左右滑动切换笔记
    private boolean showSlideGuide() {
        // Needs the slide guide unseen and more than one note to swipe between; it is anchored to
        // the window's decor view after 800 ms.
        boolean show = !isGuideShown("guide_left_right_slide_note_detail")
                && ListUtils.sizeOf(mNotes) > 1;
        if (show) {
            final View view = mHwrButton;
            if (view != null) {
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Window window = getWindow();
                        if (null != window) {
                            mGuideView = new GuideView(window.getDecorView(),
                                14,
                                SalonActivity.this, true, mGuideListener,
                                    false, false).show();
                            PreferenceHelper.getDefault()
                                    .putBoolean("guide_left_right_slide_note_detail",
                                            true);
                        }
                    }
                }, 800);
            }
        }
        return show;
    }

    // 缩小当前图片后执行
    private void runScaleOutAnimation(final Runnable runnable) {
        // Clears the fill-after enter animation first; the shared animation's listener is replaced
        // on each call, so only the latest runnable runs when it ends.
        mCurrentPhotoView.clearAnimation();
        mPinchScaleOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mEditButton.setClickable(false);
                hideTitleViews();
                mMemoIcon.setVisibility(View.GONE);
                mImportantIcon.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                runnable.run();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mCurrentPhotoView.startAnimation(mPinchScaleOutAnim);
        hideBottomMenu();
    }

    private void initNotes() {
        // Set before the pager exists so its first scroll callback is ignored.
        mSkipFirstScroll = true;
        isGuideShown("guid_salon_slide");
        // An empty list finishes the screen before any views are set up.
        mNotes = loadNotes();
        if (ListUtils.isEmpty(mNotes)) {
            finish();
            return;
        }
        sortNotes();

        // The loop does not break, so the last matching UUID wins; with no match mInitialPos stays
        // 0.
        for (int i = 0; i < mNotes.size(); i++) {
            if (mNotes.get(i).getUuid().equals(mNoteUuid)) {
                mInitialPos = i;
            }
        }
        mCurrentPos = mInitialPos;
    }

    private void refreshNotes() {
        // Unlike initNotes, an empty result leaves through onBackPressed.
        mNotes = loadNotes();
        if (ListUtils.isEmpty(mNotes)) {
            onBackPressed();
            return;
        }
        sortNotes();
    }

    private void initPagerAndListeners() {
        mTitleShowAnim = AnimationUtils.loadAnimation(this, R.anim.note_salon_title_show);
        mTitleHideAnim = AnimationUtils.loadAnimation(this, R.anim.note_salon_title_hide);
        mPinchScaleOutAnim = AnimationUtils.loadAnimation(this, R.anim.note_salon_pinch_scale_out);
        // An offscreen limit of 1 keeps at most the current page and one on each side alive, which
        // bounds mPhotoViews and the recycled views.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setScroll(true);
        mPagerAdapter = new SalonPagerAdapter();
        mPagerAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                LogUtils.debug(TAG, "onChanged");
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
            }
        });
        mViewPager.setAdapter(mPagerAdapter);
        // The initial item is set before this activity becomes a page listener, so that selection
        // does not reach onPageSelected.
        mViewPager.setCurrentItem(mInitialPos);
        mViewPager.addOnPageChangeListener(this);
        // Without a gallery mode the data is marked changed right away, so every page sets its
        // star icon; otherwise the initial page waits for the enter transition to end.
        if (mFromGallery == MODE_NONE) {
            mPagerAdapter.markDataChanged();
        }
        setEnterSharedElementCallback(new SharedElementCallback() {

            @Override
            public void onMapSharedElements(List<String> names,
                    Map<String, View> sharedElements) {
                // Maps the current note's UUID to the page view on screen as the shared element,
                // replacing what the system proposed.
                if (mCurrentPhotoView == null) {
                    return;
                }
                names.clear();
                sharedElements.clear();
                names.add(mNotes.get(mCurrentPos).getUuid());
                LogUtils.debug(TAG, "enter noteId" + names.get(0));
                sharedElements.put(names.get(0), mCurrentPhotoView);
            }
        });
        getWindow().getSharedElementEnterTransition()
                .addListener(new Transition.TransitionListener() {
                    @Override
                    public void onTransitionStart(final Transition transition) {
                        mImportantIcon.setVisibility(View.GONE);
                        mMemoIcon.setVisibility(View.GONE);
                    }

                    @Override
                    public void onTransitionEnd(final Transition transition) {
                        // Hides the icons while the shared element flies in; when it ends, data is
                        // marked changed and the current note's star and memo icons are restored.
                        mPagerAdapter.markDataChanged();
                        mImportantIcon.setVisibility(
                                mNotes.get(mCurrentPos).isImportant() ? View.VISIBLE : View.GONE);
                        final boolean isMemoNull =
                                TextUtils.isEmpty(mNotes.get(mCurrentPos).getMemo());
                        mMemoIcon.setVisibility(isMemoNull ? View.GONE : View.VISIBLE);
                    }

                    @Override
                    public void onTransitionCancel(final Transition transition) {
                        mImportantIcon.setVisibility(
                                mNotes.get(mCurrentPos).isImportant() ? View.VISIBLE : View.GONE);
                        final boolean isMemoNull =
                                TextUtils.isEmpty(mNotes.get(mCurrentPos).getMemo());
                        mMemoIcon.setVisibility(isMemoNull ? View.GONE : View.VISIBLE);
                    }

                    @Override
                    public void onTransitionPause(final Transition transition) {
                    }

                    @Override
                    public void onTransitionResume(final Transition transition) {
                    }
                });

        getWindow().getSharedElementExitTransition()
                .addListener(new Transition.TransitionListener() {
                    @Override
                    public void onTransitionStart(final Transition transition) {
                        mImportantIcon.setVisibility(View.GONE);
                        mMemoIcon.setVisibility(View.GONE);
                    }

                    @Override
                    public void onTransitionEnd(final Transition transition) {
                    }

                    @Override
                    public void onTransitionCancel(final Transition transition) {
                    }

                    @Override
                    public void onTransitionPause(final Transition transition) {
                    }

                    @Override
                    public void onTransitionResume(final Transition transition) {
                    }
                });

        mBackButton.setOnClickListener(this);
        mShareButton.setOnClickListener(this);
        mMenuButton.setOnClickListener(this);
        mHwrButton.setOnClickListener(this);
        mMemoButton.setOnClickListener(this);
        mPlayButton.setOnClickListener(this);
        mStampButton.setOnClickListener(this);
        mDeleteButton.setOnClickListener(this);
        mSplitOkButton.setOnClickListener(this);
        mSplitNoticeButton.setOnClickListener(this);
        mSplitCancelButton.setOnClickListener(this);
        mEditButton.setOnClickListener(this);
        mDisplayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the playing view exits playback only while progress is at most 0.95 and
                // the tap is not both a fast click and during an exit.
                if (!(mPlayProgress > 0.95f) && (!FastClickUtils.isFastClickDefault() || !mIsExiting)) {
                    exitPlayback();
                }
            }
        });

        mDisplayView.setOnProgressChangeListener(new DisplayView.ProgressListener() {
            @Override
            public void onProgress(float progress) {
                // Progress is 0..1, so 0.42 becomes 42 on the bar; exactly 1.0 also switches the
                // bar to paused.
                mDisplayProgressView.setProgress((int) (progress * 100));
                mPlayProgress = progress;
                if (progress == 1.0f) {
                    mDisplayProgressView.setPaused();
                }
            }
        });

        mDisplayProgressView.setPlayPauseListener(
                new DisplayProgressView.PlayPauseListener() {
                    @Override
                    public void onPlayPauseChanged(boolean isPaused) {
                        // Pausing and resuming also turn keep-screen-on off and on.
                        if (isPaused) {
                            Analytics.getInstance().logEvent("tap_pause");
                            mDisplayView.pausePlayback();
                            UiUtils.setKeepScreenOn(SalonActivity.this, false);
                        } else {
                            Analytics.getInstance().logEvent("tap_play");
                            mDisplayView.startPlayback();
                            UiUtils.setKeepScreenOn(SalonActivity.this, true);
                        }
                    }
                });

        mDisplayProgressView.setFrameRateListener(
                new DisplayProgressView.FrameRateListener() {
                    @Override
                    public void onFrameRateChanged(int rate) {
                        // Rates 0, 1 and 2 map to low, medium and high speed; other values change
                        // nothing.
                        switch (rate) {
                            case 0:
                                mDisplayView.setSpeedLow();
                                break;
                            case 1:
                                mDisplayView.setSpeedMedium();
                                break;
                            case 2:
                                mDisplayView.setSpeedHigh();
                                break;
                            default:
                                break;
                        }
                    }
                });

        mTitleShowAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mTitleLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        mTitleHideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mTitleLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Two 500 ms fades built here.
        mFadeInAnim = new AlphaAnimation(0.0f, 1.0f);
        mFadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
        mFadeInAnim.setDuration(500);
        mFadeOutAnim.setDuration(500);
        // Guides are checked last, after the pager and listeners exist.
        initEmptyHook();
        showGuideIfNeeded();
    }

    private GuideCallbacks.Listener mGuideListener = new GuideCallbacks.Listener() {
        @Override
        public void onShow() {
        }

        // Called on each guide dismissal so the next pending guide, if any, can show.
        @Override
        public void onDismiss() {
            showGuideIfNeeded();
        }
    };

    private void initEmptyHook() {
    }

    // 进入笔记编辑页后返回处理
    private void refreshAfterEdit(final String target) {
        // Reloads, selects the edited note by UUID (page 0 if it is gone), rebinds every page and
        // shows the preview overlay for it.
        refreshNotes();
        if (ListUtils.isEmpty(mNotes)) {
            onBackPressed();
            return;
        }
        mCurrentPos = findNotePosition(mNotes,target);
        mPagerAdapter.notifyDataSetChanged();
        mViewPager.setCurrentItem(mCurrentPos);
        // The value is read back from the pager so mCurrentPos matches the page it actually
        // selected.
        mCurrentPos = mViewPager.getCurrentItem();
        loadPreview(mCurrentPos);
    }

    private void deleteCurrentNote() {
        if (ListUtils.isEmpty(mNotes)) {
            onBackPressed();
            return;
        }
        LogUtils.error("mCurPos :", "" + mCurrentPos);
        // Static flag that marks the list as needing a refresh.
        sNeedRefresh = true;
        mIsDeleting = true;
        // The database removal reports back through the callback, which then updates the folder's
        // create date when a folder is known; the list entry is removed right away.
        NoteDbHelper.removeNoteWithCallback(mNotes.get(mCurrentPos), new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) throws Exception {
                if (mParentUuid != null)
                    CategoryDBHelper.updateCategoryCreateDate(mParentUuid);
            }
        });
        mNotes.remove(mCurrentPos);
        // getItemPosition returns POSITION_NONE, so this rebuilds every page and the pager picks a
        // valid current item that is then read back.
        mPagerAdapter.notifyDataSetChanged();
        mCurrentPos = mViewPager.getCurrentItem();
        // Once the last note is gone, the screen returns -2, stops listening for ModeData and
        // finishes.
        if (ListUtils.isEmpty(mNotes)) {
            setResult(-2);
            LegacyRxBus.getInstance().unregister(ModeData.class, mNoteEventSubscription);
            finish();
        }
    }

    // 处理删除事件
    private void handleDeleteClick() {
        MobclickAgent.onEvent(this, "tap_gallery_delete");
        // The sync check only runs when there is a note; confirmation happens in a dialog.
        if ((mNotes.size() > 0) && !CloudSyncChecker.canEditNote(
                this, mNotes.get(mCurrentPos))) {
            return;
        }
        showDeleteConfirm();
    }

    // 删除确认对话框
    private void showDeleteConfirm() {
        // Not cancelable, so only the two buttons close it; the positive one deletes the note on
        // screen.
        Dialog dialog = new CommonDialog.Builder(this)
                .setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                .setMessage(R.string.gallery_delete_alert_msg)
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteCurrentNote();
                    }
                })
                .create();
        dialog.setCancelable(false);
        dialog.show();
    }

    private void handleNoteDeleted(String uuid) {
        // Deletes the note at mCurrentPos.
        deleteCurrentNote();
    }

    private void releaseResources() {
        // Called on configuration change to close popups, dialogs and share UI and reset the
        // recognition service.
        dismissPopupWindow();
        dismissSplitGuide();
        dismissShareDialog();
        dismissLoadingDialog();
        stopHwrService();
    }

    private void stopHwrService() {
        if (mHwrService != null) {
            mHwrService.reset();
        }
    }

    // 处理笔记事件
    private void handleEvent(ModeData event) {
        // The event mode is kept in mEventType, so the next bound page decodes its bitmaps
        // synchronously; 2 deletes, 1 refreshes after edit, 3 reloads, 4 refreshes and queues the
        // result dialog, and the label carries a note UUID.
        mEventType = event.getMode();
        if (mEventType == 2) {
            handleNoteDeleted(event.getLabel());
        } else if (mEventType == EVENT_TYPE_EDIT) {
            refreshAfterEdit(event.getLabel());
        } else if (mEventType == 3) {
            reloadNotes(event.getLabel());
        } else if (mEventType == 4) {
            mPendingEventType = 1;
            refreshAfterModify(event.getLabel());
        }
    }

    protected void reloadNotes(String noteUuid) {
        LogUtils.debug("TestTime 1: ",
                "" + SystemClock.currentThreadTimeMillis());
        mNotes = loadNotes();

        // A missing list, or one shorter than the old position allows, sends the user back before
        // sorting and reselecting by UUID.
        if (mNotes == null || mCurrentPos >= mNotes.size()) {
            onBackPressed();
            return;
        }
        sortNotes();
        mCurrentPos = findNotePosition(mNotes, noteUuid);
        if (mNotes.size() <= mCurrentPos) {
            LogUtils.error(TAG, "error update note from modify:" + noteUuid);
            onBackPressed();
            return;
        }
        mPagerAdapter.notifyDataSetChanged();
        mViewPager.setCurrentItem(mCurrentPos);
        loadPreview(mCurrentPos);
        LogUtils.debug("TestTime 2: ",
                "" + SystemClock.currentThreadTimeMillis());
    }

    private void refreshAfterModify(String target) {
        refreshNotes();
        if (ListUtils.isEmpty(mNotes)) {
            onBackPressed();
            return;
        }
        // findNotePosition falls back to 0 when the UUID is not found.
        mCurrentPos = findNotePosition(mNotes,target);
        if (mCurrentPos >= mNotes.size()) {
            return;
        }
        mPagerAdapter.notifyDataSetChanged();
        mViewPager.setCurrentItem(mCurrentPos);
        loadPreview(mCurrentPos);
    }

    private void dismissPopupWindow() {
        // Closes the more menu only when it exists and is showing.
        if (mMorePopup != null && mMorePopup.isShowing()) {
            mMorePopup.dismiss();
        }
    }

    //拆分后刷新列表
    private void refreshAfterSplit(String targetUuid) {
        // Reloads, selects the split result's first note and reads the position back from the
        // pager; sNeedRefresh is set when the synchronous bind sees EVENT_TYPE_SPLIT.
        LogUtils.info(TAG, "update after spilt");
        refreshNotes();
        mCurrentPos = findNotePosition(mNotes,targetUuid);
        mPagerAdapter.notifyDataSetChanged();
        mViewPager.setCurrentItem(mCurrentPos);
        mCurrentPos = mViewPager.getCurrentItem();
    }

    private int findNotePosition(List<Note> notes,String targetNoteUuid) {
        // Returns the index of the first note with the UUID, else 0; e.g. UUIDs [a, b, c] with
        // target c give 2, and target z gives 0.
        int pos = 0;
        int size = ListUtils.sizeOf(notes);
        for (int i = 0; i < size; i++) {
            if (notes.get(i).getUuid().equals(targetNoteUuid)) {
                pos = i;
                break;
            }
        }
        return pos;
    }


    private void dismissShareDialog() {
        // Uses dismissAllowingStateLoss because this can run after state has been saved, such as
        // during a configuration change.
        if (mShareFragment != null) {
            mShareFragment.dismissAllowingStateLoss();
            mShareFragment = null;
        }
    }

    // 横竖切换时，更新布局
    private void updateLayoutSizes() {
        if (mPagerAdapter != null) {
            // Recycled views keep their old sizes, so they are dropped and future pages inflate
            // fresh ones.
            mPagerAdapter.clearRecycledViews();
        }
        Resources r = getResources();
        int bgWidth = r.getDimensionPixelOffset(R.dimen.salon_photo_bg_width);
        int bgHeight = r.getDimensionPixelOffset(R.dimen.salon_photo_bg_height);
        int bgMarginTop = r.getDimensionPixelOffset(R.dimen.salon_photo_bg_margin_top);
        int photoWidth = r.getDimensionPixelOffset(R.dimen.display_view_width);
        int photoHeight = r.getDimensionPixelOffset(R.dimen.display_view_height);
        int photoMarginTop = r.getDimensionPixelOffset(R.dimen.display_view_margin_top);
        int textMarginTop = r.getDimensionPixelSize(R.dimen.x9);

        int theDateMargin = r.getDimensionPixelSize(R.dimen.x6);
        int positionMargin = r.getDimensionPixelSize(R.dimen.salon_photo_text_margin_horizontal);
        float dateSize = r.getDimension(R.dimen.x30);
        float positionSize = r.getDimension(R.dimen.x36);

        // Each live page carries its PageViewHolder as tag; the background, photo and date sizes,
        // the margins and both text sizes are reapplied from the current resources.
        int childCount = mViewPager.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = mViewPager.getChildAt(i);
            SalonPagerAdapter.PageViewHolder holder =
                    (SalonPagerAdapter.PageViewHolder) child.getTag();

            RelativeLayout.LayoutParams bgParams =
                    (RelativeLayout.LayoutParams) holder.bgImageView.getLayoutParams();
            bgParams.width = bgWidth;
            bgParams.height = bgHeight;
            bgParams.topMargin = bgMarginTop;
            holder.bgImageView.setLayoutParams(bgParams);

            RelativeLayout.LayoutParams photoParams =
                    (RelativeLayout.LayoutParams) holder.photoView.getLayoutParams();
            photoParams.width = photoWidth;
            photoParams.height = photoHeight;
            photoParams.topMargin = photoMarginTop;
            holder.photoView.setLayoutParams(photoParams);

            RelativeLayout.LayoutParams dateParams =
                    (RelativeLayout.LayoutParams) holder.createdDateView.getLayoutParams();
            dateParams.topMargin = textMarginTop;
            holder.createdDateView.setLayoutParams(dateParams);

            holder.createdDateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateSize);
            holder.positionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, positionSize);
        }

        if (mAdjustableDialog != null) {
            mAdjustableDialog.applyDimensions();
        }
    }

    private void dismissLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    private void dismissSplitGuide() {
        if (mSplitGuideDialog != null && mSplitGuideDialog.isShowing()) {
            mSplitGuideDialog.dismiss();
        }
    }

    /**
     * 确认是否拆分.
     */
    public void confirmSplit() {
        // The split position comes from the progress bar: above a max of 100 it is already a path
        // index, otherwise it is a percent, e.g. 25 of 40 paths gives index 10 and splitIndex 9.
        final Note rawNote = mNotes.get(mCurrentPos);
        int size = rawNote.getOperationArray().size();
        final int index;
        index = mDisplayProgressView.getMaxSplitProgress() > 100
                ? mDisplayProgressView.getSplitProgress()
                : mDisplayProgressView.getSplitProgress() * size / 100;
        final int splitIndex = index - 1;
        // A split at -1 would leave the first note empty and one at size - 1 the second, so both
        // are rejected with a failure toast.
        if (splitIndex == -1 || splitIndex == size - 1) {
            Analytics.getInstance().logEvent("note_split_fail");
            ToastUtil.showToast(this,R.string.drawboard_split_failed,300);
            return;
        }
        final CommonDialog.CustomProgressDialog progressDialog =
                new CommonDialog.CustomProgressDialog(this, true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.notelist_merge_note_processing));
        progressDialog.show();
        final long startTime = System.currentTimeMillis();

        final List<List<DrawingPath>> allPaths = new ArrayList<>(2);

        final long timeStamp = System.currentTimeMillis();
        // Both halves are clones keeping the original create date; the second gets a "-2" suffix
        // passed through truncateTitle.
        final Note noteFirst = NoteUtils.cloneNote(rawNote, rawNote.getCreateDate());
        final Note noteSecond = NoteUtils.cloneNote(rawNote, rawNote.getCreateDate());
        noteSecond.setNoteName(NoteUtils.truncateTitle(rawNote.getNoteName() + "-2"));


        Observable.create(new ObservableOnSubscribe<List<List<DrawingPath>>>() {
            @Override
            public void subscribe(
                    ObservableEmitter<List<List<DrawingPath>>> e) throws Exception {
                // splitPaths cuts the original's paths at splitIndex and assigns them to the two
                // new UUIDs; each half's size and operation count come from its own list.
                List<List<DrawingPath>> splitAllList = mDisplayView.splitPaths(rawNote,
                        splitIndex, noteFirst.getUuid(), noteSecond.getUuid());
                allPaths.addAll(splitAllList);
                noteFirst.setSize(NoteUtils.sumOperationSize(allPaths.get(0)));
                noteSecond.setSize(NoteUtils.sumOperationSize(allPaths.get(1)));

                noteFirst.setCurOprNo(allPaths.get(0).size());
                noteSecond.setCurOprNo(allPaths.get(1).size());
                e.onNext(allPaths);
            }
        })
                .compose(this.<List<List<DrawingPath>>>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .map(new Function<List<List<DrawingPath>>, List<Bitmap>>() {
                    @Override
                    public List<Bitmap> apply(List<List<DrawingPath>> lists) throws Exception {
                        // Each half is rendered alone, then drawn onto its own mutable copy of the
                        // original background, stretched from the stroke bitmap's size to the
                        // background's.
                        List<Bitmap> bitmapList = new ArrayList<>(4);
                        Bitmap bitmap1 = NoteUtils.renderPathsToBitmap(noteFirst, lists.get(0));
                        Bitmap bitmap2 = NoteUtils.renderPathsToBitmap(noteSecond, lists.get(1));
                        Bitmap bgBitmap = NoteUtils.composeBackgroundCopy(rawNote.getBgImgType(), rawNote.getBgFileName(),null);

                        Bitmap bitmapFirst = bgBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        Bitmap bitmapSecond = bgBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        Rect srcRect = new Rect(0, 0, bitmap1.getWidth(), bitmap1.getHeight());
                        Rect targetRect = new Rect(0, 0, bgBitmap.getWidth(), bgBitmap.getHeight());
                        Canvas canvas1 = new Canvas(bitmapFirst);
                        Canvas canvas2 = new Canvas(bitmapSecond);
                        canvas1.drawBitmap(bitmap1, srcRect, targetRect, null);
                        canvas2.drawBitmap(bitmap2, srcRect, targetRect, null);
                        // The order matters downstream: composed first, composed second,
                        // stroke-only first, stroke-only second; splitNote saves indices 2 and 3.
                        bitmapList.add(bitmapFirst);
                        bitmapList.add(bitmapSecond);
                        bitmapList.add(bitmap1);
                        bitmapList.add(bitmap2);
                        return bitmapList;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ThumbnailsConsumer(SalonActivity.this, progressDialog, rawNote,
                        noteFirst, noteSecond, allPaths, startTime));
    }

    protected List<Note> loadNotes() {
        // In starred mode a non-empty current list is returned as is, so refreshes keep the same
        // notes; only an empty list queries pinned notes again.
        if (mIsStarNotes) {
            return ListUtils.isEmpty(mNotes) ? NoteDbHelper.getPinnedNotes()
                    : mNotes;
        } else {
            return NoteDbHelper.getNotesByParent(mParentUuid);
        }
    }

    /**handleStampsEdited.
     *
     * @param data intent.
     */
    public void handleStampsEdited(Intent data) {
        // Returns without changes unless the stamp editor was opened from this screen.
        if (null == mStampEditNote) {
            LogUtils.error(TAG, "handleStampsEdited: stampNote is null");
            return;
        }
        final String imageName = data.getStringExtra("KEY_RESULT_IMG_FILE_NAME");
        // The update time defaults to 0 and the background type to the note's current one; a type
        // of -1 leaves the type unchanged.
        long bgUpdateTime = data.getLongExtra("KEY_RESULT_UPDATE_TIME", 0);
        mStampEditNote.setBgUpdateTime(bgUpdateTime);
        int bgImageType = data.getIntExtra("KEY_RESULT_BG_IMG_TYPE",
                mStampEditNote.getBgImgType());
        if (bgImageType != -1) {
            mStampEditNote.updateBackgroundType(bgImageType);
        }
        // An empty result file name removes the custom background, otherwise it becomes the note's
        // background; the note is then saved.
        if (TextUtils.isEmpty(imageName)) {
            NoteUtils.deleteBackground(mStampEditNote);
        } else {
            mStampEditNote.updateCustomBackground(imageName);
        }
        NoteDbHelper.upsertNote(mStampEditNote);
    }

    @Override
    protected void setStatusBarColor(Activity activity) {
        StatusBarUtils.setStatusBarColor(this, R.color.color_fbfbfb);
    }

    protected void readIntentExtras() {
        // The folder UUID is taken only when present, and the category is looked up only when
        // KEY_CATEGORY_ID is not -1.
        if (getIntent().hasExtra(PARENT_UUID_KEY)) {
            mParentUuid = getIntent().getStringExtra(PARENT_UUID_KEY);
        }
        mIsStarNotes = getIntent().getBooleanExtra("KEY_IS_STAR_NOTES", false);
        mNoteUuid = getIntent().getStringExtra(NOTE_UUID_KEY);
        mFromGallery = getIntent().getIntExtra(IS_FROM_GALLERY_KEY, 0);
        if (getIntent().getLongExtra("KEY_CATEGORY_ID", -1) != -1) {
            mCategory = CategoryDBHelper.getCategoryById(
                    getIntent().getLongExtra("KEY_CATEGORY_ID", -1));
        }
    }

    @Override
    public void finish() {
        // Clears every callback and message queued on the shared main handler, including the
        // delayed guide and share runnables posted here.
        super.finish();
        DrawingApplication.mainHandler.removeCallbacksAndMessages(null);
    }

    public void showMoreMenu() {
        // A new popup is built each time with the current note's star state.
        mMorePopup = new OperationPopup(this);
        mMorePopup.setStarred(mNotes.get(mCurrentPos).isImportant());
        mMorePopup.setListener(new OperationPopup.OperationListener() {
            @Override
            public void onDelete() {
                handleDeleteClick();
            }

            @Override
            public void onStarChanged(boolean isStarred) {
                Analytics.getInstance().logEvent("tap_gallery_important_note");
                Analytics.getInstance().logEvent(isStarred
                        ? "add_important_note_successful"
                        : "cancel_important_note");
                // Importance type 1 stars the note and 2 unstars it; the icon follows and the note
                // is marked modified.
                mNotes.get(mCurrentPos).setImportanceType(isStarred ? 1 : 2);
                mImportantIcon.setVisibility(
                        mNotes.get(mCurrentPos).isImportant() ? View.VISIBLE : View.GONE);
                if (isStarred) {
                    ToastUtil.makeToastFromResource(SalonActivity.this,
                            R.string.notebook_home_key_notes_alert_ok,
                            Toast.LENGTH_LONG).show();
                }
                NoteDbHelper.markModified(mNotes.get(mCurrentPos));
            }

            @Override
            public void onMoveTo() {
                // Moving needs the sync check to pass; onMoved drops the note from the list,
                // finishes with RESULT_OK when none remain, and rebinds the pages.
                if (!CloudSyncChecker
                        .canEditNote(SalonActivity.this,
                                mNotes.get(mCurrentPos))) {
                    return;
                }
                Analytics.getInstance().logEvent("tap_gallery_move_to");
                mMoveToPopup = new MoveToPopup(SalonActivity.this,
                        Collections.singletonList(mNotes.get(mCurrentPos)));
                mMoveToPopup.setListener(new MoveToPopup.MoveToListener() {
                    @Override
                    public void onMoved() {
                        mNotes.remove(mCurrentPos);
                        if (ListUtils.isEmpty(mNotes)) {
                            setResult(RESULT_OK);
                            finish();
                        }
                        mPagerAdapter.notifyDataSetChanged();
                        mCurrentPos = mViewPager.getCurrentItem();
                    }
                });
                // The move-to popup opens from the more menu's animation callback, after that
                // menu's animation.
                mMorePopup.showAnimated(null, new Runnable() {
                    @Override
                    public void run() {
                        mMoveToPopup.showAtBottom(getWindow().getDecorView());
                    }
                });
            }

            @Override
            public void onNoteMemo() {
                Analytics.getInstance().logEvent("tap_gallery_memo_button");
                openMemoEditor();
            }

            @Override
            public void onSplit() {
                Analytics.getInstance().logEvent("tap_split");
                mMorePopup.dismiss();
                startSplitMode();
            }

            @Override
            public void onResetPen() {
                MobclickAgent.onEvent(SalonActivity.this, "tap_replace_brush");
                // With notes, the sync check must pass; with none, mCurrentPos is at least the
                // size, so the screen finishes.
                if (mNotes.size() > 0) {
                    if (!CloudSyncChecker.canEditNote(SalonActivity.this,
                            mNotes.get(mCurrentPos))) {
                        return;
                    }
                } else {
                    if (mNotes.size() <= mCurrentPos) {
                        finish();
                        return;
                    }
                }
                LogUtils.debug(TAG, "mScaleOuterAnimation onOpenBookEnd");
                // After the scale-out, the page's bitmaps are posted and ResetDrawingActivity
                // opens; mIsResetting lets onResume replay the enter animation afterwards.
                runScaleOutAnimation(new Runnable() {
                    @Override
                    public void run() {
                        mEditButton.setClickable(true);
                        mIsResetting = true;
                        saveCurrentBitmaps();
                        ResetDrawingActivity.start(SalonActivity.this,
                                mNotes.get(mCurrentPos).getUuid());
                    }
                });
            }
        });
        mMorePopup.showAtBottom(getWindow().getDecorView());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The memo icon updates at once while the note is saved on an io thread; the stream emits
        // nothing, so no consumer is attached.
        if (requestCode == MemoActivity.REQUEST_CODE) {
            if (resultCode == RESULT_OK && data != null) {
                final String memo = data.getStringExtra("key_memo");
                if (mMemoIcon != null) {
                    mMemoIcon.setVisibility(
                            TextUtils.isEmpty(memo) ? View.GONE : View.VISIBLE);
                }
                Observable.create(new ObservableOnSubscribe<Long>() {
                    @Override
                    public void subscribe(ObservableEmitter<Long> e) throws Exception {
                        mNotes.get(mCurrentPos)
                                .setMemo(memo);
                        NoteDbHelper.upsertNote(mNotes.get(mCurrentPos));
                    }
                }).compose(this.<Long>bindUntilEvent(ActivityEvent.DESTROY))
                        .subscribeOn(Schedulers.io())
                        .subscribe();
            }
        } else if (requestCode == STAMP_EDIT_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            handleStampsEdited(data);
        }
    }

    @Override
    public void onBackPressed() {
        LogUtils.info(TAG, "mIsOnPageScrolling  " + mIsPageScrolling);
        LogUtils.info(TAG, "mIsDelete  " + mIsDeleting);
        // Back is ignored mid-swipe unless a deletion caused the scroll.
        if (mIsPageScrolling && !mIsDeleting) {
            return;
        }
        // Each press undoes one state in this order: popup, loading dialog (cancelling the share),
        // playback, split mode, then leaving.
        dismissPopupWindow();
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
            ShareHelper.setCancelled(true);
            return;
        }
        if (mIsPlaying) {
            exitPlayback();
            return;
        }
        if (mIsSplitting) {
            toggleSplitMode();
            return;
        }
        Analytics.getInstance().logEvent("gallery_back_list");
        Intent resultIntent = new Intent();
        // With no valid current note there is no id to return, so the screen just finishes.
        if (ListUtils.isEmpty(mNotes) || mCurrentPos >= mNotes.size()) {
            finish();
            return;
        }
        // The zoom is reset before the shared-element return so the view goes back at normal
        // scale.
        if (mCurrentPhotoView != null) {
            float[] values =
                    PinchImageView.MatrixUtil.toValues(mCurrentPhotoView.getTransformMatrix(mCurrentPhotoView.drawMatrix));
            if (values[0] > 1.0f) {
                mCurrentPhotoView.resetScale();
            }
        }
        resultIntent.putExtra(CURRENT_NOTE_ID_KEY, mNotes.get(mCurrentPos).getId());
        setResult(RESULT_NOTE_DELETED, resultIntent);
        LegacyRxBus.getInstance().unregister(ModeData.class, mNoteEventSubscription);
        // finishAfterTransition plays the shared-element return before closing.
        finishAfterTransition();
    }

    @Override
    public void onClick(View v) {
        // Clicks within 800 ms of the last one are dropped for every button handled here.
        if (FastClickUtils.isFastClickWithin(800)) {
            return;
        }
        if (v.getId() == R.id.salon_back) {
            onBackPressed();
        } else if (v.getId() == R.id.salon_share) {
            MobclickAgent.onEvent(this, "tap_gallery_export");
            // Share needs at least one note; recognition skips this check.
            if(mNotes.size() > 0){
                checkPermissionAndAct(R.id.salon_share);
            }
        } else if (v.getId() == R.id.salon_menu) {
            MobclickAgent.onEvent(this, "tap_gallery_more");
            if ((mNotes.size() > 0) && !CloudSyncChecker.canEditNote(
                    this, mNotes.get(mCurrentPos))) {
                return;
            }
            showMoreMenu();
        } else if (v.getId() == R.id.salon_edit) {
            Analytics.getInstance().logEvent("tap_gallery_edit_button");
            openEditor(false);
        } else if (v.getId() == R.id.salon_hwr) {
            Analytics.getInstance().logEvent("tap_gallery_recognition");
            checkPermissionAndAct(R.id.salon_hwr);
        } else if (v.getId() == R.id.salon_memo) {
            Analytics.getInstance().logEvent("tap_gallery_memo_button");
            openMemoEditor();
        } else if (v.getId() == R.id.split_cancel) {
            if (mIsSplitting) {
                endSplitMode();
            }
        } else if (v.getId() == R.id.split_notice) {
            mSplitGuideDialog = new CommonDialog.SplitNoticeDialog(this);
            mSplitGuideDialog.show();
        } else if (v.getId() == R.id.split_ok) {
            if (mIsSplitting) {
                Analytics.getInstance().logEvent("tap_sure_split");
                confirmSplit();
            }
        } else if (v.getId() == R.id.salon_play) {
            Analytics.getInstance().logEvent("tap_gallery_play_button");
            startPlayback(mCurrentPos);
        } else if (v.getId() == R.id.salon_delete) {
            handleDeleteClick();
        } else if (v.getId() == R.id.salon_stamp) {
            jumpToStampEditor(null);
        }
    }

    private void checkPermissionAndAct(final int viewId) {
        // From Build.VERSION_CODES.S onward the action runs without asking for storage permission.
        if (SalonActivity.isSdkAtLeast31()) {
            performShareOrHwr(viewId);
        } else {
            requestStoragePermission(viewId);
        }
    }

    private void requestStoragePermission(final int viewId) {
        // Acts at once when the storage permissions are granted; otherwise AndPermission asks,
        // runs the action on grant and shows a toast on denial.
        if (AndPermission.hasPermissions(this, CommonUtils.getStoragePermissions())) {
            performShareOrHwr(viewId);
        } else {
            AndPermission.with(this)
                    .runtime()
                    .permission(CommonUtils.getStoragePermissions())
                    .onGranted(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> data) {
                            Analytics.getInstance().logPermissionGranted();
                            performShareOrHwr(viewId);
                        }
                    })
                    .onDenied(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> data) {
                            Analytics.getInstance().logPermissionDenied();
                            ToastUtil.makeToastFromResource(SalonActivity.this,
                                    R.string.system_msg_open_storage_permission_android,
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    })
                    .start();
        }
    }

    //资源改变后调用
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Resources resources = getResources();
        // Each map pairs LayoutParamsUtils field codes with dimension resources and is cleared
        // before the next view, so only the listed fields change per view.
        Map<Integer, Integer> maps = new HashMap<>(10);
        maps.clear();

        maps.put(4, R.dimen.display_view_width);
        maps.put(5, R.dimen.display_view_height);
        maps.put(1, R.dimen.display_view_margin_top);
        LayoutParamsUtils.updateLayoutParams(resources, mDisplayView, maps);

        maps.clear();
        maps.put(1, R.dimen.salon_display_progress_view_margin_top);
        LayoutParamsUtils.updateLayoutParams(resources, mDisplayProgressView, maps);

        maps.clear();
        maps.put(5, R.dimen.toolbar_height);
        LayoutParamsUtils.updateLayoutParams(resources, mTitleLayout, maps);

        maps.clear();
        maps.put(2, R.dimen.x24);
        LayoutParamsUtils.updateLayoutParams(resources, mMenuButton, maps);
        LayoutParamsUtils.updateLayoutParams(resources, mShareButton, maps);

        // The split title gets equal side padding from the same x24 dimension used for its
        // margins.
        final int padding = getResources().getDimensionPixelSize(R.dimen.x24);
        mSplitTitleLayout.setPadding(padding, 0, padding, 0);

        maps.clear();
        maps.put(2, R.dimen.x24);
        maps.put(0, R.dimen.x24);
        LayoutParamsUtils.updateLayoutParams(resources,
                mSplitTitleLayout, maps);

        maps.clear();
        maps.put(2, R.dimen.x24);
        LayoutParamsUtils.updateLayoutParams(resources, mSplitNoticeButton, maps);

        maps.clear();
        maps.put(0, R.dimen.note_salon_bottom_item_margin_start);
        LayoutParamsUtils.updateAllLayoutParams(resources, maps, mHwrButton, mMemoButton,
                mPlayButton);

        // All six bottom labels take the same text size dimension.
        final TextView txtEdit = (TextView) findViewById(R.id.tv_edit);
        final TextView txtStamp = (TextView) findViewById(R.id.tv_stamp);
        final TextView txtPlay = (TextView) findViewById(R.id.tv_play);
        final TextView txtHwr = (TextView) findViewById(R.id.tv_hwr);
        final TextView txtMemo = (TextView) findViewById(R.id.tv_memo);
        final TextView txtDelete = (TextView) findViewById(R.id.tv_delete);
        txtEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.note_salon_bottom_item_text));
        txtStamp.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.note_salon_bottom_item_text));
        txtPlay.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.note_salon_bottom_item_text));
        txtHwr.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.note_salon_bottom_item_text));
        txtMemo.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.note_salon_bottom_item_text));
        txtDelete.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.note_salon_bottom_item_text));

        mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.note_gallery_title_text_size));

        maps.clear();
        maps.put(4, R.dimen.salon_preview_img_width);
        maps.put(5, R.dimen.salon_preview_img_height);
        maps.put(1, R.dimen.toolbar_height);
        LayoutParamsUtils.updateLayoutParams(resources, mPreviewImage, maps);

        maps.clear();
        maps.put(5, R.dimen.note_salon_bottom_menu_height);
        LayoutParamsUtils.updateLayoutParams(resources, mBottomMenu, maps);
        // Pages are resized after the fixed views, then popups and dialogs are closed and any
        // guide is refreshed for the new layout.
        updateLayoutSizes();
        releaseResources();
        if (mGuideView != null) {
            mGuideView.refresh();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras must be read before notes load, and views found before the pager and listeners
        // are set up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_activity_salon);
        readIntentExtras();
        initNotes();
        findViews();
        initPagerAndListeners();
        initLoadingDialog();
        subscribeEvents();
    }

    @Override
    protected void onDestroy() {
        // Releases the DisplayView, drops both LegacyRxBus registrations and removes the sticky
        // TextData and CachedBitmaps this screen posted.
        if (mDisplayView != null) {
            mDisplayView.release();
        }
        LogUtils.info(TAG, "salon activity destroy");
        LegacyRxBus.getInstance().unregister(ModeData.class, mNoteEventSubscription);
        RxBus.getInstance().removeStickyEvent(TextData.class);
        LegacyRxBus.getInstance().unregister(BackgroundPathEvent.class, mStampEventSubscription);
        RxBus.getInstance().removeStickyEvent(CachedBitmaps.class);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Video permission results go to a new VideoGenerateHelper for the current note; other
        // codes fall through to the check below.
        if (requestCode == VideoGenerateHelper.PERMISSION_REQUEST_CODE) {
            new VideoGenerateHelper(this, mNotes.get(mCurrentPos)).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d("alden", "--------SalonActivity granted");
        } else {
            Log.d("alden", "--------SalonActivity NOT granted");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // No swipe can be in progress on resume, so the flag is cleared before any back handling.
        mIsPageScrolling = false;
        // A pending modify result shows the long dialog with the type-4 message; a null list also
        // triggers onBackPressed first.
        if (mPendingEventType == 1) {
            if (mNotes == null) {
                onBackPressed();
            }
            showResultToast(4, true);
            mPendingEventType = EVENT_TYPE_UNSET;
        }
        LogUtils.info(TAG, "onResume: mEventType = " + mEventType);
        scaleInPreview();
        // && binds tighter than ||: the animation plays after no-op events, or after a reset whose
        // activity reported completion.
        if (mEventType == EVENT_TYPE_NONE || mIsResetting && ResetDrawingActivity.sResetFinished) {
            ResetDrawingActivity.sResetFinished = false;
            playEnterAnimation();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the current note's UUID, folder, gallery mode and category id, with -1 when no
        // category is known.
        outState.putString(NOTE_UUID_KEY, mNotes.get(mCurrentPos).getUuid());
        outState.putString(PARENT_UUID_KEY, mParentUuid);
        outState.putInt(IS_FROM_GALLERY_KEY, mFromGallery);
        Category category = mCategory;
        outState.putLong("KEY_CATEGORY_ID", category == null ? -1L : category.getId().longValue());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        LogUtils.debug(TAG, "onPageScrolled");
        LogUtils.debug(TAG, "onPageScrollListener onPageScrolled position"
                + position + " positionOffset" + positionOffset
                + "positionOffsetPixels " + positionOffsetPixels);
        // The first scroll callback is skipped; later ones disable the edit button unless a
        // deletion is settling.
        if (mSkipFirstScroll) {
            mSkipFirstScroll = false;
            return;
        }
        if (!mIsDeleting) {
            mEditButton.setClickable(false);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // A page change resets the zoom of the page being left; the current page view itself is
        // repointed in setPrimaryItem.
        if (mCurrentPos != position) {
            if (mCurrentPhotoView != null) {
                mCurrentPhotoView.resetScale();
            }
        }
        mCurrentPos = position;
        LogUtils.debug(TAG, "onPageScrollListener onPageSelected position" + position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Idle re-enables editing and clears the scrolling and deleting flags; any other state
        // counts as scrolling.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            mEditButton.setClickable(true);
            mIsPageScrolling = false;
            mIsDeleting = false;
        } else {
            mIsPageScrolling = true;
        }
        LogUtils.info(TAG, "onPageScrollListener onPageScrollStateChanged state" + state);
    }

    /**
     * Binds one note per page and reuses page views from mRecycledViews. Pages register their
     * PinchImageView in mPhotoViews by position, and the page at mCurrentPos becomes the
     * activity's current view.
     */
    class SalonPagerAdapter extends PagerAdapter {
        /**
         * Stored as each page root's tag, so recycled views and updateLayoutSizes can reach the
         * child views without lookups.
         */
        public final class PageViewHolder {
            ImageView bgImageView;
            PinchImageView photoView;
            ImageView starIcon;
            ImageView memoIcon;
            TextView createdDateView;
            TextView positionView;
        }

        private LayoutInflater mInflater;

        private SimpleDateFormat mDateFormat;

        /**
         * Views removed by destroyItem, reused first by instantiateItem; updateLayoutSizes clears
         * them when sizes change.
         */
        private LinkedList<View> mRecycledViews;

        /**
         * Set by markDataChanged; from then on every page, including the initial one, sets its
         * star icon.
         */
        private boolean mIsDataChanged;

        public SalonPagerAdapter() {
            mDateFormat = DateUtils.getFormat(getString(R.string.gallery_create_page_date));
            mInflater = LayoutInflater.from(SalonActivity.this);
            mRecycledViews = new LinkedList<>();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Cancels the page's Glide request before the view is recycled, and removes its
            // position from mPhotoViews.
            View recyclableView = (View) object;
            Object tagObject = recyclableView.getTag();
            if (tagObject != null && tagObject instanceof PageViewHolder) {
                PageViewHolder holder = (PageViewHolder) tagObject;

                GlideApp.with(SalonActivity.this)
                        .clear(holder.photoView);
            }
            container.removeView(recyclableView);
            mRecycledViews.add(recyclableView);
            mPhotoViews.remove(position);
        }

        @Override
        public int getCount() {
            return mNotes.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager destroy and rebuild every page on
            // notifyDataSetChanged, so positions and labels are rebound after deletes and reloads.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View view;
            PageViewHolder holder;

            // Reuses a recycled page and its holder when available, else inflates one and builds
            // the holder.
            if (mRecycledViews.size() > 0) {
                view = mRecycledViews.removeFirst();
                holder = (PageViewHolder) view.getTag();
            } else {
                view = mInflater.inflate(R.layout.note_salon_photoview, null,
                        false);
                holder = new PageViewHolder();
                holder.bgImageView = (ImageView) view.findViewById(R.id.bg_photo_view);
                holder.photoView = (PinchImageView) view.findViewById(R.id.photo_view);
                holder.starIcon = (ImageView) view.findViewById(R.id.iv_star);
                holder.memoIcon = (ImageView) view.findViewById(R.id.iv_memo_edit);
                holder.createdDateView = (TextView) view.findViewById(R.id.note_created_date);
                holder.positionView = (TextView) view.findViewById(R.id.note_current_position);
                view.setTag(holder);
            }

            // An empty list, or a missing image file, leaves via onBackPressed and returns null
            // instead of a page.
            if (ListUtils.isEmpty(mNotes)) {
                SalonActivity.this.onBackPressed();
                LogUtils.debug(TAG, "galleryItemList is empty!!");
                return null;
            }
            Note note = mNotes.get(position);
            final File fileToLoad = MediaStoreUtils.getRoWriteFile(note.getImageFileName());
            if (!FileUtils.isExists(fileToLoad)) {
                SalonActivity.this.onBackPressed();
                LogUtils.debug("bitmap", "null");
                return null;
            }
            // After an event or in single gallery mode, bitmaps are decoded here so the page is
            // complete at once; mFromGallery drops to MODE_NONE, and mode 4 and split also set
            // sNeedRefresh.
            if (mEventType == EVENT_TYPE_EDIT || mEventType == 2
                    || mEventType == 3 || mEventType == 4
                    || mEventType == EVENT_TYPE_SPLIT || mFromGallery == MODE_SINGLE) {
                mFromGallery = MODE_NONE;
                if (mEventType == 4 || mEventType == EVENT_TYPE_SPLIT) {
                    sNeedRefresh = true;
                }
                Bitmap bitmap = BitmapFactory.decodeFile(fileToLoad.getAbsolutePath());
                holder.photoView.setImageBitmap(bitmap);
                Bitmap compose = NoteUtils.loadBackgroundBitmap(note.getBgImgType());
                holder.photoView.setBackgroundBitmap(compose);
                Bitmap bitmap2 =
                        NoteUtils.decodeBitmapSimple(note.getBgFileName());
                holder.photoView.setStampBitmap(bitmap2);
            } else {
                // The old image is cleared so a recycled view does not show the previous note
                // while Glide loads the file, with disk caching off.
                holder.photoView.setImageBitmap(null);
                GlideApp.with(SalonActivity.this)
                        .load(fileToLoad)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .dontAnimate()
                        .into(holder.photoView);

                // The tag key is background type plus file name, and both callbacks apply their
                // bitmap only if the view still has that tag, which drops results for a view
                // rebound to another note.
                Object bgTag = NoteUtils.getOrSetViewTag(holder.photoView,
                        note.getBgImgType() + note.getBgFileName());
                final PageViewHolder boundHolder = holder;
                holder.photoView.setBackgroundBitmap(null);
                holder.photoView.setStampBitmap(null);
                NoteUtils.loadBackgroundResource(SalonActivity.this, note.getBgImgType(),
                        new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                    Target<Bitmap> target, boolean isFirstResource) {
                                // Returning false lets Glide handle the failure as usual.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(final Bitmap resource, Object model,
                                    Target<Bitmap> target, DataSource dataSource,
                                    boolean isFirstResource) {
                                if (resource != null) {
                                    if (bgTag.equals(boundHolder.photoView.getTag())) {
                                        boundHolder.photoView.setBackgroundBitmap(resource);
                                    }
                                }
                                // Returning true tells Glide the listener consumed the bitmap, so
                                // Glide does not set it on its own target.
                                return true;
                            }
                        });
                // A stamp is requested only when the note has a background file name.
                if (!TextUtils.isEmpty(note.getBgFileName())) {
                    NoteUtils.loadStampImage(SalonActivity.this, note.getBgFileName(),
                            new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                        Target<Bitmap> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(final Bitmap resource,
                                        Object model,
                                        Target<Bitmap> target, DataSource dataSource,
                                        boolean isFirstResource) {
                                    if (resource != null) {
                                        if (bgTag.equals(boundHolder.photoView.getTag())) {
                                            boundHolder.photoView.setStampBitmap(resource);
                                        }
                                    }
                                    return true;
                                }
                            });
                }
            }

            // The note stored as extra is what jumpToStampEditor and the ImageEntry handler read
            // from the current view.
            holder.photoView.setExtra(note);

            // The initial page keeps its star untouched until data is marked changed, which
            // happens at the end of the shared-element enter transition.
            if (mIsDataChanged || position != mInitialPos) {

                holder.starIcon.setVisibility(mNotes.get(position).isImportant() ? View.VISIBLE
                        : View.GONE);
            }
            final boolean isMemoNull = TextUtils.isEmpty(mNotes.get(position).getMemo());
            holder.memoIcon.setVisibility(isMemoNull ? View.GONE : View.VISIBLE);
            holder.createdDateView.setText(mDateFormat.format(note.getCreateDate()));
            holder.positionView.setText(
                    StringUtils.formatPageProgress(position, mNotes.size()));
            // Labels hidden during playback or editing become visible again on a recycled view.
            if (holder.positionView.getVisibility() == View.INVISIBLE) {
                holder.createdDateView.setVisibility(View.VISIBLE);
                holder.positionView.setVisibility(View.VISIBLE);
            }
            mPhotoViews.put(position, holder.photoView);
            // Reset after each bind, so only the first page bound after an event takes the
            // synchronous branch.
            mEventType = EVENT_TYPE_UNSET;
            holder.photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a page opens the editor unless in split mode.
                    if (mCurrentPhotoView != null && !mIsSplitting) {
                        Analytics.getInstance().logEvent("tap_gallery_edit");
                        openEditor(false);
                    }
                }
            });
            holder.memoIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.getInstance().logEvent("tap_gallery_memo_sign");
                    openMemoEditor();
                }
            });
            container.addView(view);
            // Binding the current position repoints the activity's current view, labels and icons
            // to this page.
            if (position == mCurrentPos) {
                mCurrentPhotoView = holder.photoView;
                mCreatedDateView = holder.createdDateView;
                mPositionText = holder.positionView;
                mImportantIcon = holder.starIcon;
                mMemoIcon = holder.memoIcon;
            }
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // A null object comes from instantiateItem returning null, and a stale position past
            // the list end is skipped.
            if (object == null) {
                return;
            }
            if (mCurrentPos >= ListUtils.sizeOf(mNotes)) {
                return;
            }
            Note note = mNotes.get(mCurrentPos);
            mTitleText.setText(note.getNoteName());
            // When the primary page differs from the stored one, all current-page references are
            // taken from that page's RelativeLayout root.
            if (!mCurrentPhotoView.equals(
                    ((RelativeLayout) object).findViewById(R.id.photo_view))) {
                mCurrentPhotoView =
                        ((RelativeLayout) object).findViewById(R.id.photo_view);
                mCreatedDateView =
                        ((RelativeLayout) object).findViewById(R.id.note_created_date);
                mPositionText =
                        ((RelativeLayout) object).findViewById(R.id.note_current_position);
                mImportantIcon =
                        ((RelativeLayout) object).findViewById(R.id.iv_star);
                mMemoIcon =
                        ((RelativeLayout) object).findViewById(R.id.iv_memo_edit);
            }
        }

        private void markDataChanged() {
            // Once set it stays set for the adapter's lifetime.
            mIsDataChanged = true;
        }

        public void clearRecycledViews() {
            mRecycledViews.clear();
        }
    }
}
