/*
 * Shows top-level notes and categories as a grid with optional day labels and a date filter, and
 * handles what is done from it: opening, renaming, deleting, sharing, moving and merging. Rows are
 * built on an io thread from the note and category databases, then handed to the inner
 * GalleryAdapter, whose list is replaced on each load and updated by a diff or a full rebind. Bus
 * subscriptions bound until detach follow a Bluetooth device and cloud sync, driving the connect
 * icon, page-sync prompts and a five-minute storage check. Batch selection lives in selectedItems,
 * whose indexes are the rows' check numbers.
 */
package com.calnefen.rydrawing.fragment;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.SharedElementCallback;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.MessageQueue;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.alibaba.android.arouter.launcher.ARouter;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.drawinglib.data.BleDevice;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.account.GlideApp;
import com.calnefen.rydrawing.activity.ConnectionActivity;
import com.calnefen.rydrawing.activity.DebugActivity;
import com.calnefen.rydrawing.activity.GalleryActivity;
import com.calnefen.rydrawing.activity.MoveToActivity;
import com.calnefen.rydrawing.activity.NoteGalleryActivity;
import com.calnefen.rydrawing.activity.SalonActivity;
import com.calnefen.rydrawing.activity.SearchActivity;
import com.calnefen.rydrawing.ad.AdManager;
import com.calnefen.rydrawing.adapter.CategoryItemViewHolder;
import com.calnefen.rydrawing.adapter.GalleryFooterViewHolder;
import com.calnefen.rydrawing.adapter.GalleryItemViewHolder;
import com.calnefen.rydrawing.adapter.RecycleHeaderViewHolder;
import com.calnefen.rydrawing.adapter.TimelineViewHolder;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.base.BaseEventFragment;
import com.calnefen.rydrawing.base.DrawingApplication;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.cloud.CloudManager;
import com.calnefen.rydrawing.cloud.CloudSyncStatus;
import com.calnefen.rydrawing.cloud.CosManager;
import com.calnefen.rydrawing.cloud.SyncSettings;
import com.calnefen.rydrawing.dao.CategoryDao;
import com.calnefen.rydrawing.dao.DaoSession;
import com.calnefen.rydrawing.dao.NoteDao;
import com.calnefen.rydrawing.db.CategoryDBHelper;
import com.calnefen.rydrawing.db.NoteDbHelper;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.TimeLine;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.ui.category.info.CategoryInfoActivity;
import com.calnefen.rydrawing.update.UpdateManager;
import com.calnefen.rydrawing.utils.AppConfig;
import com.calnefen.rydrawing.utils.CloudSyncChecker;
import com.calnefen.rydrawing.utils.CommonUtils;
import com.calnefen.rydrawing.utils.DateUtils;
import com.calnefen.rydrawing.utils.FastClickUtils;
import com.calnefen.rydrawing.utils.LayoutParamsUtils;
import com.calnefen.rydrawing.utils.ListUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.MediaStoreUtils;
import com.calnefen.rydrawing.utils.NetworkUtils;
import com.calnefen.rydrawing.utils.NoteUtils;
import com.calnefen.rydrawing.utils.PreferenceHelper;
import com.calnefen.rydrawing.utils.ShareHelper;
import com.calnefen.rydrawing.utils.StatusBarUtils;
import com.calnefen.rydrawing.utils.TimeLineUtils;
import com.calnefen.rydrawing.utils.UiUtils;
import com.calnefen.rydrawing.utils.helpers.ActionPopupHelper;
import com.calnefen.rydrawing.utils.helpers.Analytics;
import com.calnefen.rydrawing.widget.ShareFragment;
import com.calnefen.rydrawing.widget.ToastUtil;
import com.calnefen.rydrawing.widget.dialog.CommonDialog;
import com.calnefen.rydrawing.widget.dialog.MergePreviewDialog;
import com.calnefen.rydrawing.widget.dialog.TipDialog;
import com.calnefen.rydrawing.widget.gallery.DragRecyclerView;
import com.calnefen.rydrawing.widget.gallery.GalleryDiffCallback;
import com.calnefen.rydrawing.widget.gallery.GalleryItemDecoration;
import com.calnefen.rydrawing.widget.gallery.LoadingLayout;
import com.calnefen.rydrawing.widget.gallery.WrapContentGridLayoutManager;
import com.calnefen.rydrawing.widget.guideview.GuideCallbacks;
import com.calnefen.rydrawing.widget.guideview.GuideView;
import com.calnefen.rydrawing.widget.pentab.AnimationEndListener;
import com.calnefen.rydrawing.widget.pentab.AnimatorEndListener;
import com.calnefen.rydrawing.widget.popup.RenamePopup;
import com.calnefen.rydrawing.widget.popup.SortPopup;
import com.calnefen.rydrawing.widget.seekbar.SeekBarToast;
import com.calnefen.rydrawing.widget.smoothlyprogressbar.SmoothProgressBar;
import com.trello.rxlifecycle2.android.FragmentEvent;
import com.umeng.analytics.MobclickAgent;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import com.calnefen.rydrawing.ble.event.BleEvent;
import com.calnefen.rydrawing.ble.event.DeviceEvent;
import com.calnefen.rydrawing.ble.event.DeviceStateEvent;
import com.calnefen.rydrawing.ble.event.DeviceSyncEvent;
import com.calnefen.rydrawing.ble.event.StorageInfoEvent;

import com.calnefen.rydrawing.cloud.CloudSyncEvent;

import app.db.DbHelper;

import app.data.model.FlaggedData;
import app.data.model.BackgroundPathEvent;
import app.data.model.IntentHolder;
import app.data.model.LegacyRxBus;
import app.data.model.NoteData;
import app.data.model.RxBus;
import app.data.model.StatusHolder;
import app.data.model.TextData;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * Overrides the BaseEventFragment hooks (initArguments, initView, initData, handleKeyEvent,
 * handleTouchEvent) and is itself the click listener for every title and batch-bar button,
 * dispatching by view id in onClick.
 */
public class TouchInterceptFragment extends BaseEventFragment
        implements View.OnClickListener {

    public static final String TAG = "GalleryFragment";
    public static final String KEY_N_H_N_S = "n_h_n_s";
    /**
     * Argument and intent keys read by handleArguments and handleBleIntent. KEY_N_S_D set to true
     * makes either method simulate a tap on the connect button; KEY_N_S decides in handleBleIntent
     * whether a running scan is stopped or a new one is started.
     */
    public static final String KEY_N_S = "n_s";
    public static final String KEY_N_S_D = "n_s_d";
    /**
     * Fragment-manager tags for the date filter and share dialogs; dismissDateFilter and
     * dismissShareDialog find the dialogs by these tags to close them on a configuration change.
     */
    private static final String TAG_DATE_FILTER = "date_filter";
    private static final String TAG_NOTE_SHARE = "note_share";
    /**
     * Guide kinds stored in guideType when a GuideView is created. The guide listener chains to
     * the merge-group guide only after a GUIDE_TYPE_BATCH guide is dismissed, and
     * maybeShowGroupGuide runs only when the last guide created was not of that kind.
     */
    private static final int GUIDE_TYPE_BATCH = 1;
    private static final int GUIDE_TYPE_MERGE = 2;
    private static final int GUIDE_TYPE_MERGE_GROUP = 3;
    /**
     * Code that device, storage and text events carry in their priority field when the operation
     * succeeded; each handler compares against it before acting on the rest of the event.
     */
    private static final int RESULT_SUCCESS = 10000;
    /**
     * Preference key for the stored sort: 0, SORT_TYPE_TIME_ASC or SORT_TYPE_TIME_DESC.
     * SORT_TYPE_FILTER is never written here; an active date filter lives in filterStartTime
     * instead, and the date filter's search callback resets this key to 0.
     */
    public static final String KEY_GALLERY_SORTING_TYPE = "gallery_sorting_type";
    /**
     * Message codes for handler. MSG_CHECK_DEVICE rechecks the link 1500 ms after
     * scheduleDeviceCheck; MSG_FINISH_REFRESH closes the pull-to-refresh header. The handler also
     * takes code 3, sent by maybeShowMergeGroupGuide.
     */
    private static final int MSG_CHECK_DEVICE = 1001;
    private static final int MSG_FINISH_REFRESH = 1002;
    /**
     * Sort choices as passed by SortPopup to applySort. Only the two time sorts insert day labels
     * into the list; SORT_TYPE_FILTER opens the date picker instead of sorting.
     */
    private static final int SORT_TYPE_TIME_ASC = 1;
    private static final int SORT_TYPE_TIME_DESC = 2;
    private static final int SORT_TYPE_FILTER = 3;
    /**
     * Delay after a successful forceStartSync before MSG_FINISH_REFRESH closes the refresh header;
     * the header closes on this timer whether or not the sync has ended.
     */
    private static final int REFRESH_DELAY_MS = 1500;
    /**
     * Set by the device sync listener when a page sync starts. The next loadGalleryItems then
     * rebinds the whole list with notifyDataSetChanged instead of a diff and resets it. Being
     * static, it is shared by every instance of the fragment.
     */
    public static boolean sNeedRefresh;
    private static final int GUIDE_ITEM_THRESHOLD = 5;

    public DragRecyclerView recyclerView;
    /**
     * Adapter position of the last note opened. setupSharedElementCallback maps the exit shared
     * element to the image in this row, and scrollToRestoredItem sets it to the restored note's
     * row.
     */
    public int clickedPosition;
    /**
     * True while a device storage query is outstanding. requestStorageInfo refuses to send another
     * while it is set, so every reply, cancel, error and disconnect path clears it; otherwise no
     * later query could go out.
     */
    boolean storageInfoRequested;
    /**
     * Marks that the outstanding storage query came from the five-minute timer through
     * checkStorageInfo. Such a reply only shows or hides the red dot on the connect icon; it never
     * opens the sync dialog or starts a sync.
     */
    boolean storageInfoWaiting;
    /**
     * Set by pull-to-refresh once a cloud sync was started. The completion and failure branches of
     * the CloudSyncEvent handler return early unless this or cloudSyncActive is set, and both
     * branches clear it.
     */
    boolean refreshRequested;
    /**
     * Set when cloudSyncCallback reports STATE_START_SUCCESS; it lets progress events show the bar
     * and lets completion or failure events show their messages.
     */
    boolean cloudSyncActive;
    /**
     * User id the adapter's rows were last built for. When LoginHelper.getUid() no longer matches,
     * loadGalleryItems records the new id and rebinds everything instead of dispatching a diff.
     */
    private String currentUid = "";
    /**
     * Day formatter for grouping rows under labels. It is used on the io thread in
     * loadGalleryItems and on the main thread in the note event handler, so every use goes through
     * formatDay, which locks it.
     */
    private SimpleDateFormat dateFormat = DateUtils.getFormat("yyyy-MM-dd");
    private RelativeLayout titleLayout;
    private RelativeLayout batchTitleLayout;
    private Button createPageButton;
    private RelativeLayout deleteLayout;

    private ImageView connectButton;
    private ImageView connectRedPoint;
    private ImageView sortButton;
    private ImageView searchButton;
    private TextView batchCancelText;
    private TextView batchTitleText;
    private TextView batchMergeText;
    private TextView shareText;
    private TextView moveText;
    private ImageView deleteButton;
    private TextView selectedNameView;
    /**
     * Notes chosen in batch mode, in the order chosen. Each selected item's check number equals
     * its index here; the checkbox handler, setBatchMode, the long-press handler and
     * loadGalleryItems all keep that rule.
     */
    private ArrayList<GalleryItem> selectedItems;
    private GalleryAdapter galleryAdapter;
    private View emptyLayout;
    private ImageView emptyArrow;
    private View noSearchResultLayout;
    private FloatingActionMenu floatingMenu;
    private RenamePopup renamePopup;
    private ActionPopupHelper actionPopupHelper;
    private SortPopup sortPopup;
    /**
     * Sync confirmation dialog; its dismiss listener sets it back to null. While it is showing, a
     * later storage reply with pages does not start a sync by itself.
     */
    private Dialog syncDialog;
    private SmoothProgressBar cloudProgressBar;
    /**
     * Auto-dismissing tip dialogs for merge and split results, each created on first use and then
     * reused with a new message.
     */
    private TipDialog successTip, failureTip;
    private BleManager.SyncStateListener syncStateListener;
    /**
     * Time of the last storage query sent from the connect button; another tap within 10 seconds
     * of it is ignored.
     */
    private long lastConnectClickTime;
    private RyDrawingManager drawingManager;
    private BleManager bleManager;
    /**
     * Scroll restoration after another screen returns. pendingScrollToNote makes onResume reload
     * with keepScrollPosition; scrollTargetType 1 targets a note id and 2 a category id, as
     * matched in scrollToRestoredItem; a scrollTargetId of -1 scrolls to the top.
     */
    private boolean pendingScrollToNote;
    private int scrollTargetType;
    private long scrollTargetId;
    /**
     * Decides what the first storage reply with pages does after a connection: while true it opens
     * the sync confirmation dialog and is cleared; afterwards pages are synced without asking.
     * onBleConnected and handleBleIntent set it back to true.
     */
    private boolean firstPossibleSyncTurn = true;
    private GuideView mergeGuide;
    private GuideView batchGuide;
    private GuideCallbacks.Listener guideListener;
    /**
     * Kind of the guide most recently created by maybeShowBatchGuide or maybeShowMergeGuide; read
     * by the guide listener and maybeShowGroupGuide.
     */
    private int guideType;
    private GuideView groupGuide;
    private View guideView;
    private MessageQueue.IdleHandler idleHandler;
    /**
     * Active date filter range; a non-zero filterStartTime means filtering is on. loadGalleryItems
     * then queries only that range, forces descending day labels and may mark the first label for
     * a show-all button.
     */
    private long filterStartTime;
    private long filterEndTime;
    /**
     * Subscription of the periodic storage check; each startSyncTimer disposes the old one before
     * replacing it, and stopSyncTimer disposes it.
     */
    private Disposable syncTimerDisposable;
    private TwinklingRefreshLayout refreshLayout;
    /**
     * One-shot flags read by onResume: skipNextResume is set by handleSalonResult, which starts
     * its own reload; skipResumeReload is set by result code 500. forceRebind makes the next load
     * use notifyDataSetChanged and is then cleared.
     */
    private boolean skipNextResume;
    private boolean skipResumeReload;
    private boolean forceRebind;
    /**
     * Time the merge progress dialog appeared, used by performMerge to keep the dialog on screen
     * for at least 500 ms.
     */
    private long mergeStartTime;
    /**
     * Single progress dialog shared by sharing, the merge preview and the merge itself;
     * initProgressDialog creates it during initView.
     */
    private CommonDialog.CustomProgressDialog progressDialog;

    /**
     * Callbacks from ShareFragment. The copy and result callbacks post to the main handler before
     * touching views or the clipboard, and return if the host activity is gone by the time they
     * run; onShow and onDismiss drive the shared progress dialog.
     */
    ShareFragment.ShareListener shareListener = new ShareFragment.ShareListener() {
        @Override
        public void onCopyLine(final boolean isCopyOneLine, final String copiedLine, final String msg) {
            DrawingApplication.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (getHostActivity() == null) {
                        return;
                    }
                    ToastUtil.makeToastFromText(getHostActivity(),
                            msg, Toast.LENGTH_LONG).show();
                    // Only a single-line copy puts text on the clipboard; otherwise just the
                    // message is shown.
                    if (isCopyOneLine) {
                        ClipboardManager clipboard = (ClipboardManager) getHostActivity()
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(copiedLine);
                    }
                }
            });
        }

        @Override
        public void onDismiss() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        public void onResult(boolean isSuccess, final String msg) {
            DrawingApplication.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (getHostActivity() == null) {
                        return;
                    }
                    ToastUtil.makeToastFromText(getHostActivity(),
                            msg, Toast.LENGTH_LONG).show();
                    // A finished share leaves batch mode, which also resets the selected rows'
                    // check numbers and clears selectedItems.
                    setBatchMode(false);
                }
            });
        }

        @Override
        public void onShow() {
            // Shows the dialog with the generating message; nothing appears if initProgressDialog
            // has not run yet.
            if (progressDialog != null) {
                progressDialog.setMessage(getResources().getString(R.string.split_drawing_generating));
                progressDialog.show();
            }
        }
    };

    /**
     * Handler for delayed UI work. Callers queue with delays (1500 ms device check,
     * REFRESH_DELAY_MS refresh close, 50 ms guide), and onBleConnected removes a pending
     * MSG_CHECK_DEVICE once the link is confirmed so no stale warning follows.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHECK_DEVICE: {
                    // Resets the icon from the current connection state and warns only when the
                    // device is neither connected nor still connecting.
                    updateConnectIcon();
                    if (!BleManager.getInstance().isConnected() && !BleManager.getInstance().isConnecting()) {
                        ToastUtil.showToast(getHostActivity(),
                                R.string.notelist_device_no_connect_tips, Toast.LENGTH_SHORT);
                    }
                    break;
                }
                case MSG_FINISH_REFRESH:
                    refreshLayout.finishRefreshing();
                    break;
                case 3:
                    // show the group guide
                    if (groupGuide != null) {
                        groupGuide.show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Passed to both CloudManager sync entry points. Only STATE_START_SUCCESS is acted on: it
     * marks a sync as running, so later CloudSyncEvents show progress and results, and enables
     * pull-to-refresh.
     */
    private CloudManager.SyncCallback cloudSyncCallback = new CloudManager.SyncCallback() {
        @Override
        public void onSyncResult(CloudSyncStatus cloudSyncState) {
            if (cloudSyncState != null && cloudSyncState == CloudSyncStatus.STATE_START_SUCCESS) {
                cloudSyncActive = true;
                refreshLayout.setEnableRefresh(true);
            }
        }
    };

    /**
     * True only when both location permissions are held, as reported by AndPermission;
     * subscribeDeviceEvents uses it to decide whether to scan for the bound device at startup.
     */
    private boolean hasBluetoothPermission() {
        if (AndPermission.hasPermissions(this, "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION")) {
            return true;
        }
        return false;
    }

    /**
     * Scrolls to the first note row whose service id equals the given one; with no match the
     * scroll is left as it is. Used as the completion action of a reload, so it searches the
     * freshly bound list.
     */
    private void scrollToServiceId(String serviceId) {
        List<GalleryItem> items = galleryAdapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            GalleryItem item = items.get(i);
            if (item.getType() == 1 && serviceId.equals(item.getNote().getServiceId())) {
                recyclerView.scrollToPosition(i);
                break;
            }
        }
    }

    /**
     * Result of the note screen, passed in by the host. Code 300 records the note id to return to,
     * postpones the activity's enter transition and reloads keeping position; scrollToRestoredItem
     * then scrolls and starts the transition. skipNextResume keeps onResume from reloading a
     * second time.
     */
    public void handleSalonResult(int resultCode, Intent data) {
        if (resultCode == 300) {
            pendingScrollToNote = true;
            skipNextResume = true;
            scrollTargetType = 1;
            scrollTargetId = data.getLongExtra("KEY_CURRENT_NOTE_ID", -1L);
            activity.postponeEnterTransition();
            reloadGallery(true);
        }
    }

    /**
     * Rebuilds the whole gallery list. Database reads and sorting run on an io thread; the result
     * is delivered on the main thread, bound to the fragment until detach, and swapped into the
     * adapter. keepScrollPosition lets scrollToRestoredItem move to the saved target, and
     * onComplete, if given, runs after the new rows are bound.
     */
    private void loadGalleryItems(final boolean keepScrollPosition, final Runnable onComplete) {
        LogUtils.error(TAG, "updateNotes");
        Observable.create(new ObservableOnSubscribe<List<GalleryItem>>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<List<GalleryItem>> emitter) throws Exception {
                List<GalleryItem> items = new ArrayList<>();
                // Read inside the worker so a value just stored by applySort or the date filter is
                // the one used.
                int sortType = PreferenceHelper.getDefault()
                        .getIntOrDefault(KEY_GALLERY_SORTING_TYPE, 0);
                // A date filter always gets descending day labels, whatever sort is stored.
                if (filterStartTime != 0) {
                    sortType = SORT_TYPE_TIME_DESC;
                }

                // Categories are added first, then top-level notes; NoteUtils.sortGalleryItems
                // puts everything into final order afterwards.
                List<Category> categories = filterStartTime == 0
                        ? CategoryDBHelper.getAllCategories()
                        : CategoryDBHelper.getCategoriesByDateRange(filterStartTime, filterEndTime);
                // Days that already have a label. It is shared by the category loop and the note
                // loop, so a category and a note created on the same day get one label, not two.
                List<String> indexList = new ArrayList<>();
                for (Category category : categories) {
                    GalleryItem item = new GalleryItem();
                    item.setCategory(category);
                    items.add(item);
                    // With sort 0 no labels are made; the item was already added, so continue only
                    // skips label creation.
                    if (sortType != SORT_TYPE_TIME_ASC && sortType != SORT_TYPE_TIME_DESC) {
                        continue;
                    }
                    Date date = new Date(category.getCreateDate());
                    String labelDate = formatDay(date);
                    if (!indexList.contains(labelDate)) {
                        indexList.add(labelDate);
                        GalleryItem labelItem = new GalleryItem();
                        // Label row for a day seen for the first time, built from its display
                        // text, the start of that day and the sort type.
                        labelItem.setTimeLine(new TimeLine(TimeLineUtils
                                .getTimelineLabel(getHostActivity(), category.getCreateDate()),
                                TimeLineUtils.getStartOfDay(category.getCreateDate()),
                                sortType));
                        items.add(labelItem);
                    }
                }
                // Same two-way choice for notes: every top-level note, or only those the
                // time-range query returns for the filter.
                List<Note> notes = filterStartTime == 0
                        ? NoteDbHelper.getNotesByParent("")
                        : NoteDbHelper.getNotesByParentAndTime("", filterStartTime, filterEndTime);
                for (Note note : notes) {
                    GalleryItem item = new GalleryItem();
                    item.setNote(note);
                    items.add(item);

                    if (sortType != SORT_TYPE_TIME_ASC && sortType != SORT_TYPE_TIME_DESC) {
                        continue;
                    }
                    Date date = new Date(note.getCreateDate());
                    String labelDate = formatDay(date);
                    if (!indexList.contains(labelDate)) {
                        indexList.add(labelDate);
                        GalleryItem labelItem = new GalleryItem();
                        labelItem.setTimeLine(new TimeLine(TimeLineUtils
                                .getTimelineLabel(getHostActivity(), note.getCreateDate()),
                                TimeLineUtils.getStartOfDay(note.getCreateDate()),
                                sortType));
                        items.add(labelItem);
                    }
                }
                // One sort orders categories, notes and labels together according to sortType.
                NoteUtils.sortGalleryItems(items, sortType);
                // With a filter on, a label at the front gets the show-all button; its click
                // reaches GalleryAdapter.onClick and calls applySort(0), which clears the filter
                // and reloads.
                if (filterStartTime != 0 && !items.isEmpty() && items.get(0).getType() == 4) {
                    items.get(0).setShowAll(true);
                }
                emitter.onNext(items);
                emitter.onComplete();
            }
        }).compose(this.<List<GalleryItem>>bindUntilEvent(FragmentEvent.DETACH))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<GalleryItem>>() {
                    @Override
                    public void accept(@NonNull List<GalleryItem> items) throws Exception {
                        // Carries the batch selection across a reload. The new rows are fresh
                        // objects; indexOf finds the old selected entry equal to each one, the new
                        // object replaces it in selectedItems and takes that index as its check
                        // number, so checked boxes stay checked.
                        for (GalleryItem item : items) {
                            if (item.getType() != 1) {
                                continue;
                            }
                            int index = selectedItems.indexOf(item);
                            if (index > -1) {
                                selectedItems.set(index, item);
                                item.setCheckNo(index);
                            }
                        }
                        // Tested before the header is inserted, since afterwards index 0 is always
                        // the header.
                        boolean isLabelShowAll = !items.isEmpty() && items.get(0).getType() == 4;
                        GalleryItem header = new GalleryItem();
                        header.setType(0);
                        // Every list gets one header row (type 0) at the front and two footer rows
                        // (type 3) at the end, which is why a size of 3 means there is no content.
                        items.add(0, header);
                        for (int i = 0; i < 2; i++) {
                            GalleryItem footer = new GalleryItem();
                            footer.setType(3);
                            items.add(footer);
                        }

                        // Old list captured before setItems, so the diff compares the rows on
                        // screen with the new ones.
                        List<GalleryItem> oldItems = galleryAdapter.getItems();
                        galleryAdapter.setItems(items);
                        // Same user and no refresh flag: an animated diff is dispatched. If any of
                        // the three flags is set, all three are cleared and every row is rebound.
                        if (TextUtils.equals(currentUid, LoginHelper.getUid())) {
                            if (!SalonActivity.sNeedRefresh && !sNeedRefresh && !forceRebind) {
                                DiffUtil.calculateDiff(new GalleryDiffCallback(oldItems, items), true)
                                        .dispatchUpdatesTo(galleryAdapter);
                            } else {
                                SalonActivity.sNeedRefresh = false;
                                sNeedRefresh = false;
                                forceRebind = false;
                                galleryAdapter.notifyDataSetChanged();
                            }
                        } else {
                            currentUid = LoginHelper.getUid();
                            galleryAdapter.notifyDataSetChanged();
                        }

                        // Example: no categories and no notes give header plus two footers, size
                        // 3. Without a filter the empty layout and its arrow show; with a filter
                        // the no-result layout shows instead and the empty layout is hidden.
                        int size = items.size();
                        if (size == 3 && filterStartTime == 0) {
                            emptyLayout.setVisibility(View.VISIBLE);
                            emptyArrow.setVisibility(View.VISIBLE);
                        } else if (emptyLayout.getVisibility() == View.VISIBLE) {
                            emptyLayout.setVisibility(View.GONE);
                            emptyArrow.setVisibility(View.GONE);
                        }
                        noSearchResultLayout.setVisibility(size == 3 && filterStartTime != 0 ?
                                View.VISIBLE : View.GONE);

                        scrollToRestoredItem(keepScrollPosition, size);

                        // header and two footers are not shown items
                        int showItemCount = galleryAdapter.getItemCount() - 3;
                        // A show-all label at the front is not content either. With header, that
                        // label, two notes and two footers the count is 6 - 3 - 1 = 2, so the
                        // batch guide check runs.
                        if (isLabelShowAll) {
                            showItemCount--;
                        }
                        if (showItemCount >= 2) {
                            maybeShowBatchGuide();
                        }

                        // onComplete runs only after a successful load; an error, or detach before
                        // the load ends, skips it.
                        if (onComplete != null) {
                            onComplete.run();
                        }
                    }
                });
    }

    /**
     * Reload without a completion action.
     */
    private void reloadGallery(boolean keepScrollPosition) {
        loadGalleryItems(keepScrollPosition, null);
    }

    /**
     * SimpleDateFormat keeps formatting state in the instance and is not thread-safe, so the
     * io-thread load and the main-thread handlers share it under this lock.
     */
    private String formatDay(Date date) {
        synchronized (dateFormat) {
            return dateFormat.format(date);
        }
    }

    /**
     * Called by performMerge on the main thread: shows the merge tip, reloads without restoring
     * scroll, clears the selection and leaves batch mode.
     */
    private void finishMerge(Boolean result) {
        showResultDialog(1, result);
        reloadGallery(false);
        selectedItems.clear();
        updateBatchTitle();
        setBatchMode(false);
    }

    /**
     * Caches the Bluetooth singletons during initArguments, before any view exists. drawingManager
     * may be null, which startBleScan and the device-found branch check for.
     */
    private void initBleManager() {
        bleManager = BleManager.getInstance();
        drawingManager = bleManager.getDrawingManager();
    }

    /**
     * Checks the link on resume and on visibility changes, only while shown. A lost connection
     * resets the icon and cancels any device page sync still in progress.
     */
    private void checkBleConnection() {
        if (!isVisibleToUser()) {
            return;
        }
        if (!BleManager.getInstance().isConnected()) {
            updateConnectIcon();
            BleManager.getInstance().cancelSync();
        } else {
            connectButton.setImageResource(R.drawable.gallery_title_link);
        }
    }

    /**
     * Resets the connect button: stops the spinner from startConnectAnimation, re-enables the
     * button that a scan tap disabled, shows the linked icon when connected or connecting and the
     * disconnected icon otherwise, and hides the red dot.
     */
    private void updateConnectIcon() {
        connectButton.clearAnimation();
        connectButton.setEnabled(true);
        connectButton.setImageResource(!bleManager.isConnected()
                && !BleManager.getInstance().isConnecting()
                ? R.drawable.gallery_title_disconnect : R.drawable.gallery_title_link);
        connectRedPoint.setVisibility(View.INVISIBLE);
    }

    /**
     * Spins the linked icon while a connection is being made; a hidden fragment skips it.
     */
    private void startConnectAnimation() {
        if (!isVisibleToUser()) {
            return;
        }
        connectButton.clearAnimation();
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.progress_drawable);
        animation.setInterpolator(new LinearInterpolator());
        connectButton.setImageResource(R.drawable.gallery_title_link);
        connectButton.startAnimation(animation);
        connectRedPoint.setVisibility(View.INVISIBLE);
    }

    /**
     * Wires the fragment to device traffic: device, storage-info and Bluetooth event streams plus
     * sync events, each bound until detach and handled on the main thread, and the listener for
     * page syncs. At the end it scans for the bound device when permission is held and no link is
     * up.
     */
    private void subscribeDeviceEvents() {
        LegacyRxBus.getInstance().toObservable(DeviceEvent.class)
                .compose(this.<DeviceEvent>bindUntilEvent(FragmentEvent.DETACH))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DeviceEvent>() {
                    @Override
                    public void accept(@NonNull final DeviceEvent event) throws Exception {
                        // Device events are dropped while the fragment is hidden.
                        if (!isVisibleToUser()) {
                            return;
                        }
                        // Action 1 starts the spinner, 2 schedules the delayed connection check, 3
                        // reports a found device and 4 reports an adapter state; other actions are
                        // ignored.
                        switch (event.action) {
                            case 1:
                                startConnectAnimation();
                                break;
                            case 2:
                                scheduleDeviceCheck();
                                break;
                            case 3: {
                                String address = bleManager.getBoundDeviceAddress();
                                // A found device is connected only when it matches the bound
                                // address, and the scan is stopped before connecting.
                                if (event.device != null && drawingManager != null
                                        && event.device.getAddress().equals(address)) {
                                    LogUtils.info(TAG, "DEVICE_FOUNDED: address = " + event.device.getAddress());
                                    bleManager.stopScan();
                                    bleManager.connectDevice(event.device);
                                }
                                break;
                            }
                            case 4:
                                // State 10 stops the scan and 12 starts one; other states are
                                // ignored.
                                if (event.state == 10) {
                                    bleManager.stopScan();
                                } else if (event.state == 12) {
                                    startBleScan();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });

        LegacyRxBus.getInstance().toObservable(StorageInfoEvent.class)
                .compose(this.<StorageInfoEvent>bindUntilEvent(FragmentEvent.DETACH))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<StorageInfoEvent>() {
                    @Override
                    public void accept(@NonNull StorageInfoEvent event) throws Exception {
                        // Replies to queries this fragment did not send are ignored.
                        if (!storageInfoRequested) {
                            return;
                        }
                        // Reply to a timer query: the red dot shows only when the reply succeeded
                        // with pages and used space, and both flags are cleared so the next query
                        // can go out.
                        if (storageInfoWaiting) {
                            storageInfoWaiting = false;
                            storageInfoRequested = false;
                            if (event.priority == RESULT_SUCCESS && event.pageCount > 0
                                    && event.usedSpace > 0) {
                                connectRedPoint.setVisibility(View.VISIBLE);
                            } else {
                                connectRedPoint.setVisibility(View.INVISIBLE);
                            }
                            return;
                        }
                        // Reply to a user or connection query that has pages: the icon is reset,
                        // any date filter is dropped so the synced pages appear, then the first
                        // reply per connection asks and later replies sync directly.
                        if (event.priority == RESULT_SUCCESS && event.pageCount > 0
                                && event.usedSpace > 0) {
                            updateConnectIcon();
                            if (filterStartTime != 0) {
                                applySort(0);
                            }
                            if (firstPossibleSyncTurn) {
                                firstPossibleSyncTurn = false;
                                showSyncConfirm(event.usedSpace, event.pageCount);
                            } else {
                                // A confirmation already on screen starts the sync itself when
                                // accepted.
                                if (syncDialog != null && syncDialog.isShowing()) {
                                    return;
                                }
                                bleManager.syncPages(event.usedSpace, event.pageCount);
                            }
                        } else {
                            // Nothing to sync: the request flags are cleared, the user is told,
                            // and the periodic check restarts with its first run five minutes
                            // later.
                            firstPossibleSyncTurn = false;
                            storageInfoRequested = false;
                            updateConnectIcon();
                            ToastUtil.makeToastFromResource(getHostActivity(),
                                    R.string.write_board_state_sync_no_pages,
                                    Toast.LENGTH_SHORT).show();
                            startSyncTimer(true);
                        }
                    }
                });

        // Security-state and user-id verification replies, handled with the same branches as
        // handleTouchEvent.
        LegacyRxBus.getInstance().toObservable(BleEvent.class)
                .compose(this.<BleEvent>bindUntilEvent(FragmentEvent.DETACH))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BleEvent>() {
                    @Override
                    public void accept(BleEvent bleEvent) throws Exception {
                        if (!isVisibleToUser()) {
                            return;
                        }
                        switch (bleEvent.getType()) {
                            case 0:
                                LogUtils.info(TAG,
                                        "EVENT_CALLBACK_SECURITY_STATE resultCode = " + bleEvent.priority
                                                + ", arg1" + bleEvent.primaryValue);
                                // Security-state reply: primaryValue 0 asks the device to verify
                                // the logged-in user id; 255 decides on the connected device,
                                // where one flagged new is unbound and disconnected and any other
                                // counts as connected.
                                if (bleEvent.priority == RESULT_SUCCESS) {
                                    if ((int) bleEvent.primaryValue == 0) {
                                        drawingManager.requestVerifyUid(LoginHelper.getUid());
                                    } else if ((int) bleEvent.primaryValue == 255) {
                                        BleDevice bleDevice = bleManager.getConnectedBleDevice();
                                        if (bleDevice != null) {
                                            if (bleDevice.isNewDevice()) {
                                                bleManager.clearBoundDevice();
                                                if (bleManager.isConnected()) {
                                                    bleManager.disconnectDevice(false);
                                                }
                                                firstPossibleSyncTurn = false;
                                                storageInfoRequested = false;
                                                updateConnectIcon();
                                                showNotConnectedTip();
                                            } else {
                                                BleManager.showConnectedToast(getHostActivity());
                                                onBleConnected();
                                            }
                                        }
                                    }
                                }
                                break;
                            case 4:
                                LogUtils.info(TAG,
                                        "EVENT_CALLBACK_VERIFY_UID resultCode = " + bleEvent.priority
                                                + ", arg1" + bleEvent.primaryValue);
                                // Verification reply: 0 counts as connected; 1 unbinds and
                                // disconnects the device and clears the sync flags so no sync
                                // prompt follows.
                                if (bleEvent.priority == RESULT_SUCCESS) {
                                    if ((int) bleEvent.primaryValue == 0) {
                                        BleManager.showConnectedToast(getHostActivity());
                                        onBleConnected();
                                    } else if ((int) bleEvent.primaryValue == 1) {
                                        bleManager.clearBoundDevice();
                                        if (bleManager.isConnected()) {
                                            bleManager.disconnectDevice(false);
                                        }
                                        firstPossibleSyncTurn = false;
                                        storageInfoRequested = false;
                                        updateConnectIcon();
                                        showNotConnectedTip();
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });

        subscribeSyncEvents();

        // Listener for device page syncs. Done and error clear the request flag and reset the
        // icon; done, error and cancel each restart the periodic check with a five-minute first
        // delay; start sets sNeedRefresh so the next reload rebinds every row.
        syncStateListener = new BleManager.SyncStateListener() {
            @Override
            public void onSyncDone() {
                storageInfoRequested = false;
                updateConnectIcon();
                startSyncTimer(true);
            }

            @Override
            public void onSyncStart() {
                sNeedRefresh = true;
            }

            @Override
            public void onSyncCancelled() {
                startSyncTimer(true);
            }

            @Override
            public void onSyncError() {
                storageInfoRequested = false;
                updateConnectIcon();
                startSyncTimer(true);
            }
        };
        // Registered on the BleManager singleton; onDestroy sets it back to null.
        bleManager.setSyncStateListener(syncStateListener);

        // The startup scan needs the location permissions, no current link and a non-empty bound
        // device address.
        if (hasBluetoothPermission() && !bleManager.isConnected()
                && !TextUtils.isEmpty(BleManager.getInstance().getBoundDeviceAddress())) {
            startBleScan();
        }
    }

    /**
     * Debug builds only: a long press on the title opens the debug screen. Returning false leaves
     * the long click unconsumed.
     */
    private void setupDebugLongPress() {
        View debugView = rootView.findViewById(R.id.tv_gallery_title_rowrite);
        debugView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Intent debugIntent = new Intent(context, DebugActivity.class);
                startActivity(debugIntent);
                return false;
            }
        });
    }

    /**
     * Spacing that depends on row type and column. Both callbacks read the adapter's current list
     * at layout time, so they follow list swaps without being rebuilt; onConfigurationChanged
     * replaces the decoration when the column count changes.
     */
    private GalleryItemDecoration createItemDecoration() {
        return new GalleryItemDecoration(context,
                new GalleryItemDecoration.SpanSizeProvider() {
                    @Override
                    public int getItemType(int position) {
                        return galleryAdapter.getItem(position).getType();
                    }

                    // Decides whether a row starts a grid line, counting rows back to the nearest
                    // label.
                    @Override
                    public boolean isFirstInRow(int position) {
                        List<GalleryItem> items = galleryAdapter.getItems();
                        boolean firstInRow = true;
                        if (position < 0) {
                            return true;
                        }
                        if (items != null) {
                            // A label row always fills a whole line, so it counts as first.
                            if (items.get(position).getType() == 4) {
                                return true;
                            }
                            int remain = 0;
                            // count the items since the last time line label
                            for (; position > 0 && items.get(position).getType() != 4; position--) {
                                remain++;
                            }
                            // Example with 2 columns: label at 5, items at 6, 7 and 8. For 8 the
                            // loop counts 8, 7, 6, so remain is 3 and 3 % 2 == 1, first in row;
                            // for 7 remain is 2, not first. Without labels the count stops before
                            // the header at 0. The column count must match the layout manager's.
                            int spanSize = UiUtils.isLargeScreen(context.getResources()) ? 3 : 2;
                            if (remain % spanSize != 1) {
                                firstInRow = false;
                            }
                        }
                        return firstInRow;
                    }
                });
    }

    /**
     * Created once and not cancelable, so only code dismisses it.
     */
    private void initProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new CommonDialog.CustomProgressDialog(context, true);
            progressDialog.setCancelable(false);
        }
    }

    /**
     * Subscribes to note, intent, data-change, cloud sync, split result, merge-mode and
     * background-change events, each bound until detach.
     */
    private void subscribeNoteEvents() {
        RxBus.getInstance().toObservable(NoteData.class)
                .compose(this.<NoteData>bindUntilEvent(FragmentEvent.DETACH))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<NoteData>() {
                    @Override
                    public void accept(NoteData noteData) throws Exception {
                        // Only new top-level notes are inserted here; a note with a parent uuid
                        // belongs to a category and gets no row of its own.
                        if (noteData.note == null) {
                            return;
                        }
                        if (noteData.note.getParentUuid() != null) {
                            return;
                        }

                        // Works on a copy so the adapter's current list stays intact as the old
                        // side of the diff.
                        List<GalleryItem> items = new ArrayList<>(galleryAdapter.getItems());

                        Date date = new Date(noteData.note.getCreateDate());
                        String labelDate = formatDay(date);
                        int sortType = PreferenceHelper.getDefault()
                                .getIntOrDefault(KEY_GALLERY_SORTING_TYPE, 0);

                        // In a time sort a note on a day without a label gets a new one; existing
                        // labels are matched by formatting their create date to the same day
                        // string.
                        if (sortType == SORT_TYPE_TIME_ASC || sortType == SORT_TYPE_TIME_DESC) {
                            boolean isIndexExist = false;
                            for (GalleryItem item : items) {
                                if (item.getType() != 4) {
                                    continue;
                                }
                                Date tempDate = new Date(item.getCreateDate());
                                if (labelDate.equalsIgnoreCase(formatDay(tempDate))) {
                                    isIndexExist = true;
                                    break;
                                }
                            }
                            if (!isIndexExist) {
                                GalleryItem labelItem = new GalleryItem();
                                labelItem.setTimeLine(new TimeLine(TimeLineUtils
                                        .getTimelineLabel(getHostActivity(), noteData.note.getCreateDate()),
                                        TimeLineUtils.getStartOfDay(noteData.note.getCreateDate()),
                                        sortType));
                                items.add(labelItem);
                            }
                        }

                        GalleryItem item = new GalleryItem();
                        item.setNote(noteData.note);
                        items.add(item);

                        // Re-sorting puts the new note, and any new label, in place.
                        NoteUtils.sortGalleryItems(items, sortType);

                        // The diff is computed against the adapter's list before setItems replaces
                        // it, then dispatched.
                        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(
                                new GalleryDiffCallback(galleryAdapter.getItems(), items), true);
                        galleryAdapter.setItems(items);
                        diffResult.dispatchUpdatesTo(galleryAdapter);

                        // Clamps the scroll near the ends. Example with 20 rows: a note at 2
                        // scrolls to 0, a note at 17 (17 >= 16) scrolls to the last row 19, and a
                        // note at 9 scrolls to 9.
                        int position = galleryAdapter.indexOf(item);
                        if (position < 4) {
                            position = 0;
                        } else if (position >= galleryAdapter.getItemCount() - 4) {
                            position = galleryAdapter.getItemCount() - 1;
                        }
                        // A scroll failure is only logged, so the insert itself is kept.
                        try {
                            recyclerView.scrollToPosition(position);
                        } catch (Exception e) {
                            LogUtils.error(TAG, "recycler view can't scroll to position: " + e.getMessage());
                        }
                        if (emptyLayout.getVisibility() == View.VISIBLE) {
                            emptyLayout.setVisibility(View.GONE);
                            emptyArrow.setVisibility(View.GONE);
                        }
                        maybeShowBatchGuide();
                    }
                });
        // Intents passed on through the bus are handled like a fresh launch of the gallery.
        RxBus.getInstance().toObservable(IntentHolder.class)
                .compose(this.<IntentHolder>bindUntilEvent(FragmentEvent.DETACH))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<IntentHolder>() {
                    @Override
                    public void accept(IntentHolder intentHolder) throws Exception {
                        handleBleIntent(intentHolder.getIntent());
                    }
                });

        // Data change. A non-empty name is a note's service id to scroll to after reloading; an
        // empty name only reloads.
        LegacyRxBus.getInstance().toObservable(FlaggedData.class)
                .compose(this.<FlaggedData>bindUntilEvent(FragmentEvent.DETACH))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<FlaggedData>() {
                    @Override
                    public void accept(@NonNull final FlaggedData flaggedData) throws Exception {
                        // While hidden the list is not reloaded unless a date filter has to be
                        // cleared, in which case the clear reloads and then scrolls; forceRebind
                        // makes the next load rebind every row.
                        if (!isVisibleToUser()) {
                            if (!TextUtils.isEmpty(flaggedData.name)) {
                                forceRebind = true;
                                Runnable action = new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollToServiceId(flaggedData.name);
                                    }
                                };
                                if (filterStartTime != 0) {
                                    applySortWithCallback(0, action);
                                }
                            }
                            return;
                        }
                        if (!TextUtils.isEmpty(flaggedData.name)) {
                            Runnable action = new Runnable() {
                                @Override
                                public void run() {
                                    scrollToServiceId(flaggedData.name);
                                }
                            };
                            // Example with a filter on: applySortWithCallback(0) sees current sort
                            // 3, stores 0, clears the range and reloads, then scrolls. Without a
                            // filter the reload runs directly with the scroll as its completion.
                            if (filterStartTime != 0) {
                                applySortWithCallback(0, action);
                            } else {
                                loadGalleryItems(false, action);
                            }
                        } else {
                            reloadGallery(false);
                        }
                    }
                });

        // Cloud sync progress. State 1 shows the bar while a sync started or seen here is running;
        // 2 is completion and 3 failure, both ignored unless refreshRequested or cloudSyncActive
        // is set.
        LegacyRxBus.getInstance().toObservable(CloudSyncEvent.class)
                .compose(this.<CloudSyncEvent>bindUntilEvent(FragmentEvent.DETACH))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<CloudSyncEvent>() {
                    @Override
                    public void accept(@NonNull CloudSyncEvent event) throws Exception {
                        switch (event.state) {
                            case 1:
                                if (cloudSyncActive && cloudProgressBar.getVisibility() != View.VISIBLE) {
                                    cloudProgressBar.setVisibility(View.VISIBLE);
                                    cloudProgressBar.progressiveStart();
                                }
                                break;
                            case 2:
                                if (!refreshRequested && !cloudSyncActive) {
                                    return;
                                }
                                // The success message and header close wait one second, while the
                                // flags and bar are reset at once.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isVisibleToUser()) {
                                            SeekBarToast.makeToast(getHostActivity(),
                                                    R.string.cloud_storage_sync_content12,
                                                    Toast.LENGTH_SHORT, true).show();
                                        }
                                        refreshLayout.finishRefreshing();
                                    }
                                }, 1000);
                                refreshRequested = false;
                                cloudSyncActive = false;
                                if (cloudProgressBar.getVisibility() != View.INVISIBLE) {
                                    cloudProgressBar.setVisibility(View.INVISIBLE);
                                    cloudProgressBar.progressiveStop();
                                }
                                break;
                            case 3:
                                if (!refreshRequested && !cloudSyncActive) {
                                    return;
                                }
                                // Error -10001 ends without a message, 1500 and unlisted codes
                                // show a toast when visible, and 1700 opens the cloud storage
                                // dialog even when hidden; the header closes in every case.
                                int errorCode = (int) event.data;
                                if (errorCode != -10001) {
                                    if (errorCode == 1500) {
                                        if (isVisibleToUser()) {
                                            SeekBarToast.makeToast(getHostActivity(),
                                                    R.string.cloud_storage_sync_content3,
                                                    Toast.LENGTH_SHORT, false).show();
                                        }
                                    } else if (errorCode == 1700) {
                                        showCloudStorageDialog();
                                    } else if (isVisibleToUser()) {
                                        SeekBarToast.makeToast(getHostActivity(),
                                                R.string.cloud_storage_sync_content11,
                                                Toast.LENGTH_SHORT, false).show();
                                    }
                                }
                                refreshLayout.finishRefreshing();
                                refreshRequested = false;
                                cloudSyncActive = false;
                                if (cloudProgressBar.getVisibility() != View.INVISIBLE) {
                                    cloudProgressBar.setVisibility(View.INVISIBLE);
                                    cloudProgressBar.progressiveStop();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });

        // Split results: type 2 selects the split strings in showResultDialog. Subscribed on the
        // io scheduler, delivered on the main thread.
        RxBus.getInstance().toObservableSticky(TextData.class)
                .compose(this.<TextData>bindUntilEvent(FragmentEvent.DETACH))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<TextData>() {
                    @Override
                    public void accept(TextData messageEvent) throws Exception {
                        showResultDialog(2, messageEvent.priority == RESULT_SUCCESS);
                    }
                });

        // Merge-mode changes, ignored while hidden or in batch mode. State 0 turns off
        // pull-to-refresh and overscroll; 1 restores overscroll and sets refresh from the user's
        // auto-sync preference.
        LegacyRxBus.getInstance().toObservable(StatusHolder.class)
                .compose(this.<StatusHolder>bindUntilEvent(FragmentEvent.DETACH))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<StatusHolder>() {
                    @Override
                    public void accept(StatusHolder statusHolder) throws Exception {
                        if (!isVisibleToUser() || galleryAdapter.batchMode) {
                            return;
                        }
                        switch (statusHolder.state) {
                            case 0: {
                                LogUtils.error(TAG, "INTO_MERGE");
                                refreshLayout.setEnableRefresh(false);
                                refreshLayout.setEnableOverScroll(false);
                                break;
                            }
                            case 1: {
                                LogUtils.error(TAG, "EXIT_MERGE");
                                boolean isShow = PreferenceHelper.getDefault()
                                        .getBoolean(SyncSettings.userKey("cloud_auto_sync"));
                                refreshLayout.setEnableRefresh(isShow);
                                refreshLayout.setEnableOverScroll(true);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                });
        // A background image changed. The io step finds every category and note using it; the main
        // step rebinds their rows so the new image is drawn.
        LegacyRxBus.getInstance().toObservable(BackgroundPathEvent.class)
                .compose(this.<BackgroundPathEvent>bindUntilEvent(FragmentEvent.DETACH))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.io())
                .flatMap(new Function<BackgroundPathEvent, ObservableSource<List<GalleryItem>>>() {
                    @Override
                    public ObservableSource<List<GalleryItem>> apply(
                            BackgroundPathEvent imagePathEvent) throws Exception {
                        String fileName;
                        String filePath;
                        // A user background path is matched by its file name and by the full path;
                        // any other value is itself the file name and its storage path comes from
                        // CosManager. Rows match on either form.
                        if (NoteUtils.isUserBackgroundPath(imagePathEvent.path)) {
                            fileName = NoteUtils.getFileName(imagePathEvent.path);
                            filePath = imagePathEvent.path;
                        } else {
                            fileName = imagePathEvent.path;
                            filePath = CosManager.getInstance().getBackgroundCosPath(imagePathEvent.path);
                        }
                        List<GalleryItem> updateItems = new ArrayList<>();
                        DaoSession daoSession = DbHelper.getInstance().getDaoSession();
                        // With no session the list stays empty and nothing is rebound.
                        if (daoSession != null) {
                            QueryBuilder<Category> categoryQueryBuilder =
                                    daoSession.getCategoryDao().queryBuilder();
                            // Both queries require a non-null, non-empty name before matching, so
                            // rows without a background never match.
                            Property property = CategoryDao.Properties.BgFileName;
                            List<Category> bgCategories =
                                    categoryQueryBuilder.where(property.isNotNull(),
                                            property.notEq(""))
                                            .whereOr(property.eq(fileName), property.eq(filePath))
                                            .build()
                                            .list();
                            for (Category category : bgCategories) {
                                GalleryItem item = new GalleryItem();
                                item.setCategory(category);
                                updateItems.add(item);
                            }
                            QueryBuilder<Note> noteBuilder = daoSession.getNoteDao().queryBuilder();
                            Property bgFileName = NoteDao.Properties.bgFileNameProperty;
                            List<Note> bgNotes = noteBuilder.where(bgFileName.isNotNull(),
                                    bgFileName.notEq(""))
                                    .whereOr(bgFileName.eq(fileName), bgFileName.eq(filePath))
                                    .build()
                                    .list();
                            for (Note note : bgNotes) {
                                GalleryItem item = new GalleryItem();
                                item.setNote(note);
                                updateItems.add(item);
                            }
                        }
                        return Observable.just(updateItems);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<GalleryItem>>() {
                    @Override
                    public void accept(@NonNull List<GalleryItem> items) throws Exception {
                        // Found rows are new objects; indexOf matches them to adapter rows by
                        // equality, and only rows present in the current list are rebound.
                        for (GalleryItem item : items) {
                            int position = galleryAdapter.indexOf(item);
                            if (position >= 0) {
                                galleryAdapter.notifyItemChanged(position);
                            }
                        }
                    }
                });
    }

    /**
     * Only onDismiss acts: closing the batch guide leads to the merge-group guide, so guides
     * appear one after another rather than together.
     */
    private void initGuideCallbacks() {
        this.guideListener = new GuideCallbacks.Listener() {
            @Override
            public void onShow() {
            }

            @Override
            public void onShown() {
            }

            @Override
            public void onDismiss() {
                if (guideType == GUIDE_TYPE_BATCH) {
                    maybeShowMergeGroupGuide();
                }
            }
        };
    }

    /**
     * Sync event type 1 leaves batch mode, and when the device is online replaces the periodic
     * check with an immediate storage query.
     */
    private void subscribeSyncEvents() {
        LegacyRxBus.getInstance().toObservable(DeviceSyncEvent.class)
                .compose(this.<DeviceSyncEvent>bindUntilEvent(FragmentEvent.DETACH))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DeviceSyncEvent>() {
                    @Override
                    public void accept(@NonNull DeviceSyncEvent event) throws Exception {
                        // stopSyncTimer runs first so the query below is handled as a normal one
                        // rather than a timer query.
                        if (event.type == 1) {
                            if (galleryAdapter.batchMode) {
                                setBatchMode(false);
                            }
                            if (!bleManager.isOfflineMode()) {
                                stopSyncTimer();
                                requestStorageInfo();
                            }
                        }
                    }
                });
    }

    /**
     * Returns true only for a non-null file that exists, is readable, is a regular file and has
     * positive length; each failed check is logged and returns false. Declares
     * NoSuchFieldException because of the reflective lookup of the path field.
     */
    public static final boolean isLegalFile(File file) throws NoSuchFieldException {
        if (file == null) {
            Log.d(TAG, "isLegalFile: file is null");
            return false;
        }
        if (!file.exists()) {
            Log.d(TAG, "isLegalFile: file not exists");
            return false;
        }
        if (!file.canRead()) {
            Log.d(TAG, "isLegalFile: file can't read");
            return false;
        }
        final Field field = file.getClass().getDeclaredField("path");
        field.setAccessible(true);
        Log.d(TAG, "isLegalFile: " + field.toString().indexOf(0));
        if (!file.isFile()) {
            Log.d(TAG, "isLegalFile: file is not file");
            return false;
        }
        if (file.length() <= 0) {
            Log.d(TAG, "isLegalFile: file length is <= 0");
            return false;
        }
        return true;
    }

    /**
     * Takes the cover and background from the category's top note when it has one, otherwise from
     * the category itself. An empty cover name leaves the view as it was.
     */
    private void loadCategoryImage(CategoryItemViewHolder viewHolder, GalleryItem item) {
        Category category = item.getCategory();
        Note topNote = item.getTopNote();
        String coverImage;
        if (topNote != null) {
            coverImage = topNote.getImageFileName();
        } else {
            coverImage = category.getCoverImageFileName();
        }
        int bgType = topNote != null ? topNote.getBgImgType() : category.getBgImgType();
        String extra = topNote != null ? topNote.getBgFileName() : category.getBgFileName();
        LogUtils.info(TAG, "loadCategoryImage " + coverImage +
                ", topNote = " + topNote);
        // The background is cleared before the Glide load and then set from the chosen background
        // type and file name.
        if (!TextUtils.isEmpty(coverImage)) {
            viewHolder.getCoverView().setBackground(null);
            GlideApp.with(activity)
                    .load(MediaStoreUtils.getRoWritePath(coverImage))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .dontAnimate()
                    .into(viewHolder.getCoverView());

            NoteUtils.setBackgroundImage(activity, viewHolder.getCoverView(), bgType, extra);
        }
    }

    /**
     * Drag merge of the row at deletePosition into the row at mergePosition. Note with note
     * creates a category named "A+B"; a note with a category, in either order, keeps the category;
     * category with category keeps the first and renames it "A+B". The adapter changes only after
     * both the database result and the drag's delay have emitted.
     */
    private void mergeItems(final int mergePosition, final int deletePosition,
                            Observable<Integer> delay) {
        LogUtils.info(TAG,
                "mergePosition = " + mergePosition + ", deletePosition = " + deletePosition);
        GalleryItem mergeItem = galleryAdapter.getItem(mergePosition);
        GalleryItem deleteItem = galleryAdapter.getItem(deletePosition);
        Category category;
        Observable<Boolean> result;
        if (mergeItem.getType() == 1) {
            if (deleteItem.getType() == 1) {
                Note note1 = mergeItem.getNote();
                Note note2 = deleteItem.getNote();
                // The joined name goes through NoteUtils.truncateTitle, as in the category case
                // below.
                String name = NoteUtils.truncateTitle(note1.getNoteName() + "+" +
                        note2.getNoteName());
                category = new Category(name);
                result = NoteDbHelper.combineNotes(category, note1, note2);
            } else {
                Note note = mergeItem.getNote();
                category = deleteItem.getCategory();
                result = NoteDbHelper.attachNoteToCategory(note, category);
            }
        } else if (deleteItem.getType() == 1) {
            category = mergeItem.getCategory();
            result = NoteDbHelper.addNoteToCategory(category, deleteItem.getNote());
        } else {
            category = mergeItem.getCategory();
            Category deleteCat = deleteItem.getCategory();
            category.setName(NoteUtils.truncateTitle(category.getName() + "+" +
                    deleteCat.getName()));
            result = NoteDbHelper.mergeCategories(category, deleteCat);
        }
        final GalleryItem item = new GalleryItem();
        item.setCategory(category);
        LogUtils.debug(TAG, "category count:" + category.getCount());

        // A null result leaves the adapter unchanged.
        if (result != null) {
            // zip waits for both streams and passes on the delay's value; the Boolean result is
            // not checked.
            Observable.zip(result, delay, new BiFunction<Boolean, Integer, Integer>() {
                @Override
                public Integer apply(Boolean aBoolean, Integer integer) throws Exception {
                    return integer;
                }
            }).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) throws Exception {
                            item.setCategory(item.getCategory());
                            // The merged row takes the category and the dropped row is removed, in
                            // that order, so mergePosition is still correct when it is set.
                            galleryAdapter.setItem(mergePosition, item);
                            galleryAdapter.notifyItemChanged(mergePosition);
                            galleryAdapter.removeAt(deletePosition);
                            galleryAdapter.notifyItemRemoved(deletePosition);
                            int sortType = PreferenceHelper.getDefault()
                                    .getIntOrDefault(KEY_GALLERY_SORTING_TYPE, 0);
                            // In a time sort the merge may leave a day label with nothing under
                            // it.
                            if (sortType == SORT_TYPE_TIME_ASC || sortType == SORT_TYPE_TIME_DESC) {
                                List<GalleryItem> items = new ArrayList<>(galleryAdapter.getItems());
                                // Scans from just before the lower position up to the higher one.
                                // Example: positions 7 and 3 give min 3 and max 7, so labels at 2
                                // through 6 are checked. A label followed by anything but a note
                                // or category row, such as another label or a footer, is removed.
                                int min = mergePosition;
                                int max = deletePosition;
                                if (min > max) {
                                    int temp = max;
                                    max = min;
                                    min = temp;
                                }
                                for (int i = min - 1; i < max; i++) {
                                    if (items.get(i).getType() == 4) {
                                        if (i + 1 < items.size() && items.get(i + 1).getType() != 1
                                                && items.get(i + 1).getType() != 2) {
                                            galleryAdapter.removeAt(i);
                                            galleryAdapter.notifyItemRemoved(i);
                                        }
                                    }
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Resume-time refresh of pull-to-refresh from the auto-sync preference, the connect icon, the
     * sort icon and the first-use guides.
     */
    private void onResumeRefresh() {
        boolean isShow = PreferenceHelper.getDefault()
                .getBoolean(SyncSettings.userKey("cloud_auto_sync"));
        refreshLayout.setEnableRefresh(isShow);
        checkBleConnection();
        updateSortIcon();
        maybeShowBatchGuide();
    }

    /**
     * The sort button stays selected until it has been tapped once; onClick stores that tap.
     */
    private void updateSortIcon() {
        boolean hasSorted = PreferenceHelper.getDefault().getBoolean("note_sort_btn_clicked");
        sortButton.setSelected(!hasSorted);
    }

    /**
     * Scans for the device when Bluetooth is on, otherwise asks to enable it. Without a drawing
     * manager nothing happens, and exceptions are logged.
     */
    private void startBleScan() {
        RyDrawingManager manager = drawingManager;
        if (manager != null) {
            try {
                if (manager.isBluetoothEnable()) {
                    drawingManager.startScanRyDrawingDevice(10000);
                } else {
                    BleManager.enableBluetooth();
                }
            } catch (Exception e) {
                LogUtils.error("doScan", e.getMessage());
            }
        }
    }

    /**
     * Sets up pull-to-refresh as a manual cloud sync, with a custom header and no load-more.
     */
    private void initRefreshLayout() {
        LoadingLayout headView = new LoadingLayout(context);
        refreshLayout.setHeaderView(headView);
        refreshLayout.setOverScrollBottomShow(false);
        refreshLayout.setEnableLoadmore(false);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onLoadMore(TwinklingRefreshLayout layout) {
                LogUtils.debug(TAG, "HeadViewOfRefresh=========");
            }

            @Override
            public void onPullUpReleasing(TwinklingRefreshLayout layout, float fraction) {
                LogUtils.debug(TAG, "onPullUpReleasing=========");
            }

            // Hides the cloud progress bar while the header is being pulled; onFinishRefresh can
            // bring it back.
            @Override
            public void onPullingDown(TwinklingRefreshLayout layout, float fraction) {
                if (cloudProgressBar.getVisibility() == View.VISIBLE) {
                    cloudProgressBar.setVisibility(View.INVISIBLE);
                    cloudProgressBar.progressiveStop();
                }
            }

            @Override
            public void onRefresh(TwinklingRefreshLayout layout) {
                LogUtils.debug(TAG, "onRefresh=========");
                // Requires login; otherwise the header closes with a toast.
                if (!LoginHelper.isLogin()) {
                    SeekBarToast.makeToast(getHostActivity(),
                            R.string.server_user_info_acount_log_in_first, Toast.LENGTH_SHORT,
                            false).show();
                    layout.finishRefreshing();
                    return;
                }
                // Failure to start closes the header and explains: a generic toast when a network
                // is available, or a dialog offering the wireless settings when not.
                if (CloudManager.getInstance().forceStartSync() == CloudSyncStatus.STATE_ERROR) {
                    layout.finishRefreshing();
                    if (NetworkUtils.isNetworkAvailable(getHostActivity())) {
                        SeekBarToast.makeToast(getHostActivity(),
                                R.string.cloud_storage_sync_content11, Toast.LENGTH_SHORT,
                                false).show();
                    } else {
                        Dialog dialog = new CommonDialog.Builder(context)
                                .setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                                .setMessage(R.string.cloud_storage_sync_content1)
                                .setNegativeButton(R.string.common_cancel,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                .setPositiveButton(R.string.cloud_storage_sync_content2,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                startActivity(new Intent(
                                                        Settings.ACTION_WIRELESS_SETTINGS));
                                            }
                                        }).create();
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                } else {
                    // Start accepted: the header closes after REFRESH_DELAY_MS in both branches,
                    // and the first pull marks refreshRequested so completion and failure events
                    // are shown.
                    if (!refreshRequested) {
                        refreshRequested = true;
                        handler.sendEmptyMessageDelayed(MSG_FINISH_REFRESH,
                                REFRESH_DELAY_MS);
                    } else {
                        handler.sendEmptyMessageDelayed(MSG_FINISH_REFRESH,
                                REFRESH_DELAY_MS);
                    }
                }
            }

            @Override
            public void onPullDownReleasing(TwinklingRefreshLayout layout, float fraction) {
                LogUtils.debug(TAG, "onPullDownReleasing=========");
                MobclickAgent.onEvent(getHostActivity(), "pull_down_refresh");
            }

            @Override
            public void onFinishRefresh() {
                // One second after the header closes, the bar returns if CloudManager still
                // reports syncing and the bar is hidden.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (CloudManager.getInstance().getSyncState() == CloudSyncStatus.STATE_SYNCING
                                && cloudProgressBar.getVisibility() == View.INVISIBLE) {
                            cloudProgressBar.setVisibility(View.VISIBLE);
                            cloudProgressBar.progressiveStart();
                        }
                    }
                }, 1000);
            }
        });
    }

    /**
     * Deletes every selected note after confirmation, once the cloud sync check allows editing
     * them. The message joins the count with the singular or plural word, for example 3 with the
     * plural string.
     */
    private void showBatchDeleteConfirm() {
        if (!CloudSyncChecker.canEditItems(getHostActivity(), selectedItems)) {
            return;
        }
        CommonDialog.Builder builder = new CommonDialog.Builder(context);
        int countRes =
                selectedItems.size() > 1 ? R.string.notelist_batch_notes_android :
                        R.string.notelist_batch_note_android;
        String count = getString(countRes);
        String message = String.format(getString(R.string.notelist_alert_delete_multi_mesg_android),
                selectedItems.size() + count);
        Dialog alertDialog = builder
                .setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                .setMessage(message)
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.common_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MobclickAgent.onEvent(context, "tap_delete ok");
                                dialog.dismiss();
                                // Deletion runs asynchronously; the callback works on copies of
                                // the current list, so the diff compares the rows before and
                                // after.
                                NoteDbHelper.deleteNotesAsync(selectedItems,
                                        new Consumer<Boolean>() {
                                            @Override
                                            public void accept(Boolean result) throws Exception {
                                                List<GalleryItem> newItems =
                                                        new ArrayList<>(galleryAdapter.getItems());
                                                List<GalleryItem> oldItems =
                                                        new ArrayList<>(galleryAdapter.getItems());
                                                newItems.removeAll(selectedItems);

                                                int sortType = PreferenceHelper.getDefault()
                                                        .getIntOrDefault(KEY_GALLERY_SORTING_TYPE, 0);
                                                // In a time sort, labels no longer followed by a
                                                // note or category row are dropped too.
                                                if (sortType == SORT_TYPE_TIME_ASC ||
                                                        sortType == SORT_TYPE_TIME_DESC) {
                                                    List<GalleryItem> removeItems = new ArrayList<>();
                                                    for (int i = 0; i < newItems.size(); i++) {
                                                        if (newItems.get(i).getType() == 4) {
                                                            if (i + 1 < newItems.size()
                                                                    && newItems.get(i + 1).getType() != 1
                                                                    && newItems.get(i + 1).getType() != 2) {
                                                                removeItems.add(newItems.get(i));
                                                            }
                                                        }
                                                    }
                                                    newItems.removeAll(removeItems);
                                                }

                                                galleryAdapter.setItems(newItems);
                                                DiffUtil.calculateDiff(new GalleryDiffCallback(oldItems, newItems),
                                                        true).dispatchUpdatesTo(galleryAdapter);
                                                selectedItems.clear();
                                                setBatchMode(false);
                                                // Only header and two footers left means the gallery
                                                // is empty again.
                                                if (galleryAdapter.getItemCount() == 3) {
                                                    emptyLayout.setVisibility(View.VISIBLE);
                                                    emptyArrow.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        });
                            }
                        }).create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Warns only when the device is neither connected nor connecting.
     */
    private void showNotConnectedTip() {
        if (!bleManager.isConnected() && !bleManager.isConnecting()) {
            ToastUtil.makeToastFromResource(getHostActivity(),
                    R.string.notelist_device_no_connect_tips, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletes one note or category after confirmation. The row leaves the adapter first, then
     * labels left empty, then the database: a note is removed, a category only marked deleted.
     */
    final void showDeleteConfirm(final GalleryItem item) {
        CommonDialog.Builder builder = new CommonDialog.Builder(context);
        int tipRes = item.getType() == 1 ? R.string.notelist_alert_delete_mesg :
                R.string.notelist_delete_folder;
        String message = getString(tipRes);
        Dialog alertDialog = builder
                .setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                .setMessage(message)
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.common_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // indexOf guards against the row having gone already, for example
                                // after a reload while the dialog was open.
                                int index = galleryAdapter.indexOf(item);
                                if (index >= 0) {
                                    galleryAdapter.removeAt(index);
                                    galleryAdapter.notifyItemRemoved(index);
                                }

                                int sortType = PreferenceHelper.getDefault()
                                        .getIntOrDefault(KEY_GALLERY_SORTING_TYPE, 0);
                                if (sortType == SORT_TYPE_TIME_ASC ||
                                        sortType == SORT_TYPE_TIME_DESC) {
                                    List<GalleryItem> items = new ArrayList<>(galleryAdapter.getItems());
                                    List<GalleryItem> removeItems = new ArrayList<>();
                                    // Example: label, note, label, category; after the note is
                                    // removed the first label is followed by a label, so it is
                                    // removed.
                                    for (int i = 0; i < items.size(); i++) {
                                        if (items.get(i).getType() == 4) {
                                            if (i + 1 < items.size() && items.get(i + 1).getType() != 1
                                                    && items.get(i + 1).getType() != 2) {
                                                removeItems.add(items.get(i));
                                            }
                                        }
                                    }
                                    for (GalleryItem removeItem : removeItems) {
                                        int removeIndex = galleryAdapter.indexOf(removeItem);
                                        if (removeIndex >= 0) {
                                            galleryAdapter.removeAt(removeIndex);
                                            galleryAdapter.notifyItemRemoved(removeIndex);
                                        }
                                    }
                                }

                                if (item.getType() == 1) {
                                    NoteDbHelper.removeNote(item.getNote());
                                } else {
                                    CategoryDBHelper.setDeleteStatus(item.getCategory());
                                }

                                // Only header and two footers left means the gallery is empty.
                                if (galleryAdapter.getItemCount() == 3) {
                                    emptyLayout.setVisibility(View.VISIBLE);
                                    emptyArrow.setVisibility(View.VISIBLE);
                                }
                            }
                        }).create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Opens the floating action menu for a row's menu button. Only one menu exists at a time: a
     * non-null floatingMenu blocks another until dismissFloatingMenu clears it. The menu opens 300
     * ms later, while the mask and status bar darken at once.
     */
    private void showItemMenu(final GalleryItem item, View anchor) {
        if (actionPopupHelper == null) {
            actionPopupHelper = new ActionPopupHelper();
        }
        if (floatingMenu != null) {
            return;
        }
        if (!CloudSyncChecker.canEditItem(getHostActivity(), item)) {
            return;
        }
        floatingMenu = actionPopupHelper.show(getHostActivity(), anchor,
                new GalleryItemMenuClickListener(this, item));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (floatingMenu != null) {
                    floatingMenu.open(true);
                }
            }
        }, 300);
        setMaskTransparent(true);
        StatusBarUtils.setStatusBarColor(activity, R.color.half_transparent);
    }

    /**
     * Shares a note, or every note in a category. Runs 300 ms later and first restores the mask
     * and status bar darkened by showItemMenu. A category's notes are shared in its own sort
     * order; an empty category shares nothing.
     */
    final void shareItem(final GalleryItem item) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setMaskTransparent(false);
                StatusBarUtils.setStatusBarColor(activity, R.color.alertview_bgColor_alert);
                ArrayList<GalleryItem> shareItems = new ArrayList<>();
                if (item.getType() == 1) {
                    shareItems.add(item);
                    MobclickAgent.onEvent(activity, "tap_export");
                } else {
                    List<Note> notes = NoteDbHelper.getNotesByParent(item.getCategory().getUuid());
                    NoteUtils.sortNotes(notes, item.getCategory().getSortType());
                    for (Note note : notes) {
                        GalleryItem noteItem = new GalleryItem();
                        noteItem.setNote(note);
                        shareItems.add(noteItem);
                    }
                }
                if (shareItems.size() > 0) {
                    FragmentManager fragmentManager = getFragmentManager();
                    new ShareFragment()
                            .show(shareItems, activity, fragmentManager, TAG_NOTE_SHARE, shareListener);
                }
            }
        }, 300);
    }

    /**
     * Closes the action menu, sort popup, share dialog and date filter; called on a configuration
     * change.
     */
    private void dismissAllPopups() {
        dismissFloatingMenu(false);
        SortPopup popup = sortPopup;
        if (popup != null) {
            popup.dismiss();
        }
        dismissShareDialog();
        dismissDateFilter();
    }

    /**
     * dismissAllowingStateLoss lets this run even after the fragment state has been saved.
     */
    private void dismissDateFilter() {
        Fragment fragment = getFragmentManager().findFragmentByTag(TAG_DATE_FILTER);
        if (fragment != null) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    private void dismissShareDialog() {
        DialogFragment dialogFragment = (ShareFragment) getFragmentManager().findFragmentByTag(TAG_NOTE_SHARE);
        if (dialogFragment != null) {
            dialogFragment.dismissAllowingStateLoss();
        }
    }

    /**
     * Binds the buttons and subscriptions. handleArguments comes last because it may call
     * performClick on the connect button, whose listener is set above.
     */
    @Override
    protected void initData() {
        createPageButton.setOnClickListener(this);
        connectButton.setOnClickListener(this);
        sortButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        batchCancelText.setOnClickListener(this);
        batchTitleText.setOnClickListener(this);
        batchMergeText.setOnClickListener(this);
        shareText.setOnClickListener(this);
        moveText.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        subscribeDeviceEvents();
        subscribeNoteEvents();
        initGuideCallbacks();
        handleArguments();
    }

    /**
     * Shown for cloud error 1700; the positive button enters batch mode and refreshes its title.
     */
    private void showCloudStorageDialog() {
        CommonDialog.Builder builder = new CommonDialog.Builder(context);
        if (!CommonUtils.isChinese()) {
            builder.setMessageSize(R.dimen.european_text_size);
        }
        Dialog alertDialog = builder
                .setMessage(getString(R.string.cloud_storage_sync_content5))
                .setNegativeButton(R.string.cloud_storage_sync_content6, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.cloud_storage_sync_content9,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                setBatchMode(true);
                                updateBatchTitle();
                            }
                        }).create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Previews the two selected notes merged. The bitmap is rendered on an io thread; the progress
     * dialog appears only if rendering takes more than 500 ms, since the timer is disposed once
     * the bitmap arrives. Confirming calls performMerge, and every path re-enables the merge
     * button that onClick disabled.
     */
    private void startMerge() {
        final Disposable disposable = Observable.timer(500, TimeUnit.MILLISECONDS)
                .compose(this.<Long>bindUntilEvent(FragmentEvent.DETACH))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        if (progressDialog == null) {
                            return;
                        }
                        progressDialog.setMessage(getResources()
                                .getString(R.string.notelist_merge_note_processing));
                        progressDialog.show();
                    }
                });

        Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap> e) throws Exception {
                e.onNext(NoteUtils.renderNotesWithBackground(NoteUtils.toNoteList(selectedItems)));
                e.onComplete();
            }
        }).compose(this.<Bitmap>bindUntilEvent(FragmentEvent.DETACH))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Bitmap bitmap) {
                        // Disposing the timer stops the progress dialog from appearing after a
                        // fast render.
                        disposable.dispose();
                        progressDialog.dismiss();
                        Dialog alertDialog = new MergePreviewDialog.Builder(context)
                                .setNegativeButton(getResources().getString(R.string.common_cancel),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                batchMergeText.setEnabled(true);
                                            }
                                        })
                                .setPositiveButton(getResources().getString(R.string.common_ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                batchMergeText.setEnabled(true);
                                                // Only the first two selected notes are passed,
                                                // matching the two-note check in onClick.
                                                performMerge(selectedItems.get(0).getNote(),
                                                        selectedItems.get(1).getNote());
                                            }
                                        })
                                .setImage(bitmap)
                                .create();
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        batchMergeText.setEnabled(true);
                    }

                    @Override
                    public void onComplete() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Only a GalleryActivity host has the mask; other hosts are left alone.
     */
    final void setMaskTransparent(boolean isTransparent) {
        BaseActivity baseActivity = activity;
        if (baseActivity instanceof GalleryActivity) {
            ((GalleryActivity) baseActivity).setMaskTransparent(isTransparent);
        }
    }

    /**
     * Fades from the view's current alpha; cancelling its property animator first keeps an earlier
     * fade from running against this one.
     */
    private void animateAlpha(View view, long duration, float alpha,
                              AnimatorEndListener endListener) {
        view.animate().cancel();
        ObjectAnimator alphaAnima = ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), alpha);
        alphaAnima.setDuration(duration);
        if (endListener != null) {
            alphaAnima.addListener(endListener);
        }
        alphaAnima.start();
    }

    /**
     * Merges the selected notes on an io thread. The progress dialog appears only after 500 ms
     * and, once shown, stays at least 500 ms: shown at T and finished at T+200, it waits 300 ms
     * more before finishMerge. If it never showed, finishMerge runs at once.
     */
    private void performMerge(Note note1, Note note2) {
        batchMergeText.setTextColor(ContextCompat.getColor(context, R.color.merge_disable));
        final Disposable disposable = Observable.timer(500, TimeUnit.MILLISECONDS)
                .compose(this.<Long>bindUntilEvent(FragmentEvent.DETACH))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        progressDialog.setMessage(
                                getResources().getString(R.string.notelist_merge_note_processing));
                        progressDialog.show();
                        mergeStartTime = System.currentTimeMillis();
                    }
                });

        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                e.onNext(NoteUtils.mergeNotes(NoteUtils.toNoteList(selectedItems)));
            }
        }).compose(this.<Boolean>bindUntilEvent(FragmentEvent.DETACH))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(final Boolean mergeSuccess) throws Exception {
                        disposable.dispose();
                        if (progressDialog != null && progressDialog.isShowing()) {
                            long elapseTime = System.currentTimeMillis() - mergeStartTime;
                            if (elapseTime < 500) {
                                // mergeStartTime is set only when the dialog shows, so elapsed
                                // time counts from its appearance.
                                Observable.timer(500 - elapseTime, TimeUnit.MILLISECONDS)
                                        .compose(TouchInterceptFragment.this.<Long>bindUntilEvent(FragmentEvent.DETACH))
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Consumer<Long>() {
                                            @Override
                                            public void accept(Long aLong) throws Exception {
                                                progressDialog.dismiss();
                                                finishMerge(mergeSuccess);
                                            }
                                        });
                            } else {
                                progressDialog.dismiss();
                                finishMerge(mergeSuccess);
                            }
                        } else {
                            finishMerge(mergeSuccess);
                        }
                    }
                });
    }

    /**
     * Draws both notes' images at the origin over a mutable copy of the first note's background.
     * Density 480 for both source and target keeps decoded sizes unscaled. Returns null when any
     * of the three bitmaps could not be made.
     */
    private Bitmap combineBitmaps(Note note1, Note note2) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = true;
        options.inDensity = 480;
        options.inTargetDensity = 480;

        String coverPath1 = MediaStoreUtils.getRoWritePath(note1.getImageFileName());
        String coverPath2 = MediaStoreUtils.getRoWritePath(note2.getImageFileName());

        Bitmap bitmap = NoteUtils.composeBackgroundWithImage(note1.getBgImgType(), note1.getBgFileName(), null);
        Bitmap bitmap1 = BitmapFactory.decodeFile(coverPath1, options);
        Bitmap bitmap2 = BitmapFactory.decodeFile(coverPath2, options);

        if (bitmap1 != null && bitmap2 != null && bitmap != null) {
            Bitmap mergeBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(mergeBitmap);
            canvas.drawBitmap(bitmap1, 0, 0, null);
            canvas.drawBitmap(bitmap2, 0, 0, null);
            return mergeBitmap;
        }
        return null;
    }

    /**
     * Creates the fragment with KEY_N_S_D; when true, handleArguments taps the connect button once
     * the view is ready.
     */
    public static TouchInterceptFragment newInstance(boolean showDeviceConnectState) {
        TouchInterceptFragment fragment = new TouchInterceptFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_N_S_D, showDeviceConnectState);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Handles an intent passed on to the gallery. Without KEY_N_S, a scan that was running is
     * stopped and a delayed check scheduled, the next storage reply will ask before syncing, and
     * KEY_N_S_D chooses between tapping connect and refreshing the icon. With it, a scan starts if
     * not connected and not already scanning. Either way cloud data syncs when logged in.
     */
    private void handleBleIntent(Intent intent) {
        if (!intent.getBooleanExtra(KEY_N_S, false)) {
            if (BleManager.getInstance().stopScan()) {
                scheduleDeviceCheck();
            }
            firstPossibleSyncTurn = true;
            if (intent.getBooleanExtra(KEY_N_S_D, false)) {
                connectButton.performClick();
            } else {
                updateConnectIcon();
            }
        } else if (!BleManager.getInstance().isConnected()
                && !BleManager.getInstance().getDrawingManager().isLeScanning()) {
            startBleScan();
        }
        syncCloudDataIfLogin();
    }

    private void showShareDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        new ShareFragment().show(selectedItems, activity, fragmentManager, TAG_NOTE_SHARE,
                shareListener);
    }

    private void handleArguments() {
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            if (arguments.getBoolean(KEY_N_S_D, false)) {
                connectButton.performClick();
            } else {
                updateConnectIcon();
            }
        }
    }

    /**
     * Local-to-cloud sync, triggered when the note screen returns uuidType 1.
     */
    private void syncLocalDataIfLogin() {
        if (LoginHelper.isLogin()) {
            CloudManager.getInstance().syncWithLocalData(this, cloudSyncCallback);
        }
    }

    private void syncCloudDataIfLogin() {
        if (LoginHelper.isLogin()) {
            CloudManager.getInstance().syncWithCloudData(this, cloudSyncCallback);
        }
    }

    private void startCloudSync() {
        CloudManager.getInstance().startSyncIfIdle();
    }

    private void scheduleDeviceCheck() {
        handler.sendEmptyMessageDelayed(MSG_CHECK_DEVICE, 1500);
    }

    /**
     * Maps the returning shared element to the image of the row at clickedPosition, so the exit
     * transition lands on the right cell. With no view holder at that position, or no names, no
     * mapping is made.
     */
    private void setupSharedElementCallback() {
        activity.setExitSharedElementCallback(
                new SharedElementCallback() {
                    @Override
                    public void onMapSharedElements(List<String> names,
                                                    Map<String, View> sharedElements) {
                        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(clickedPosition);
                        if (holder == null || holder.itemView == null || ListUtils.isEmpty(names)) {
                            return;
                        }
                        LogUtils.debug(TAG, "names: " + names.toString());
                        LogUtils.debug(TAG, "exit noteId" + names.get(0));
                        LogUtils.debug(TAG,
                                "exit shareObject: " +
                                        String.valueOf(holder.itemView.findViewById(R.id.image)));
                        sharedElements.put(names.get(0), holder.itemView.findViewById(R.id.image));
                    }
                });
    }

    /**
     * Dismissing also clears the request flag so a new query can be sent later.
     */
    private void dismissSyncDialog() {
        if (syncDialog != null && syncDialog.isShowing()) {
            syncDialog.dismiss();
            storageInfoRequested = false;
        }
    }

    /**
     * Returns false without sending when a query is outstanding; checkStorageInfo uses that to
     * undo its waiting mark.
     */
    private boolean requestStorageInfo() {
        if (storageInfoRequested) {
            return false;
        }
        storageInfoRequested = true;
        bleManager.getDrawingManager().getDeviceStorageInfo();
        return true;
    }

    /**
     * After a confirmed connection: the next reply with pages will ask before syncing, storage is
     * queried, a pending delayed check is cancelled, the icon follows the link and the red dot
     * hides.
     */
    private void onBleConnected() {
        firstPossibleSyncTurn = true;
        requestStorageInfo();
        handler.removeMessages(MSG_CHECK_DEVICE);
        connectButton.setImageResource(bleManager.isConnected() ? R.drawable.gallery_title_link
                : R.drawable.gallery_title_disconnect);
        connectRedPoint.setVisibility(View.INVISIBLE);
    }

    /**
     * Asks whether to sync the device's pages. A user who has an id but is not logged in is
     * disconnected instead. OK syncs with the reported size and count; Cancel clears the request
     * flag and shows the red dot.
     */
    private void showSyncConfirm(final int size, final int pageCount) {
        if (!LoginHelper.isLogin() && !TextUtils.isEmpty(LoginHelper.getUid())) {
            if (bleManager.isConnected()) {
                bleManager.getDrawingManager().disconnectDevice();
            }
            storageInfoRequested = false;
            return;
        }

        // The storage handler calls this only with pageCount > 0, so the message is always filled
        // there.
        String message = pageCount > 0
                ? String.format(getResources().getString(
                R.string.write_board_state_sync_alert_info_mutil_pages_android), pageCount)
                : "";
        syncDialog = new CommonDialog.Builder(context)
                .setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                .setMessage(message)
                .setPositiveButton(R.string.common_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                bleManager.syncPages(size, pageCount);
                                MobclickAgent.onEvent(context, "tap_sync_immediately");
                            }
                        })
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        storageInfoRequested = false;
                        connectRedPoint.setVisibility(View.VISIBLE);
                        MobclickAgent.onEvent(context, "tap_not_sync");
                    }
                }).create();
        syncDialog.setCancelable(false);
        syncDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                syncDialog = null;
            }
        });
        syncDialog.setCanceledOnTouchOutside(false);
        syncDialog.show();
    }

    /**
     * Scrolls to the saved target after a reload; count is the full row count including header and
     * footers. Id -1 scrolls to the top. A note target also becomes clickedPosition, and its
     * scroll is posted so the postponed enter transition starts on the next pre-draw, once the row
     * is laid out. A category target only scrolls.
     */
    private void scrollToRestoredItem(boolean keepScrollPosition, int count) {
        if (keepScrollPosition) {
            if (scrollTargetId == -1) {
                recyclerView.scrollToPosition(0);
            } else if (scrollTargetType == 1) {
                for (int i = 0; i < count; i++) {
                    GalleryItem item = galleryAdapter.getItem(i);
                    if (item.getType() == 1 &&
                            item.getNote().getId() == scrollTargetId) {
                        clickedPosition = i;
                        final int finalI = i;
                        DrawingApplication.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.scrollToPosition(finalI);
                                recyclerView.getViewTreeObserver()
                                        .addOnPreDrawListener(new ViewTreeObserver
                                                .OnPreDrawListener() {
                                            @Override
                                            public boolean onPreDraw() {
                                                // Removed first so the listener runs once.
                                                recyclerView.getViewTreeObserver()
                                                        .removeOnPreDrawListener(this);
                                                recyclerView.requestLayout();
                                                activity.startPostponedEnterTransition();
                                                return true;
                                            }
                                        });
                                LogUtils.debug(TAG, "current main thread" + Thread.currentThread());
                            }
                        });
                        LogUtils.debug(TAG, "current main thread" + Thread.currentThread());
                        return;
                    }
                }
            } else if (scrollTargetType == 2) {
                for (int i = 0; i < count; i++) {
                    GalleryItem item = galleryAdapter.getItem(i);
                    if (item.getType() == 2 &&
                            item.getCategory().getId() == scrollTargetId) {
                        recyclerView.scrollToPosition(i);
                        return;
                    }
                }
            }
        }
    }

    private void scrollToServiceIdPlaceholderUnused() {
    }

    private void applySort(int sortType) {
        applySortWithCallback(sortType, null);
    }

    /**
     * Applies a sort choice. Any choice other than SORT_TYPE_FILTER clears the date filter. The
     * list reloads only when the choice differs from the current sort, which counts as
     * SORT_TYPE_FILTER while a filter is on. Example: filter on and 0 chosen gives current 3, so 0
     * is stored and the list reloads. No filter, stored 0 and 0 chosen: no reload, and onComplete
     * never runs.
     */
    private void applySortWithCallback(int sortType, Runnable onComplete) {
        int currentSortType;
        if (filterStartTime == 0) {
            currentSortType = PreferenceHelper.getDefault()
                    .getIntOrDefault(KEY_GALLERY_SORTING_TYPE, 0);
        } else {
            currentSortType = SORT_TYPE_FILTER;
        }
        if (sortType != SORT_TYPE_FILTER) {
            filterStartTime = 0;
            filterEndTime = 0;
        }
        switch (sortType) {
            case 0:
                if (currentSortType != 0) {
                    PreferenceHelper.getDefault().putInt(KEY_GALLERY_SORTING_TYPE, 0);
                    loadGalleryItems(false, onComplete);
                }
                break;
            case SORT_TYPE_TIME_ASC:
                if (currentSortType != SORT_TYPE_TIME_ASC) {
                    PreferenceHelper.getDefault().putInt(KEY_GALLERY_SORTING_TYPE, SORT_TYPE_TIME_ASC);
                    loadGalleryItems(false, onComplete);
                }
                break;
            case SORT_TYPE_TIME_DESC:
                if (currentSortType != SORT_TYPE_TIME_DESC) {
                    PreferenceHelper.getDefault().putInt(KEY_GALLERY_SORTING_TYPE, SORT_TYPE_TIME_DESC);
                    loadGalleryItems(false, onComplete);
                }
                break;
            case SORT_TYPE_FILTER:
                showDateFilter();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the rename popup for the row at position, if the cloud check allows editing. The
     * position captured here is the one renamed on confirm; an empty name is refused with a toast.
     * Dismissal clears the highlight set on the tapped name.
     */
    private void showRenameDialog(final int position) {
        if (!CloudSyncChecker.canEditItem(getHostActivity(), galleryAdapter.getItem(position))) {
            return;
        }
        MobclickAgent.onEvent(context, "tap_rename");
        if (renamePopup == null) {
            renamePopup = new RenamePopup(context);
        }
        renamePopup.setListener(new RenamePopup.RenameListener() {
            @Override
            public void onConfirm() {
                String reName = renamePopup.getInputText();
                if (reName.length() > 0) {
                    renameItem(position, reName);
                    renamePopup.dismiss();
                } else {
                    ToastUtil.makeToastFromResource(getHostActivity(),
                            R.string.notelist_rename_view_name_nil,
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onDismiss() {
                selectedNameView.setBackgroundColor(Color.TRANSPARENT);
                selectedNameView = null;
            }
        });
        GalleryItem item = galleryAdapter.getItem(position);
        if (item.getType() == 1) {
            renamePopup.setInitialText(item.getNote().getNoteName());
        } else {
            renamePopup.setInitialText(item.getCategory().getName());
        }
        renamePopup.showAtLocation(recyclerView,
                Gravity.CENTER, 0,
                -(int) getResources().getDimension(R.dimen.x246));
    }

    /**
     * Writes a new name and rebinds the row. A category is refreshed from the database before
     * renaming so the update carries its current fields.
     */
    private void renameItem(int position, String newName) {
        GalleryItem item = galleryAdapter.getItem(position);
        if (item.getType() == 1) {
            Note note = item.getNote();
            note.setNoteName(newName);
            NoteDbHelper.updateNote(note);
        } else {
            Category category = item.getCategory();
            CategoryDBHelper.refreshCategory(category);
            category.setName(newName);
            CategoryDBHelper.updateCategory(category);
        }
        galleryAdapter.notifyItemChanged(position);
    }

    /**
     * Switches batch mode. Both directions grey out the merge button; dragging is locked and
     * pull-to-refresh off while in batch mode, and refresh follows the auto-sync preference
     * otherwise. Entering slides in the batch title and delete bar, hides the tabs and may show
     * the merge guide. Leaving slides them out, resets each selected check number to -1 and clears
     * the selection before rebinding.
     */
    private void setBatchMode(boolean active) {
        batchMergeText.setTextColor(ContextCompat.getColor(context, R.color.merge_disable));
        batchMergeText.setBackground(
                context.getDrawable(R.drawable.gallery_btn_merge_cannot));
        recyclerView.setDragable(!active);
        boolean autoSync = PreferenceHelper.getDefault()
                .getBoolean(SyncSettings.userKey("cloud_auto_sync"));
        refreshLayout.setEnableRefresh(active ? false : autoSync);
        refreshLayout.setEnableOverScroll(!active);
        if (active) {
            batchTitleLayout.setVisibility(View.VISIBLE);
            Animation batchTitleEnterAnimation =
                    new TranslateAnimation(
                            TranslateAnimation.RELATIVE_TO_SELF, 0,
                            TranslateAnimation.RELATIVE_TO_SELF, 0,
                            TranslateAnimation.RELATIVE_TO_SELF, -1,
                            TranslateAnimation.RELATIVE_TO_SELF, 0);
            batchTitleEnterAnimation.setDuration(300);
            batchTitleEnterAnimation.setAnimationListener(new AnimationEndListener() {
                @Override
                public void onAnimationFinished() {
                    // The normal title is hidden only after the batch title has slid over it.
                    titleLayout.setVisibility(View.INVISIBLE);
                    maybeShowMergeGuide();
                }
            });
            batchTitleLayout.startAnimation(batchTitleEnterAnimation);
            createPageButton.setVisibility(View.INVISIBLE);
            deleteLayout.setVisibility(View.VISIBLE);
            Animation deleteEnterAnimation = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, 1,
                    TranslateAnimation.RELATIVE_TO_SELF, 0);
            deleteEnterAnimation.setDuration(300);
            deleteLayout.startAnimation(deleteEnterAnimation);
            galleryAdapter.setBatchMode(true);
            galleryAdapter.notifyDataSetChanged();
            setTabVisible(false);
        } else {
            titleLayout.setVisibility(View.VISIBLE);
            Animation titleExitAnimation = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, -1);
            titleExitAnimation.setDuration(300);
            titleExitAnimation.setAnimationListener(new AnimationEndListener() {
                @Override
                public void onAnimationFinished() {
                    batchTitleLayout.setVisibility(View.INVISIBLE);
                }
            });
            batchTitleLayout.startAnimation(titleExitAnimation);
            Animation deleteExitAnimation = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, 1);
            deleteExitAnimation.setDuration(300);
            deleteExitAnimation.setAnimationListener(new AnimationEndListener() {
                @Override
                public void onAnimationFinished() {
                    deleteLayout.setVisibility(View.INVISIBLE);
                    // Tabs and the create button come back only after the delete bar has slid
                    // away.
                    setTabVisible(true);
                    createPageButton.setVisibility(View.VISIBLE);
                    animateAlpha(createPageButton, 300, 1, null);
                }
            });
            deleteLayout.startAnimation(deleteExitAnimation);

            for (GalleryItem selectedItem : selectedItems) {
                selectedItem.setCheckNo(-1);
            }
            selectedItems.clear();
            galleryAdapter.setBatchMode(false);
            galleryAdapter.notifyDataSetChanged();
        }
        updateBatchTitle();
    }

    private void setTabVisible(boolean isVisible) {
        BaseActivity baseActivity = activity;
        if (baseActivity instanceof GalleryActivity) {
            ((GalleryActivity) baseActivity).setTabVisible(isVisible);
        }
    }

    /**
     * Refreshes the batch bar from the selection. Merge styling appears only at exactly 2
     * selected; delete and share need at least 1; move needs 2 or more, or 1 when any category
     * exists. Example: 1 selected with no categories leaves move disabled.
     */
    private void updateBatchTitle() {
        int selectCount = selectedItems.size();
        int countRes =
                selectCount > 1 ? R.string.notelist_batch_notes_android :
                        R.string.notelist_batch_note_android;
        String count = getString(countRes);
        String message = String
                .format(getResources().getString(R.string.notelist_selected_page_android),
                        selectCount + count);

        batchTitleText.setText(message);
        batchMergeText.setBackground(
                selectCount == 2 ? context.getDrawable(R.drawable.gallery_btn_merge)
                        : context.getDrawable(R.drawable.gallery_btn_merge_cannot));

        boolean enable = selectCount > 0;
        deleteButton.setEnabled(enable);
        deleteButton.setBackgroundResource(enable ?
                R.drawable.gallery_btn_delete : R.drawable.gallery_btn_delete_cannot);
        shareText.setEnabled(enable);
        shareText.setBackgroundResource(enable ?
                R.drawable.gallery_btn_share : R.drawable.gallery_btn_share_cannot);
        if (selectCount > 1 ||
                selectCount == 1 && CategoryDBHelper.getCategoryCount() > 0) {
            moveText.setEnabled(true);
            moveText.setBackgroundResource(R.drawable.gallery_btn_move_to);
        } else {
            moveText.setEnabled(false);
            moveText.setBackgroundResource(R.drawable.gallery_btn_move_to_cannot);
        }
    }

    /**
     * Opens the date filter dialog. Choosing a range resets the stored sort to 0, sets the filter
     * range and reloads; loadGalleryItems then forces descending day labels.
     */
    private void showDateFilter() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(TAG_DATE_FILTER);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DateFilterDialogFragment dateFilterDialogFragment =
                DateFilterDialogFragment.newInstance();
        dateFilterDialogFragment.show(getFragmentManager(), TAG_DATE_FILTER);
        dateFilterDialogFragment.setOnSearchListener(new DateFilterDialogFragment.OnSearchListener() {
            @Override
            public void onSearch(long beginTime, long endTime) {
                PreferenceHelper.getDefault().putInt(KEY_GALLERY_SORTING_TYPE, 0);
                filterStartTime = beginTime;
                filterEndTime = endTime;
                reloadGallery(false);
            }
        });
    }

    /**
     * Shows the sort popup with the current choice checked, SORT_TYPE_FILTER while a filter is on.
     */
    private void showSortMenu() {
        int checkedType = filterStartTime == 0
                ? PreferenceHelper.getDefault().getIntOrDefault(KEY_GALLERY_SORTING_TYPE, 0)
                : SORT_TYPE_FILTER;
        sortPopup = new SortPopup(context, checkedType);
        sortPopup.showAtLocation(sortButton,
                Gravity.RIGHT | Gravity.TOP,
                getResources().getDimensionPixelSize(R.dimen.sort_popup_right_margin),
                getResources().getDimensionPixelOffset(R.dimen.sort_popup_top_margin));
        sortPopup.setListener(new SortPopup.SortListener() {
            @Override
            public void onSortSelected(int sortType) {
                applySort(sortType);
            }
        });
    }

    /**
     * type 1 reports a merge, any other value a split. Each dialog is created once, reused with a
     * new message and closed one second after showing.
     */
    private void showResultDialog(int type, boolean success) {
        if (success) {
            String result;
            if (type == 1) {
                result = getString(R.string.notelist_merge_note_success);
            } else {
                result = getString(R.string.drawboard_split_success);
            }
            if (successTip == null) {
                successTip = new TipDialog.Builder(context)
                        .setType(2)
                        .setMessage(result)
                        .create();
            } else {
                successTip.setMessage(result);
            }
            successTip.show();
            Observable.timer(1000, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            if (successTip.isShowing()) {
                                successTip.dismiss();
                            }
                        }
                    });
        } else {
            String result;
            if (type == 1) {
                result = getString(R.string.notelist_merge_note_failed);
            } else {
                result = getString(R.string.drawboard_split_failed);
            }
            if (failureTip == null) {
                failureTip = new TipDialog.Builder(context)
                        .setType(3)
                        .setMessage(result)
                        .create();
            } else {
                failureTip.setMessage(result);
            }
            failureTip.show();
            Observable.timer(1000, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            if (failureTip.isShowing()) {
                                failureTip.dismiss();
                            }
                        }
                    });
        }
    }

    private boolean getBooleanPref(String key) {
        return PreferenceHelper.getDefault().getBooleanOrDefault(key, false);
    }

    /**
     * Whether a one-time guide key is set; the guide methods set the key so each guide shows at
     * most once.
     */
    private boolean isGuideShown(String key) {
        return PreferenceHelper.getDefault().getBooleanOrDefault(key, false);
    }

    /**
     * Shows the group guide once, when the last guide was not the batch guide, the list has more
     * than 4 rows (at least two content rows besides header and footers) and no sync dialog is up.
     */
    private void maybeShowGroupGuide() {
        if (!isVisibleToUser()) {
            return;
        }
        if (guideType != GUIDE_TYPE_BATCH) {
            GuideView guide = this.groupGuide;
            if ((guide == null || !guide.isShowing()) && !isGuideShown("guide_group")
                    && galleryAdapter.getItemCount() > 4 && !bleManager.isSyncDialogShowing()) {
                PreferenceHelper.getDefault().putBoolean("guide_group", true);
                if (this.groupGuide != null) {
                    this.groupGuide.show();
                }
            }
        }
    }

    /**
     * Shows the merge-group guide once, through handler code 3 after 50 ms, unless the batch guide
     * is still showing; when it was already shown, falls through to the group guide.
     */
    private void maybeShowMergeGroupGuide() {
        if (!isVisibleToUser()) {
            return;
        }
        if (!isGuideShown("guide_merge_group") && galleryAdapter.getItemCount() > 4
                && !bleManager.isSyncDialogShowing()) {
            GuideView guide = this.batchGuide;
            if (guide != null && guide.isShowing()) {
                return;
            }
            PreferenceHelper.getDefault().putBoolean("guide_merge_group", true);
            handler.sendEmptyMessageDelayed(3, 50);
        } else {
            maybeShowGroupGuide();
        }
    }

    /**
     * Start of the guide chain: batch guide, then on its dismissal the merge-group guide, then the
     * group guide. Needs more than 4 rows and no sync dialog. The key is stored before showing, so
     * the guide appears once even if interrupted.
     */
    private void maybeShowBatchGuide() {
        if (!isVisibleToUser()) {
            return;
        }
        if (!isGuideShown("guide_batch") && galleryAdapter.getItemCount() > 4
                && !bleManager.isSyncDialogShowing()) {
            PreferenceHelper.getDefault().putBoolean("guide_batch", true);
            this.batchGuide = new GuideView(guideView,
                    GUIDE_TYPE_BATCH, this.activity, true, this.guideListener);
            this.guideType = GUIDE_TYPE_BATCH;
            this.batchGuide.show();
        } else {
            maybeShowMergeGroupGuide();
        }
    }

    /**
     * Shown once after entering batch mode, anchored to the merge button.
     */
    private void maybeShowMergeGuide() {
        if (!isVisibleToUser()) {
            return;
        }
        if (!isGuideShown("guide_merge") && galleryAdapter.getItemCount() > 4) {
            this.mergeGuide = new GuideView(this.batchMergeText,
                    GUIDE_TYPE_MERGE, this.activity, true,
                    this.guideListener);
            this.guideType = GUIDE_TYPE_MERGE;
            this.mergeGuide.show();
            PreferenceHelper.getDefault().putBoolean("guide_merge", true);
        }
    }

    /**
     * Opens the share dialog directly when CommonUtils.isAndroid13OrLater() holds or storage
     * permissions are granted; otherwise requests them and opens it on grant. A denial only
     * records analytics.
     */
    private void requestShareWithPermission() {
        if (CommonUtils.isAndroid13OrLater()
                | AndPermission.hasPermissions(context, CommonUtils.getStoragePermissions())) {
            showShareDialog();
        } else {
            AndPermission.with(this).runtime().permission(CommonUtils.getStoragePermissions())
                    .onGranted(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> permissions) {
                            Analytics.getInstance().trackStoragePermissionGranted();
                            showShareDialog();
                        }
                    }).onDenied(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> permissions) {
                            Analytics.getInstance().trackStoragePermissionDenied();
                        }
                    }).start();
        }
    }

    /**
     * Starts the periodic storage check, only while connected: every 5 minutes, with the first
     * check immediate unless called after a sync. Ticks while hidden do nothing; a tick that finds
     * no link or offline mode stops the timer.
     */
    private void startSyncTimer(boolean isAfterSync) {
        if (bleManager.isConnected()) {
            stopSyncTimer();
            syncTimerDisposable = Observable.interval(isAfterSync ? 5 : 0, 5, TimeUnit.MINUTES)
                    .compose(this.<Long>bindUntilEvent(FragmentEvent.DETACH))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            if (isVisibleToUser()) {
                                LogUtils.info(TAG, "aLong = " + aLong);
                                if (bleManager.isConnected() && !bleManager.isOfflineMode()) {
                                    checkStorageInfo();
                                } else {
                                    stopSyncTimer();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Also clears storageInfoWaiting, so a reply to a timer query that arrives afterwards is
     * handled as a normal query.
     */
    private void stopSyncTimer() {
        storageInfoWaiting = false;
        if (syncTimerDisposable != null && !syncTimerDisposable.isDisposed()) {
            syncTimerDisposable.dispose();
        }
    }

    /**
     * Marks the query as coming from the timer; when one is already outstanding nothing is sent
     * and the mark is undone.
     */
    private void checkStorageInfo() {
        storageInfoWaiting = true;
        if (!requestStorageInfo()) {
            storageInfoWaiting = false;
        }
    }

    /**
     * Lets the host swallow touches while the action menu exists: an open menu is closed and the
     * touch consumed, and a menu that exists but is not open also consumes it.
     */
    public boolean onTouchIntercept(View view, MotionEvent motionEvent) {
        if (floatingMenu != null && floatingMenu.isOpen()) {
            dismissFloatingMenu(false);
            return true;
        }
        return floatingMenu != null;
    }

    /**
     * Starts a cloud sync if idle, checks for updates and caches the Bluetooth managers before any
     * view is built.
     */
    @Override
    protected void initArguments(Bundle savedInstanceState) {
        super.initArguments(savedInstanceState);
        startCloudSync();
        UpdateManager.getInstance().checkUpdate();
        initBleManager();
    }

    /**
     * Finds views, sets up the grid with 2 or 3 columns by screen size, the drag-to-merge listener
     * and the adapter.
     */
    @Override
    protected void initView() {
        guideView = rootView.findViewById(R.id.view_guide);
        emptyLayout = rootView.findViewById(R.id.empty_layout);
        emptyArrow = (ImageView) rootView.findViewById(R.id.empty_btn_arrow);
        createPageButton = (Button) rootView.findViewById(R.id.create_page);
        recyclerView = (DragRecyclerView) rootView.findViewById(R.id.recycler_view);
        noSearchResultLayout = rootView.findViewById(R.id.layout_no_search_result);
        refreshLayout = (TwinklingRefreshLayout) rootView.findViewById(R.id.cloud_refresh);
        initRefreshLayout();
        cloudProgressBar = (SmoothProgressBar) rootView.findViewById(R.id.cloud_progress_bar);
        // Column count must agree with createItemDecoration and onConfigurationChanged.
        int spanCount = UiUtils.isLargeScreen(context.getResources()) ? 3 : 2;
        recyclerView.setLayoutManager(new WrapContentGridLayoutManager(context, spanCount));
        recyclerView.addItemDecoration(createItemDecoration(), 0);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        // Zero change duration, so rebinding a row redraws it at once without a change animation.
        itemAnimator.setChangeDuration(0);
        itemAnimator.setMoveDuration(300);
        recyclerView.setItemAnimator(itemAnimator);
        // Drag-to-merge callbacks. A merge may start only when both rows are editable, two-point
        // mode only when both are mergeable, and compareDistance orders the pair by creation date.
        recyclerView.setItemTouchListener(new DragRecyclerView.OnDragListener() {

            @Override
            public boolean startMerge(View targetView, View officialTargetView) {
                int targetPosition = recyclerView.getChildAdapterPosition(targetView);
                int officialTargetPosition = recyclerView.getChildAdapterPosition(officialTargetView);
                if (targetPosition >= 0 && officialTargetPosition >= 0) {
                    GalleryItem targetItem = galleryAdapter.getItem(targetPosition);
                    GalleryItem officialTargetItem = galleryAdapter.getItem(officialTargetPosition);
                    if (!CloudSyncChecker.canEditItem(getHostActivity(), targetItem)) {
                        return false;
                    }
                    if (!CloudSyncChecker.canEditItem(getHostActivity(), officialTargetItem)) {
                        return false;
                    }
                    return true;
                }
                return false;
            }

            @Override
            public int compareDistance(View targetView, View officialTargetView) {
                int targetPosition = recyclerView.getChildAdapterPosition(targetView);
                int officialTargetPosition = recyclerView.getChildAdapterPosition(officialTargetView);
                if (targetPosition >= 0 && officialTargetPosition >= 0) {
                    GalleryItem targetItem = galleryAdapter.getItem(targetPosition);
                    GalleryItem officialTargetItem = galleryAdapter.getItem(officialTargetPosition);
                    return targetItem.getCreateDate() > officialTargetItem.getCreateDate() ? 1 : -1;
                }
                return 0;
            }

            @Override
            public boolean canStartTwoPointMode(View targetView, View officialTargetView) {
                int targetPosition = recyclerView.getChildAdapterPosition(targetView);
                int officialTargetPosition = recyclerView.getChildAdapterPosition(officialTargetView);
                if (targetPosition >= 0 && officialTargetPosition >= 0) {
                    GalleryItem targetItem = galleryAdapter.getItem(targetPosition);
                    GalleryItem officialTargetItem = galleryAdapter.getItem(officialTargetPosition);
                    return targetItem.isMergeable() && officialTargetItem.isMergeable();
                }
                return false;
            }

            @Override
            public void performMerge(View targetView, View officialTargetView,
                                     Observable<Integer> delay) {
                int targetPosition = recyclerView.getChildAdapterPosition(targetView);
                int officialTargetPosition = recyclerView.getChildAdapterPosition(officialTargetView);
                // Positions above 0 keep the header out of a merge.
                if (targetPosition > 0 && officialTargetPosition > 0) {
                    mergeItems(targetPosition, officialTargetPosition, delay);
                }
            }
        });
        galleryAdapter = new GalleryAdapter(new ArrayList<GalleryItem>(100));
        galleryAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(final View view, int position, final GalleryItem item) {
                // Taps within 500 ms of the previous one are ignored, as are label rows and rows
                // the cloud check locks.
                if (FastClickUtils.isFastClickWithin(500L)) {
                    return;
                }
                if (item.getType() == 4) {
                    return;
                }
                if (!CloudSyncChecker.canEditItem(getHostActivity(), item)) {
                    return;
                }
                view.setDrawingCacheEnabled(true);
                // No navigation while the action menu is open or in batch mode.
                if (floatingMenu == null && !galleryAdapter.batchMode) {
                    if (item.getType() == 1) {
                        clickedPosition = position;
                        recyclerView.scrollToPosition(position);
                        // The row is scrolled into place and the note screen started on the next
                        // pre-draw, so the image used for the scene transition is laid out.
                        recyclerView.getViewTreeObserver().addOnPreDrawListener(
                                new ViewTreeObserver.OnPreDrawListener() {
                                    @Override
                                    public boolean onPreDraw() {
                                        recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                                        Intent intent = new Intent(context, SalonActivity.class);
                                        intent.putExtra("KEY_NOTE_UUID", item.getNote().getUuid());
                                        intent.putExtra("isFromGallery", true);
                                        intent.putExtra("KEY_IS_FROM_GALLERY", 0);
                                        LogUtils.debug(TAG, "options noteId" + item.getNote().getUuid());
                                        LogUtils.debug(TAG,
                                                "onclick shareObject: " +
                                                        String.valueOf(view.findViewById(R.id.image)));
                                        // Cleared before launch; loadGalleryItems rebinds fully if
                                        // it is true again by the next load.
                                        SalonActivity.sNeedRefresh = false;
                                        Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                                                getHostActivity(), view.findViewById(R.id.image),
                                                item.getNote().getUuid()).toBundle();
                                        startActivityForResult(intent, 300, bundle);
                                        getHostActivity().overridePendingTransition(0, 0);
                                        view.setDrawingCacheEnabled(false);
                                        return true;
                                    }
                                });
                    } else {
                        // Category rows open the category's note list.
                        Intent intent = new Intent(context, NoteGalleryActivity.class);
                        intent.putExtra("KEY_CATEGORY_ID", item.getCategory().getId());
                        startActivityForResult(intent, 100);
                    }
                }
            }

            @Override
            public boolean onItemLongClick(int position, GalleryItem item) {
                // Long-pressing a note outside batch mode starts batch mode with that note as the
                // only selection, check number 0; other rows return false.
                if (item.getType() == 1 && !galleryAdapter.batchMode) {
                    selectedItems.clear();
                    GalleryItem changeStateItem = galleryAdapter.getItems().get(position);
                    changeStateItem.setCheckNo(selectedItems.size());
                    selectedItems.add(changeStateItem);
                    int countRes =
                            selectedItems.size() > 1 ? R.string.notelist_batch_notes_android :
                                    R.string.notelist_batch_note_android;
                    String count = getString(countRes);
                    String message = String
                            .format(getResources()
                                            .getString(R.string.notelist_selected_page_android),
                                    selectedItems.size() + count);
                    batchTitleText.setText(message);
                    setBatchMode(true);
                    MobclickAgent.onEvent(context, "long_press_paper");
                    return true;
                }
                return false;
            }
        });
        recyclerView.setAdapter(galleryAdapter);
        titleLayout = (RelativeLayout) rootView.findViewById(R.id.rl_title);
        connectButton = (ImageView) rootView.findViewById(R.id.tv_connect_btn);
        connectRedPoint = (ImageView) rootView.findViewById(R.id.connect_red_point);
        sortButton = (ImageView) rootView.findViewById(R.id.tv_sort_btn);
        searchButton = (ImageView) rootView.findViewById(R.id.tv_search_btn);
        batchTitleLayout = (RelativeLayout) rootView.findViewById(R.id.rl_batch_title);
        batchCancelText = (TextView) rootView.findViewById(R.id.tv_batch_cancel_btn);
        batchTitleText = (TextView) rootView.findViewById(R.id.tv_batch_title);
        batchMergeText = (TextView) rootView.findViewById(R.id.tv_batch_merge_btn);
        deleteLayout = (RelativeLayout) rootView.findViewById(R.id.rl_delete);
        shareText = (TextView) rootView.findViewById(R.id.tv_share_btn);
        moveText = (TextView) rootView.findViewById(R.id.tv_move_btn);
        deleteButton = (ImageView) rootView.findViewById(R.id.iv_delete_btn);
        selectedItems = new ArrayList<>();
        if (AppConfig.isDebugMode()) {
            setupDebugLongPress();
        }
        initProgressDialog();
        StatusBarUtils.setStatusBarColor(activity, R.color.alertview_bgColor_alert);
        setupSharedElementCallback();
    }

    /**
     * Closes the topmost transient state and reports whether it did. In order: a showing progress
     * dialog is dismissed and sharing cancelled; else the first showing guide; else batch mode;
     * else the action menu. Returns false when none applied.
     */
    @Override
    public boolean isLazyLoad() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            ShareHelper.setCancelled(true);
            return true;
        }
        if (batchGuide != null && batchGuide.isShowing()) {
            batchGuide.dismiss();
        } else if (mergeGuide != null && mergeGuide.isShowing()) {
            mergeGuide.dismiss();
        } else if (groupGuide != null && groupGuide.isShowing()) {
            groupGuide.dismiss();
        } else if (galleryAdapter.batchMode) {
            setBatchMode(false);
        } else if (floatingMenu != null) {
            dismissFloatingMenu(false);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Does nothing until a menu helper exists. isFromStart true keeps the mask and status bar as
     * they are.
     */
    void dismissFloatingMenu(boolean isFromStart) {
        if (actionPopupHelper == null) {
            return;
        }
        actionPopupHelper.dismiss();
        floatingMenu = null;
        if (!isFromStart) {
            setMaskTransparent(false);
            StatusBarUtils.setStatusBarColor(activity, R.color.alertview_bgColor_alert);
        }
    }

    /**
     * Dispatched by result code, not request code. OK or 400 targets the returned note, drops a
     * filter and for uuidType 1 syncs local data; 100 leaves batch mode; 200 targets a category,
     * or the note when no category id came back; 500 makes the next onResume skip its reload.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.debug(TAG, "onActivityResult: ");
        switch (resultCode) {
            case Activity.RESULT_OK:
            case 400:
                pendingScrollToNote = true;
                scrollTargetType = 1;
                scrollTargetId = data.getLongExtra("KEY_NOTE_ID", -1L);
                if (filterStartTime != 0) {
                    applySort(0);
                }
                if (data.getIntExtra("uuidType", -1) == 1) {
                    syncLocalDataIfLogin();
                }
                break;
            case Activity.RESULT_CANCELED:
                LogUtils.debug(TAG, "onActivityResult: RESULT_CANCELED");
                break;
            case 100:
                setBatchMode(false);
                break;
            case 200:
                // Without data there is nothing to scroll to.
                if (data == null) {
                    pendingScrollToNote = false;
                    return;
                }
                pendingScrollToNote = true;
                scrollTargetId = data.getLongExtra("KEY_CATEGORY_ID", -1L);
                if (scrollTargetId != -1L) {
                    scrollTargetType = 2;
                } else {
                    scrollTargetId = data.getLongExtra("KEY_NOTE_ID", -1L);
                    scrollTargetType = 1;
                }
                if (filterStartTime != 0) {
                    applySort(0);
                }
                break;
            case 500:
                skipResumeReload = true;
                break;
            default:
                break;
        }
    }

    /**
     * Click handler for the title and batch-bar buttons; a fast repeat tap is ignored.
     */
    @Override
    public void onClick(View view) {
        if (FastClickUtils.isFastClick()) {
            LogUtils.error(TAG, "fast click");
            return;
        }
        if (view.getId() == R.id.create_page) {
            startActivity(new Intent(context, CategoryInfoActivity.class));
        } else if (view.getId() == R.id.tv_connect_btn) {
            // Logged in: connected and online sends a storage query at most every 10 seconds;
            // connected offline switches the device to file sync; a bound but unconnected device
            // is scanned for, with the button disabled until updateConnectIcon; no bound device
            // opens the connection screen. Logged out goes to login.
            if (LoginHelper.isLogin()) {
                if (bleManager.isConnected()) {
                    if (!bleManager.isOfflineMode()) {
                        if (System.currentTimeMillis() - lastConnectClickTime < 10000L) {
                            return;
                        }
                        lastConnectClickTime = System.currentTimeMillis();
                        requestStorageInfo();
                    } else {
                        bleManager.getDrawingManager().switchToFilesSyncMode();
                    }
                } else if (!TextUtils.isEmpty(bleManager.getBoundDeviceAddress())) {
                    startBleScan();
                    connectButton.setEnabled(false);
                } else {
                    startActivity(new Intent(context, ConnectionActivity.class));
                }
            } else {
                ARouter.getInstance().build("/login/login").withBoolean("keep_alive", true)
                        .withBoolean("is_from_user_info", false).navigation(context);
            }
        } else if (view.getId() == R.id.tv_sort_btn) {
            // The first tap records that the sort button has been used.
            if (sortButton.isSelected()) {
                PreferenceHelper.getDefault().putBoolean("note_sort_btn_clicked", true);
                sortButton.setSelected(false);
            }
            showSortMenu();
        } else if (view.getId() == R.id.tv_search_btn) {
            Analytics.getInstance().onSearchClicked();
            LogUtils.error(TAG, "click search");
            Intent intent = new Intent(context, SearchActivity.class);
            startActivity(intent);
        } else if (view.getId() == R.id.tv_batch_cancel_btn) {
            if (galleryAdapter.batchMode) {
                setBatchMode(false);
            }
        } else if (view.getId() == R.id.tv_batch_merge_btn) {
            // Merge needs exactly two selected notes; the button stays disabled until the preview
            // flow in startMerge ends.
            if (selectedItems.size() == 2) {
                MobclickAgent.onEvent(context, "tap_merge");
                if (!CloudSyncChecker.canEditItems(getHostActivity(), selectedItems)) {
                    return;
                }
                batchMergeText.setEnabled(false);
                startMerge();
            } else {
                MobclickAgent.onEvent(context, "tap_merge failed");
                ToastUtil.makeToastFromResource(getHostActivity(),
                        R.string.notelist_merge_two_pages_tips, Toast.LENGTH_SHORT).show();
            }
        } else if (view.getId() == R.id.iv_delete_btn) {
            MobclickAgent.onEvent(context, "tap_delete_notes");
            showBatchDeleteConfirm();
        } else if (view.getId() == R.id.tv_move_btn) {
            if (!CloudSyncChecker.canEditItems(getHostActivity(), selectedItems)) {
                return;
            }
            MobclickAgent.onEvent(context, "tap_move_to");
            // Selected notes are sorted with GalleryItem.SORT_DEFAULT before their ids are
            // collected, so the move screen gets them in that order rather than selection order.
            Collections.sort(selectedItems, GalleryItem.SORT_DEFAULT);
            long[] noteIds = new long[selectedItems.size()];
            for (int i = 0; i < selectedItems.size(); i++) {
                noteIds[i] = selectedItems.get(i).getNote().getId();
            }
            Intent intent = new Intent(context, MoveToActivity.class);
            intent.putExtra("KEY_MOVE_NOTE_IDS", noteIds);
            startActivityForResult(intent, 100);
        } else if (view.getId() == R.id.tv_share_btn) {
            if (!CloudSyncChecker.canEditItems(getHostActivity(), selectedItems)) {
                return;
            }
            MobclickAgent.onEvent(context, "tap_multi_export");
            if (selectedItems.size() > 0) {
                requestShareWithPermission();
            }
        }
    }

    /**
     * Connection state, only while visible; returns false while hidden and true otherwise. State 0
     * stops the timer, cancels sync, closes the confirmation and clears the request flag. State 2
     * stops the scan; a device with security connection has its state requested after 10 ms, and
     * the reply decides in handleTouchEvent; any other is connected now.
     */
    @Override
    public boolean handleKeyEvent(DeviceStateEvent event) {
        if (!isVisibleToUser()) {
            return false;
        }
        if (event.type == 0) {
            switch (event.state) {
                case 0:
                    LogUtils.info(TAG, "STATE_DISCONNECTED: Drawing service disconnected!");
                    stopSyncTimer();
                    bleManager.cancelSync();
                    dismissSyncDialog();
                    updateConnectIcon();
                    storageInfoRequested = false;
                    break;
                case 2:
                    bleManager.stopScan();
                    if (drawingManager.doesSupportSecurityConnection()) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                LogUtils.info(TAG, "doesSupportSecurityConnection: requestSecurityState");
                                drawingManager.requestSecurityState();
                            }
                        }, 10);
                    } else {
                        LogUtils.info(TAG, "STATE_CONNECTED: Drawing service connected!");
                        onBleConnected();
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Security-state and user-id replies with the same branches as the BleEvent subscription in
     * subscribeDeviceEvents; false while hidden.
     */
    @Override
    public boolean handleTouchEvent(BleEvent event) {
        if (!isVisibleToUser()) {
            return false;
        }
        switch (event.getType()) {
            case 0:
                LogUtils.info(TAG,
                        "EVENT_CALLBACK_SECURITY_STATE resultCode = " + event.priority
                                + ", arg1" + event.primaryValue);
                if (event.priority == RESULT_SUCCESS) {
                    if ((int) event.primaryValue == 0) {
                        drawingManager.requestVerifyUid(LoginHelper.getUid());
                    } else if ((int) event.primaryValue == 255) {
                        BleDevice bleDevice = bleManager.getConnectedBleDevice();
                        if (bleDevice != null) {
                            if (bleDevice.isNewDevice()) {
                                bleManager.clearBoundDevice();
                                if (bleManager.isConnected()) {
                                    bleManager.disconnectDevice(false);
                                }
                                firstPossibleSyncTurn = false;
                                storageInfoRequested = false;
                                updateConnectIcon();
                                showNotConnectedTip();
                            } else {
                                BleManager.showConnectedToast(getHostActivity());
                                onBleConnected();
                            }
                        }
                    }
                }
                break;
            case 4:
                LogUtils.info(TAG,
                        "EVENT_CALLBACK_VERIFY_UID resultCode = " + event.priority
                                + ", arg1" + event.primaryValue);
                if (event.priority == RESULT_SUCCESS) {
                    if ((int) event.primaryValue == 0) {
                        BleManager.showConnectedToast(getHostActivity());
                        onBleConnected();
                    } else if ((int) event.primaryValue == 1) {
                        bleManager.clearBoundDevice();
                        if (bleManager.isConnected()) {
                            bleManager.disconnectDevice(false);
                        }
                        firstPossibleSyncTurn = false;
                        storageInfoRequested = false;
                        updateConnectIcon();
                        showNotConnectedTip();
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Rebuilds the grid for a new configuration: decoration and layout manager with the new column
     * count, then the adapter is set again and cached views dropped so rows are recreated with the
     * new resources.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        View listView = recyclerView;
        listView.setLayoutParams(listView.getLayoutParams());
        recyclerView.removeItemDecoration(recyclerView.getItemDecorationAt(0));
        recyclerView.addItemDecoration(createItemDecoration(), 0);
        recyclerView.invalidateItemDecorations();

        int count = UiUtils.isLargeScreen(context.getResources()) ? 3 : 2;
        WrapContentGridLayoutManager layoutManager = new WrapContentGridLayoutManager(context, count);
        recyclerView.setLayoutManager(layoutManager);
        // Cache size 0 before setAdapter and the pool clear stop old-size views from being reused;
        // the cache goes back to 2 afterwards.
        recyclerView.setItemViewCacheSize(0);
        recyclerView.setAdapter(galleryAdapter);
        recyclerView.getRecycledViewPool().clear();
        recyclerView.setItemViewCacheSize(2);
        // Sizes of the title, batch bar, its buttons and the empty arrow are reapplied from
        // dimension resources through LayoutParamsUtils, keyed by the integers below.
        Map<Integer, Integer> sizeMap = new HashMap<>();
        TextView title = (TextView) rootView.findViewById(R.id.tv_gallery_title_rowrite);
        sizeMap.clear();
        sizeMap.put(1, R.dimen.gallery_fragment_top_align2);
        sizeMap.put(0, R.dimen.x60);
        LayoutParamsUtils.updateLayoutParams(getResources(), title, sizeMap);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.toolbar_title_text_size));

        sizeMap.clear();
        sizeMap.put(5, R.dimen.gallery_batch_title_height);
        sizeMap.put(1, R.dimen.gallery_fragment_batch_title_margin_top);
        LayoutParamsUtils.updateLayoutParams(getResources(), batchTitleLayout, sizeMap);

        sizeMap.clear();
        sizeMap.put(4, R.dimen.gallery_batch_title_item_edge);
        sizeMap.put(5, R.dimen.gallery_batch_title_item_edge);
        LayoutParamsUtils.updateLayoutParams(getResources(), batchCancelText, sizeMap);
        LayoutParamsUtils.updateLayoutParams(getResources(), shareText, sizeMap);
        LayoutParamsUtils.updateLayoutParams(getResources(), moveText, sizeMap);
        LayoutParamsUtils.updateLayoutParams(getResources(), batchMergeText, sizeMap);

        sizeMap.clear();
        sizeMap.put(4, R.dimen.note_empty_btn_arrow_width);
        sizeMap.put(5, R.dimen.note_empty_btn_arrow_height);
        LayoutParamsUtils.updateLayoutParams(getResources(), emptyArrow, sizeMap);

        batchTitleText.setHeight(getResources()
                .getDimensionPixelSize(R.dimen.gallery_batch_title_item_edge));
        batchTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                .getDimensionPixelSize(R.dimen.gallery_batch_title_text));
        // Open popups are closed rather than repositioned.
        dismissAllPopups();
        CloudManager.getInstance().onConfigurationChanged(newConfig);
        if (renamePopup != null) {
            renamePopup.onConfigurationChanged(newConfig);
        }
        AdManager.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Unhooks this fragment from the Bluetooth and ad singletons before it is destroyed.
     */
    @Override
    public void onDestroy() {
        BleManager.getInstance().clearSyncListener();
        BleManager.getInstance().setSyncStateListener(null);
        AdManager.getDefault(getHostActivity()).setOnLoadingListener(null);
        super.onDestroy();
    }

    /**
     * Showing restarts the periodic storage check immediately; hiding stops it.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        LogUtils.debug(TAG, "onHiddenChanged: ");
        checkBleConnection();
        maybeShowBatchGuide();
        if (hidden) {
            stopSyncTimer();
        } else {
            startSyncTimer(false);
        }
    }

    @Override
    public void onPause() {
        LogUtils.debug(TAG, "onPause: ");
        super.onPause();
    }

    /**
     * Stops any fling, refreshes icons and guides, then reloads the list unless a flag says not
     * to. skipResumeReload skips one reload and is cleared; skipNextResume is always reset here; a
     * pending scroll target reloads with position restore.
     */
    @Override
    public void onResume() {
        super.onResume();
        recyclerView.stopScroll();
        onResumeRefresh();
        if (skipResumeReload) {
            skipResumeReload = false;
        } else if (!skipNextResume) {
            if (pendingScrollToNote) {
                reloadGallery(true);
                pendingScrollToNote = false;
            } else {
                reloadGallery(false);
            }
        }
        skipNextResume = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtils.debug(TAG, "onStart: ");
    }

    @Override
    public void onStop() {
        LogUtils.debug(TAG, "onStop: ");
        super.onStop();
    }

    /**
     * Registers ad callbacks, shows a popup ad if needed and syncs cloud data when logged in.
     */
    @Override
    public void attachToActivity(Context context) {
        super.attachToActivity(context);
        LogUtils.debug(TAG, "onFragmentAttach: ");
        AdManager.getDefault(getHostActivity())
                .setOnLoadingListener(new AdManager.OnLoadingListener() {
                    @Override
                    public void onDismiss(int adType) {
                        LogUtils.error(TAG, "AdManager onDismiss");
                    }

                    @Override
                    public void onError() {
                    }

                    @Override
                    public void onShown(int adType) {
                        LogUtils.error(TAG, "AdManager onAutoShown");
                    }
                });
        AdManager.getDefault(getHostActivity()).showPopAdIfNeed();
        syncCloudDataIfLogin();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.note_fragment_gallery;
    }

    /**
     * Adapter over a list that setItems replaces and other methods change in place; none of them
     * notifies, so each caller follows a change with a notify or a diff. Row types: 0 header, 1
     * note, 2 category, 3 footer, 4 timeline label.
     */
    private class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements View.OnClickListener {

        /**
         * Shows each row's checkbox layout when set; the fragment reads it directly.
         */
        private boolean batchMode;
        private OnItemClickListener itemClickListener;
        private List<GalleryItem> items;

        public GalleryAdapter(List<GalleryItem> items) {
            this.items = items;
        }

        private void setBatchMode(boolean isBatchMode) {
            this.batchMode = isBatchMode;
        }

        public GalleryItem getItem(int position) {
            return items.get(position);
        }

        public List<GalleryItem> getItems() {
            return items;
        }

        /**
         * Matches by equals, so a freshly loaded copy of a row finds its position.
         */
        public int indexOf(GalleryItem galleryItem) {
            return items.indexOf(galleryItem);
        }

        public void insertItem(int index, GalleryItem galleryItem) {
            items.add(index, galleryItem);
        }

        public void removeItems(Collection<GalleryItem> toRemove) {
            items.removeAll(toRemove);
        }

        public void removeAt(int index) {
            items.remove(index);
        }

        public void removeItem(GalleryItem item) {
            items.remove(item);
        }

        public void setItem(int index, GalleryItem item) {
            items.set(index, item);
        }

        public void setItems(List<GalleryItem> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return ListUtils.sizeOf(items);
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).getType();
        }

        /**
         * Shared click handler: a label's show-all button clears the date filter; any other view
         * is a row menu button whose tag is the row's item.
         */
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.show_all) {
                applySort(0);
            } else {
                GalleryItem item = (GalleryItem) v.getTag();
                showItemMenu(item, v);
            }
        }

        /**
         * Header and label rows span the whole line; every other row takes one column.
         */
        @Override
        public void onAttachedToRecyclerView(RecyclerView view) {
            super.onAttachedToRecyclerView(view);
            RecyclerView.LayoutManager lm = view.getLayoutManager();
            if (lm instanceof GridLayoutManager) {
                final GridLayoutManager gridManager = (GridLayoutManager) lm;
                gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        return getItemViewType(position) != 0 && getItemViewType(position) != 4 ? 1 : gridManager.getSpanCount();
                    }
                });
            }
        }

        /**
         * Binds by the holder's layout position. Header and footer rows have nothing to bind and
         * return before any click listener is set.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final int adapterPosition = holder.getLayoutPosition();
            holder.itemView.setVisibility(View.VISIBLE);
            final GalleryItem item = items.get(adapterPosition);
            switch (holder.getItemViewType()) {
                case 0:
                    return;
                case 3:
                    return;
                case 4: {
                    TimelineViewHolder labelHolder = (TimelineViewHolder) holder;
                    labelHolder.getTimelineView().setText(item.getTimeLine().getName());
                    labelHolder.setShowAllVisibility(
                            item.isShowAll() ? View.VISIBLE : View.GONE);
                    break;
                }
                case 2: {
                    final CategoryItemViewHolder category = (CategoryItemViewHolder) holder;
                    Category cat = item.getCategory();
                    category.getNameView().setText(cat.getName());
                    category.getNameView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping a name highlights it and opens rename for the row's current
                            // index.
                            selectedNameView = category.getNameView();
                            selectedNameView.setBackgroundColor(getResources().getColor(
                                    R.color.text_selected));
                            showRenameDialog(indexOf(item));
                        }
                    });

                    category.getCountView().setText("" + cat.getCount());
                    loadCategoryImage(category, item);

                    if (batchMode) {
                        category.getBatchLayout().setVisibility(View.VISIBLE);
                    } else {
                        category.getBatchLayout().setVisibility(View.GONE);
                    }
                    category.getMenuButton().setOnClickListener(this);
                    category.getMenuButton().setTag(item);
                    break;
                }
                case 1: {
                    final GalleryItemViewHolder noteHolder = (GalleryItemViewHolder) holder;
                    Note note = item.getNote();
                    noteHolder.getNameView().setText(note.getNoteName());
                    noteHolder.getNameView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedNameView = noteHolder.getNameView();
                            selectedNameView.setBackgroundColor(getResources().getColor(
                                    R.color.text_selected));
                            showRenameDialog(indexOf(item));
                        }
                    });

                    noteHolder.getImageView().setBackground(null);
                    GlideApp.with(activity)
                            .load(MediaStoreUtils.getRoWritePath(note.getImageFileName()))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .dontAnimate()
                            .into(noteHolder.getImageView());

                    NoteUtils.setBackgroundImage(activity, noteHolder.getImageView(),
                            note.getBgImgType(), note.getBgFileName());
                    // The checkbox shows the row's check number; -1 means unchecked.
                    noteHolder.getCheckBox().setCheckedState(item.getCheckNo());

                    noteHolder.getCheckBox().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (batchMode) {
                                // The item is looked up again by the holder's current adapter
                                // position. Its check number decides whether this tap adds it to the
                                // selection or removes it.
                                int position = noteHolder.getAdapterPosition();
                                if (position == RecyclerView.NO_POSITION) {
                                    return;
                                }
                                GalleryItem clickedItem = items.get(position);
                                if (clickedItem.getCheckNo() > -1) {
                                    selectedItems.remove(clickedItem.getCheckNo());
                                    // Check numbers are indexes into selectedItems. Removing one
                                    // entry shifts every later entry down by one, so each later
                                    // entry is renumbered and rebound. Example: with A=0, B=1, C=2
                                    // selected, unchecking B leaves A=0 and C=1. The loop starts
                                    // from the clicked item's own number, so it must run before the
                                    // clicked item is reset to -1 below.
                                    for (int checkNo = clickedItem.getCheckNo();
                                         checkNo < selectedItems.size(); checkNo++) {
                                        selectedItems.get(checkNo).setCheckNo(checkNo);
                                        GalleryAdapter.this.notifyItemChanged(items.indexOf(selectedItems.get(checkNo)));
                                    }
                                    clickedItem.setCheckNo(-1);
                                    GalleryAdapter.this.notifyItemChanged(position);
                                } else {
                                    clickedItem.setCheckNo(selectedItems.size());
                                    selectedItems.add(clickedItem);
                                    GalleryAdapter.this.notifyItemChanged(position);
                                }
                                updateBatchTitle();
                            }
                        }
                    });
                    if (batchMode) {
                        noteHolder.getBatchLayout().setVisibility(View.VISIBLE);
                    } else {
                        noteHolder.getBatchLayout().setVisibility(View.GONE);
                    }
                    noteHolder.getPopupMenuButton().setOnClickListener(this);
                    noteHolder.getPopupMenuButton().setTag(item);

                    // Transition name is the note uuid, the same name the item click uses for the
                    // scene transition.
                    noteHolder.getImageView().setTransitionName(note.getUuid());
                    noteHolder.getPopupMenuButton().setOnClickListener(this);
                    noteHolder.getPopupMenuButton().setTag(item);
                    break;
                }
                default:
                    break;
            }
            // Click listeners look the item up with indexOf at click time, so a row that has moved
            // reports its current position.
            if (itemClickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClickListener.onItemClick(v, indexOf(item), item);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return itemClickListener.onItemLongClick(indexOf(item), item);
                    }
                });
            }
        }

        public void setOnItemClickListener(OnItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        /**
         * Types 0, 1, 2 and 4 get their own holders; every other type, which is the footers, gets
         * a footer holder. The label holder's show-all button is routed to this adapter's onClick.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                return new RecycleHeaderViewHolder(parent.getContext(), parent);
            }
            if (viewType == 1) {
                return new GalleryItemViewHolder(parent.getContext(), parent);
            }
            if (viewType == 2) {
                return new CategoryItemViewHolder(parent.getContext(), parent);
            }
            if (viewType == 4) {
                TimelineViewHolder labelHolder = new TimelineViewHolder(parent.getContext(), parent);
                labelHolder.setOnShowAllBtnClickListener(this);
                return labelHolder;
            }
            return new GalleryFooterViewHolder(parent.getContext(), parent);
        }

        /**
         * Only for staggered-grid layout params: the row at layout position 0 spans every column.
         */
        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            if (params != null && params instanceof StaggeredGridLayoutManager.LayoutParams) {
                ((StaggeredGridLayoutManager.LayoutParams) params).setFullSpan(holder.getLayoutPosition() == 0);
            }
        }

        /**
         * Clears Glide loads for the image views of recycled note and category rows, so a late
         * load does not land in a reused view.
         */
        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            if (holder != null) {
                switch (holder.getItemViewType()) {
                    case 1:
                        GalleryItemViewHolder noteHolder = (GalleryItemViewHolder) holder;
                        GlideApp.with(TouchInterceptFragment.this).clear(noteHolder.getImageView());
                        break;
                    case 2:
                        CategoryItemViewHolder categoryHolder = (CategoryItemViewHolder) holder;
                        GlideApp.with(TouchInterceptFragment.this).clear(categoryHolder.getCoverView());
                        break;
                    default:
                        break;
                }
            }
            super.onViewRecycled(holder);
        }
    }

    /**
     * Row callbacks; positions are looked up at click time by GalleryAdapter.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position, GalleryItem item);

        boolean onItemLongClick(int position, GalleryItem item);
    }
}
