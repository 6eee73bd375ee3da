/*
 * Shows the notes of one category as a grid: a header row, note cards, optional daily timeline
 * rows and one footer per column. reloadNotes queries the notes on an io thread, builds that list
 * and applies it on the main thread, either by a DiffUtil diff or by a full rebind. Batch mode
 * reuses the adapter's load-more flag. In batch mode selectedItems and each item's check number
 * stay in step, and they drive delete, move, merge and share. Bus subscriptions patch the list
 * when notes are saved, backgrounds change or a cloud sync ends. Flags set in onActivityResult and
 * onActivityReenter decide whether the next onResume reloads and where it scrolls.
 */
package com.calnefen.rydrawing.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.SharedElementCallback;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.account.GlideApp;
import com.calnefen.rydrawing.adapter.GalleryFooterViewHolder;
import com.calnefen.rydrawing.adapter.GalleryItemViewHolder;
import com.calnefen.rydrawing.adapter.RecycleHeaderViewHolder;
import com.calnefen.rydrawing.adapter.TimelineViewHolder;
import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.base.DrawingApplication;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.cloud.CloudManager;
import com.calnefen.rydrawing.cloud.CloudSyncStatus;
import com.calnefen.rydrawing.cloud.CosManager;
import com.calnefen.rydrawing.cloud.SyncSettings;
import com.calnefen.rydrawing.dao.DaoSession;
import com.calnefen.rydrawing.dao.NoteDao;
import com.calnefen.rydrawing.db.CategoryDBHelper;
import com.calnefen.rydrawing.db.NoteDbHelper;
import com.calnefen.rydrawing.fragment.DateFilterDialogFragment;
import com.calnefen.rydrawing.fragment.TouchInterceptFragment;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.TimeLine;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.ui.category.info.CategoryInfoActivity;
import com.calnefen.rydrawing.ui.drawing.DrawingMvpActivity;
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
import com.calnefen.rydrawing.utils.helpers.Analytics;
import com.calnefen.rydrawing.utils.helpers.MenuHelper;
import com.calnefen.rydrawing.widget.HeaderFooterAdapter;
import com.calnefen.rydrawing.widget.ShareFragment;
import com.calnefen.rydrawing.widget.ToastUtil;
import com.calnefen.rydrawing.widget.dialog.CommonDialog;
import com.calnefen.rydrawing.widget.dialog.MergePreviewDialog;
import com.calnefen.rydrawing.widget.dialog.TipDialog;
import com.calnefen.rydrawing.widget.gallery.GalleryDiffCallback;
import com.calnefen.rydrawing.widget.gallery.GalleryItemDecoration;
import com.calnefen.rydrawing.widget.gallery.LoadingLayout;
import com.calnefen.rydrawing.widget.gallery.WrapContentGridLayoutManager;
import com.calnefen.rydrawing.widget.guideview.GuideCallbacks;
import com.calnefen.rydrawing.widget.guideview.GuideView;
import com.calnefen.rydrawing.widget.pentab.AnimatorEndListener;
import com.calnefen.rydrawing.widget.popup.MoveToPopup;
import com.calnefen.rydrawing.widget.popup.RenamePopup;
import com.calnefen.rydrawing.widget.popup.SortPopup;
import com.calnefen.rydrawing.widget.seekbar.SeekBarToast;
import com.calnefen.rydrawing.widget.smoothlyprogressbar.SmoothProgressBar;
import com.trello.rxlifecycle2.android.ActivityEvent;
import com.umeng.analytics.MobclickAgent;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import app.db.DbHelper;

import com.calnefen.rydrawing.ble.event.DeviceSyncEvent;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import app.data.model.LegacyRxBus;
import app.data.model.NoteData;
import app.data.model.ResultBase;
import app.data.model.RxBus;
import app.data.model.BackgroundPathEvent;
import app.data.model.TextData;

import com.calnefen.rydrawing.cloud.CloudSyncEvent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 笔记列表界面
 */
public class NoteGalleryActivity extends BleBaseActivity implements View.OnClickListener {
    /**
     * Intent extra with the category id. onCreate reads it with a default of -1, onBackPressed
     * writes it back into the result, and it is passed on to SalonActivity when a note is opened.
     */
    public static final String KEY_CATEGORY_ID_EXTRA = "KEY_CATEGORY_ID";
    public static final String KEY_NOTE_ID_EXTRA = "KEY_NOTE_ID";
    /**
     * Result extra written by onBackPressed. It carries whether the category info screen reported
     * that this category was deleted.
     */
    public static final String KEY_CATEGORY_DELETED_EXTRA = "KEY_CATEGORY_DELETED";

    private static final String TAG = NoteGalleryActivity.class.getSimpleName();

    private static final String DATE_FILTER_TAG = "date_filter";
    private static final String NOTE_SHARE_TAG = "note_share";

    /**
     * Result code set when the screen finishes through onBackPressed. The category id and the
     * deleted flag go with it as extras.
     */
    public static final int RESULT_CATEGORY_CHANGED = 200;

    private static final int MODE_NORMAL = 1;
    private static final int MODE_BATCH = 2;

    /**
     * Mode value that makes showResultDialog pick the merge messages. Any other value, such as the
     * 6 used for bus results, picks the split messages.
     */
    private static final int MODE_SHARE = 1;
    /**
     * Request code used when a note is opened with a shared-element transition. onActivityReenter
     * compares the returned result code with this same value.
     */
    private static final int REQUEST_CODE_NOTE_EDIT = 300;

    /**
     * Milliseconds the pull-to-refresh spinner stays after a sync starts. After that,
     * refreshHandler receives MESSAGE_STOP_REFRESH and finishes the refresh.
     */
    private static final int REFRESH_DELAY_MS = 1500;
    private static final int MESSAGE_STOP_REFRESH = 1000;

    /**
     * Column count, computed once from the application resources when the class loads: 3 on large
     * screens, otherwise 2. onConfigurationChanged gives the layout manager its own freshly
     * computed span count. This constant, and the footer count built from it, keep their first
     * value.
     */
    private static final int GRID_SPAN_COUNT = UiUtils.isLargeScreen(AppGlobals.getAppContext().getResources()) ? 3 : 2;

    /**
     * Number of adapter items that are neither notes nor timelines: the single header plus one
     * footer per column. On a two-column grid that is 1 + 2 = 3, so a list of exactly three items
     * has no content.
     */
    private static final int HEADER_ITEM_COUNT = GRID_SPAN_COUNT + 1;

    private RelativeLayout titleLayout;
    private TextView titleText;
    private TextView cancelText;
    private ImageView sortButton;
    private SortPopup sortPopup;

    private View emptyLayout;
    private View emptyArrow;
    private TextView emptyMessageText;

    private Button createPageButton;

    private RecyclerView recyclerView;
    private GalleryAdapter adapter;

    private RelativeLayout batchTitleLayout;
    private TextView batchCancelText;
    private TextView batchTitleText;
    /**
     * Height of the batch title bar. It is measured when batch mode is left and used as the
     * off-screen start offset when the bar next slides in.
     */
    private int batchTitleHeight;
    private LinearLayout bottomLayout;
    private ImageView shareButton;
    private ImageView mergeButton;
    private ImageView moveToButton;
    private ImageView deleteButton;
    /**
     * Height of the batch action bar. It is re-measured on entering batch mode and reset from the
     * dimension resource on a configuration change, and it serves as the hidden offset for the
     * bar's slide animations.
     */
    private int bottomLayoutHeight;
    private View guideAnchor;

    /**
     * Notes picked in batch mode, in the order they were picked. Each item's check number equals
     * its index in this list, so removing one item means renumbering every item after it.
     */
    private ArrayList<GalleryItem> selectedItems;

    /**
     * The handler is created while the activity is constructed on the main thread and uses that
     * thread's looper. Besides stopping the refresh spinner, it runs the delayed menu, share,
     * guide and sync-toast tasks, and onDestroy removes all of them.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_STOP_REFRESH:
                    refreshLayout.finishRefreshing();
                    break;
            }
        }
    };

    private ShareFragment shareFragment;
    private RenamePopup renamePopup;
    private FragmentManager fragmentManager;
    /**
     * Uid of the account whose notes the adapter last showed. When LoginHelper.getUid() returns
     * something else, reloadNotes stores the new uid and rebinds every row instead of diffing.
     */
    private String currentUid = "";
    private MoveToPopup movePopup;
    private TwinklingRefreshLayout refreshLayout;
    /**
     * Set by a RESULT_OK or 400 result, or by a reenter. It makes the next reload in onResume
     * scroll to showPositionNoteId, and onResume clears it after that reload.
     */
    private boolean reloadOnResume;

    /**
     * Id of the note that reloadNotes scrolls to when asked. A value of -1 means scroll to the
     * top.
     */
    private long showPositionNoteId;
    private SmoothProgressBar syncProgressBar;
    private boolean categoryDeleted;

    private GuideView batchGuideView;

    private ImageView searchButton;
    private ImageView settingsButton;

    /**
     * Adapter position of the note last opened or scrolled to. The exit shared-element callback
     * uses it to find the matching thumbnail.
     */
    private int currentNotePosition;
    private ImageView menuButton;
    private View menuContainer;

    private TipDialog successDialog;
    private TipDialog failureDialog;

    /**
     * Time at which the merge progress dialog appeared. mergeAndSave uses it to keep that dialog
     * visible for at least 500 ms.
     */
    private long processStartTime;
    /**
     * Per-note menu that is currently open. While it is non-null, item taps and a second menu are
     * blocked, back closes it, and the overlay container consumes touches.
     */
    private FloatingActionMenu floatingMenu;

    private Category category;
    private long categoryId;
    /**
     * Start of the date filter range; 0 means no filter. With 0, queryNotes reads the whole
     * category and the sort type reported elsewhere is the category's own; otherwise it is 3.
     */
    private long filterStartTime;
    private long filterEndTime;

    private MenuHelper menuHelper;
    private CommonDialog.CustomProgressDialog progressDialog;

    private GuideView mergeGuideView;

    private SimpleDateFormat dateFormat = DateUtils.getFormat("yyyy-MM-dd");

    /**
     * Set by onActivityReenter, which has already started its own reload. The following onResume
     * then skips its reload, and it always clears this flag.
     */
    private boolean resumeFromReenter;

    /**
     * Set when a launched screen returns RESULT_CANCELED, so the next onResume keeps the list as
     * it is. The flag is consumed by that one resume.
     */
    private boolean skipReload;

    private Observable<TextData> syncSubscription;
    private Observable<BackgroundPathEvent> noteChangeSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_activity_gallery_note);
        categoryId = getIntent().getLongExtra(KEY_CATEGORY_ID_EXTRA, -1);
        // When no category matches the id, setup stops here. No views are looked up and no bus
        // subscriptions are made.
        category = CategoryDBHelper.getCategoryById(categoryId);
        if (category == null) {
            return;
        }
        initViews();
        subscribeToEvents();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both bus observables are unregistered here. The other subscriptions either are bound to
        // DESTROY or were handed to addDisposable.
        LegacyRxBus.getInstance().unregister(TextData.class, syncSubscription);
        LegacyRxBus.getInstance().unregister(BackgroundPathEvent.class, noteChangeSubscription);
        if (movePopup != null) {
            movePopup.dismiss();
        }
        // Removes the pending stop-refresh message and every delayed runnable posted on
        // refreshHandler, so none of them runs against views after destruction.
        refreshHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        LogUtils.error(TAG, "onResume");
        super.onResume();
        // There are three cases. A cancelled child screen consumes skipReload and keeps the list;
        // a reenter has already reloaded; otherwise the list reloads, scrolling to
        // showPositionNoteId only when a result asked for it.
        if (skipReload) {
            skipReload = false;
        } else if (!resumeFromReenter) {
            if (reloadOnResume) {
                reloadNotes(true);
                reloadOnResume = false;
            } else {
                reloadNotes(false);
            }
        }
        resumeFromReenter = false;
        updateSortButton();
        // Pull-to-refresh is enabled only while the per-user auto sync preference is on. It is
        // re-read on every resume, so a change made on another screen applies on return.
        boolean isAutoSync = PreferenceHelper.getDefault().getBoolean(SyncSettings.userKey("cloud_auto_sync"));
        if (refreshLayout != null) {
            refreshLayout.setEnableRefresh(isAutoSync);
        }
        // The batch guide is tried on every resume. showBatchGuide itself checks the preference,
        // the item count and whether the screen is in the foreground.
        showBatchGuide();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Branches on the result code, not the request code. Only the RESULT_OK branch also looks
        // at the request code.
        switch (resultCode) {
            case RESULT_CANCELED:
                skipReload = true;
                break;
            case RESULT_OK:
                reloadOnResume = true;
                // -1 makes the coming reload scroll back to the top.
                showPositionNoteId = -1;
                // 121 is the request code used by openCategoryInfo. When that screen reports the
                // category deleted, the flag is stored and onBackPressed runs, which puts the flag
                // into the result.
                if (requestCode == 121) {
                    categoryDeleted = data.getBooleanExtra("key_cate_deleted", false);
                    if (categoryDeleted) {
                        onBackPressed();
                    }
                }
                break;
            // Result code 100 refreshes the category's create date and leaves batch mode.
            case 100:
                CategoryDBHelper.updateCategoryCreateDate(category.getUuid());
                setBatchMode(false);
                break;
            // Result code 400 requests a scrolling reload on resume. The target is the note id
            // returned under KEY_NOTE_ID, or the top when that extra is missing.
            case 400:
                reloadOnResume = true;
                showPositionNoteId = data.getLongExtra("KEY_NOTE_ID", -1);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order. A share in progress is cancelled first, then an open
        // item menu is closed, then batch mode is left, then an active date filter is cleared.
        // Only when none of these apply does the screen finish.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            // Marks the running share work as cancelled through ShareHelper; the screen stays
            // open.
            ShareHelper.setCancelled(true);
            return;
        }
        if (floatingMenu != null) {
            dismissFloatingMenu(false);
            return;
        }
        if (mergeGuideView != null) {
            mergeGuideView.dismiss();
        }
        // The adapter's load-more flag doubles as the batch-mode flag, and setBatchMode turns it
        // on and off.
        if (adapter.isLoadMoreEnabled()) {
            setBatchMode(false);
        } else {
            // Re-applying the current sort type clears the filter. Example: with sort type 2 and a
            // filter, applySortType sees 3 as the old type, zeroes the range and, because 3
            // differs from 2, reloads.
            if (filterStartTime != 0) {
                LogUtils.debug(TAG, "mCategory.getSortType() 0: " + category.getSortType());
                applySortType(category.getSortType());
            } else {
                Intent intent = new Intent();
                intent.putExtra(KEY_CATEGORY_ID_EXTRA, categoryId);
                intent.putExtra(KEY_CATEGORY_DELETED_EXTRA, categoryDeleted);
                // The result carries the category id and the deleted flag back to the caller.
                setResult(RESULT_CATEGORY_CHANGED, intent);
                super.onBackPressed();
                LogUtils.error(TAG, "on finish");
                // Replaces the default exit animation with a fade-out of this screen and no enter
                // animation for the screen underneath.
                overridePendingTransition(0, R.anim.note_alpha_out);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A click that comes too soon after the previous one is ignored, for every button routed
        // here.
        if (FastClickUtils.isFastClickDefault()) {
            return;
        }
        if (v.getId() == R.id.tv_cancel) {
            onBackPressed();
        } else if (v.getId() == R.id.create_page) {
            // Opens the drawing screen for a new page in this category. The uuid is null for the
            // default category (see getCategoryUuid), and request code 300 has the same value as
            // REQUEST_CODE_NOTE_EDIT.
            Intent intent = new Intent(this, DrawingMvpActivity.class);
            intent.putExtra("uuidType", 1);
            intent.putExtra("uuid", getCategoryUuid());
            startActivityForResult(intent, 300);
            Analytics.getInstance().trackCreatePage();
        } else if (v.getId() == R.id.tv_batch_cancel_btn) {
            //取消批量
            if (adapter.isLoadMoreEnabled()) {
                Analytics.getInstance().logEvent("list_cancel_choose");
                setBatchMode(false);
            }
        } else if (v.getId() == R.id.iv_merge_btn) {
            // Merging needs 2 to 10 selected notes inclusive. Outside that range the tap does
            // nothing, which matches the disabled look that updateBatchButtons sets.
            if (selectedItems.size() >= 2 && selectedItems.size() <= 10) {
                if (!CloudSyncChecker.canEditItems(this, selectedItems))
                    return;
                Analytics.getInstance().logEvent("tap_merge_succeed");
                // The button stays disabled until the merge preview is answered or rendering ends
                // without a preview, so a second tap cannot start a parallel merge.
                mergeButton.setEnabled(false);
                mergeNotes();
            }
        } else if (v.getId() == R.id.iv_delete_btn) {
            //删除
            if (!CloudSyncChecker.canEditItems(this, selectedItems))
                return;
            // The analytics event depends on how many notes are selected. The deletion itself
            // waits for the confirm dialog.
            if (selectedItems.size() == 1) {
                Analytics.getInstance().trackDeleteSingle();
            } else {
                Analytics.getInstance().trackDeleteMulti();
            }
            showDeleteConfirm();
        } else if (v.getId() == R.id.iv_move_to) {
            if (!CloudSyncChecker.canEditItems(this, selectedItems))
                return;
            Analytics.getInstance().logEvent("tap_move_to");
            LogUtils.error(TAG, "show popup");
            // The selection is sorted with GalleryItem.SORT_DEFAULT before its notes are handed to
            // the popup.
            Collections.sort(selectedItems, GalleryItem.SORT_DEFAULT);
            long[] positionLong = new long[selectedItems.size()];
            for (int i = 0; i < selectedItems.size(); i++) {
                positionLong[i] = selectedItems.get(i).getNote().getId();
            }
            movePopup = new MoveToPopup(this, NoteUtils.toNoteList(selectedItems));
            movePopup.setListener(new MoveToPopup.MoveToListener() {
                @Override
                public void onMoved() {
                    Analytics.getInstance().logEvent("tap_move_save");//保存事件
                    // The moved notes are removed from the adapter list before setBatchMode(false)
                    // clears selectedItems; in the other order nothing would be removed.
                    // setBatchMode then rebinds the whole list.
                    CategoryDBHelper.updateCategoryCreateDate(category.getUuid());
                    adapter.getItems().removeAll(selectedItems);
                    setBatchMode(false);
                }
            });
            movePopup.showAtBottom(getWindow().getDecorView());
        } else if (v.getId() == R.id.tv_share_btn) {
            if (!CloudSyncChecker.canEditItems(this, selectedItems))
                return;
            if (selectedItems.size() > 0) {
                int noteTotal = ListUtils.sizeOf(selectedItems);
                Analytics.getInstance().logEvent(noteTotal == 1 ? "tap_export" : "tap_multi_export");
                // The share dialog opens directly on Android 13 or later, or when storage
                // permissions are already held. Otherwise the permissions are requested, and the
                // dialog opens only if they are granted.
                if (CommonUtils.isAndroid13OrLater() | AndPermission.hasPermissions(this, CommonUtils.getStoragePermissions())) {
                    openShareDialog();
                } else {
                    // 申请SD卡读写权限
                    AndPermission.with(this).runtime().permission(CommonUtils.getStoragePermissions()).onGranted(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> permissions) {
                            Analytics.getInstance().trackExportGranted();
                            openShareDialog();
                        }
                    }).onDenied(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> permissions) {
                            Analytics.getInstance().trackExportDenied();
                        }
                    }).start();
                }
            }
        } else if (v.getId() == R.id.tv_sort_btn) {
            // The sort button shows a selected state until it has been clicked once. That first
            // click is recorded in preferences, so updateSortButton will show it unselected from
            // then on.
            if (sortButton.isSelected()) {
                PreferenceHelper.getDefault().putBoolean("note_sort_btn_clicked", true);
                sortButton.setSelected(false);
            }
            showSortMenu();
        } else if (v.getId() == R.id.iv_search_btn) {
            openSearch();
        } else if (v.getId() == R.id.iv_category_settings) {
            openCategoryInfo();
        }
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        // The returned result code is compared with the request code constant that was used to
        // open the note.
        if (resultCode == REQUEST_CODE_NOTE_EDIT) {
            reloadOnResume = true;
            resumeFromReenter = true;
            showPositionNoteId = data.getLongExtra("KEY_CURRENT_NOTE_ID", -1);
            postponeEnterTransition();
            reloadNotes(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the grid for the new resources. The decoration at index 0, added in initViews,
        // is swapped for a fresh one, and a new layout manager takes the span count for the
        // current screen size.
        super.onConfigurationChanged(newConfig);
        View view = recyclerView;
        // Setting the same layout params again requests a new layout of the list.
        view.setLayoutParams(view.getLayoutParams());
        recyclerView.removeItemDecoration(recyclerView.getItemDecorationAt(0));
        recyclerView.addItemDecoration(createItemDecoration(), 0);
        recyclerView.invalidateItemDecorations();

        int spanCount = UiUtils.isLargeScreen(getResources()) ? 3 : 2;
        WrapContentGridLayoutManager layoutManager = new WrapContentGridLayoutManager(this, spanCount);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is set again with no view cache and an emptied recycled pool, so every
        // holder is inflated again with the new dimensions. The cache size of 2 is restored
        // afterwards.
        recyclerView.setItemViewCacheSize(0);
        recyclerView.setAdapter(adapter);
        recyclerView.getRecycledViewPool().clear();
        recyclerView.setItemViewCacheSize(2);

        // Each map key tells LayoutParamsUtils which layout parameter the paired dimension
        // resource goes to. The map is cleared and reused for each group of views.
        Map<Integer, Integer> lps = new HashMap<>();
        batchTitleText.setHeight(getResources().getDimensionPixelSize(R.dimen.gallery_batch_title_item_edge));
        batchTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.gallery_batch_title_text));
        lps.put(5, R.dimen.gallery_batch_title_height);
        lps.put(1, R.dimen.gallery_fragment_batch_title_margin_top);
        LayoutParamsUtils.updateLayoutParams(getResources(), batchTitleLayout, lps);
        lps.clear();
        lps.put(4, R.dimen.gallery_batch_title_item_edge);
        lps.put(5, R.dimen.gallery_batch_title_item_edge);
        LayoutParamsUtils.updateLayoutParams(getResources(), batchCancelText, lps);
        LayoutParamsUtils.updateLayoutParams(getResources(), shareButton, lps);
        LayoutParamsUtils.updateLayoutParams(getResources(), moveToButton, lps);
        LayoutParamsUtils.updateLayoutParams(getResources(), mergeButton, lps);
        lps.clear();
        lps.put(5, R.dimen.note_gallery_bottom_height);
        LayoutParamsUtils.updateLayoutParams(getResources(), bottomLayout, lps);
        // Stored so the next slide-out of the action bar uses the height from the new resources.
        bottomLayoutHeight = getResources().getDimensionPixelSize(R.dimen.note_gallery_bottom_height);

        // Popups, the share and date filter dialogs, and the guides are anchored to old positions,
        // so they are closed rather than moved. The rename popup is told about the change and
        // handles it itself.
        dismissPopups();
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.note_gallery_title_text_size));
        if (batchGuideView != null) {
            batchGuideView.dismiss();
        }
        if (mergeGuideView != null) {
            mergeGuideView.dismiss();
        }
        if (renamePopup != null) {
            renamePopup.onConfigurationChanged(newConfig);
        }
    }

    private void prepareViews() {
    }

    /**
     * Builds the grid decoration. Its callbacks read the adapter's current list each time they
     * run, so one decoration stays valid as items change.
     */
    private GalleryItemDecoration createItemDecoration() {
        return new GalleryItemDecoration(NoteGalleryActivity.this, new GalleryItemDecoration.SpanSizeProvider() {
            @Override
            public int getItemType(int position) {
                return adapter.getItem(position).getType();
            }

            @Override
            public boolean isFirstInRow(int position) {
                ArrayList<GalleryItem> list = (ArrayList<GalleryItem>) adapter.getItems();
                if (position < 0)
                    return true;
                boolean isFisrtInRow = true;
                if (list != null) {
                    // A timeline row fills a whole row, so it always counts as first.
                    if (list.get(position).getType() == 4) {
                        // 是标题就默认占一行
                        return true;
                    } else {
                        int count = 0;
                        // 统计笔记前面有多少个item不是标题，直到头
                        for (int i = position; i > 0; i--) {
                            if (list.get(i).getType() != 4) {
                                count++;
                            } else {
                                break;
                            }
                        }
                        // 是不是刚好占满整行
                        isFisrtInRow = (count % (UiUtils.isLargeScreen(getResources()) ? 3 : 2) == 1);
                    }
                }
                return isFisrtInRow;
            }
        });
    }

    private List<Note> queryNotes() {
        // With no filter it returns all notes of the category. Otherwise it returns those that
        // NoteDbHelper selects between filterStartTime and filterEndTime.
        return filterStartTime == 0 ?
                NoteDbHelper.getNotesInCategory(category) :
                NoteDbHelper.getNotesInCategoryByTime(category, filterStartTime, filterEndTime);
    }

    /**
     * 刷新列表
     */
    private void reloadNotes(final boolean scrollToShowPosition) {
        LogUtils.error(TAG, "updateNotes");
        // The list is built on an io thread and applied on the main thread. The chain ends at
        // DESTROY, so a late result never touches destroyed views.
        Observable.create(new ObservableOnSubscribe<List<GalleryItem>>() {
                @Override
                public void subscribe(@NonNull ObservableEmitter<List<GalleryItem>> emitter) throws Exception {
                    // 获取笔记列表
                    List<Note> notes = queryNotes();
                    // 创建列表数据源
                    List<GalleryItem> items = new ArrayList<>();
                    // Holds the yyyy-MM-dd day strings that already have a timeline, so each
                    // calendar day gets one timeline row however many notes it has. Example: five
                    // notes over two days give two timelines.
                    List<String> titList = new ArrayList<>();

                    for (Note note : notes) {
                        GalleryItem item = new GalleryItem();
                        item.setNote(note);
                        items.add(item);
                        // 按时间排序时候，要显示时间标题
                        if (category.getSortType() == 1) {
                            Date date = new Date();
                            date.setTime(item.getCreateDate());
                            String createDate = DateUtils.getFormat("yyyy-MM-dd").format(date);
                            if (titList.contains(createDate) == false) {
                                titList.add(createDate);
                                GalleryItem timeItem = new GalleryItem();
                                timeItem.setTimeLine(new TimeLine(TimeLineUtils.getTimelineLabel(NoteGalleryActivity.this, item.getCreateDate()), TimeLineUtils.getEndOfDay(item.getCreateDate()), 1));
                                items.add(timeItem);
                            }
                        } else if (category.getSortType() == 2) {
                            Date date = new Date();
                            date.setTime(item.getCreateDate());
                            String createDate = DateUtils.getFormat("yyyy-MM-dd").format(date);
                            if (titList.contains(createDate) == false) {
                                titList.add(createDate);
                                GalleryItem timeItem = new GalleryItem();
                                timeItem.setTimeLine(new TimeLine(TimeLineUtils.getTimelineLabel(NoteGalleryActivity.this, item.getCreateDate()), TimeLineUtils.getEndOfDay(item.getCreateDate()), 2));
                                items.add(timeItem);
                            }
                        }
                    }

                    // Notes and timelines were appended in query order; NoteUtils.sortGalleryItems
                    // orders the whole list for the category's sort type.
                    NoteUtils.sortGalleryItems(items, category.getSortType());

                    // With a date filter active, a leading timeline shows the show-all button.
                    // Tapping it clears the filter through applySortType.
                    if (filterStartTime != 0) {
                        if (!items.isEmpty() && items.get(0).getType() == 4) {
                            items.get(0).setShowAll(true);
                        }
                    }

                    emitter.onNext(items);
                    emitter.onComplete();
                }
            })
            .compose(bindUntilEvent(ActivityEvent.DESTROY))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<List<GalleryItem>>() {
                @Override
                public void accept(@NonNull List<GalleryItem> items) throws Exception {
                    for (GalleryItem item : items) {
                        // Keeps the batch selection across a reload. A new note item equal to a
                        // selected one replaces it in selectedItems and gets the same check
                        // number. Only type 1 items are matched.
                        int ix = item.getType() == 1 ? selectedItems.indexOf(item) : -1;
                        if (ix > -1) {
                            selectedItems.set(ix, item);
                            item.setCheckNo(ix);
                        }
                    }
                    // Counted before the header and footers are added, so it is 0 exactly when the
                    // query returned nothing. Timeline rows are included in the count.
                    int notesSize = items.size();
                    LogUtils.debug(TAG, "note size: " + notesSize);
                    // 加一条header，以及每列一条footer
                    GalleryItem headerItem = new GalleryItem();
                    headerItem.setType(0);
                    items.add(0, headerItem);
                    for (int i = 0; i < GRID_SPAN_COUNT; i++) {
                        GalleryItem footerItem = new GalleryItem();
                        footerItem.setType(3);
                        items.add(footerItem);
                    }
                    // 更新数据源
                    List<GalleryItem> oldItems = adapter.getItems();
                    adapter.setItems(items);
                    // For the same account the list is diffed, unless SalonActivity or
                    // TouchInterceptFragment raised their static refresh flags; those force a full
                    // rebind and are reset here. For a different account the new uid is stored and
                    // every row is rebound.
                    if (TextUtils.equals(currentUid, LoginHelper.getUid())) {
                        if (SalonActivity.sNeedRefresh || TouchInterceptFragment.sNeedRefresh) {
                            SalonActivity.sNeedRefresh = false;
                            TouchInterceptFragment.sNeedRefresh = false;
                            adapter.notifyDataSetChanged();
                        } else {
                            DiffUtil.calculateDiff(new GalleryDiffCallback(oldItems, items), true).dispatchUpdatesTo(adapter);
                        }
                    } else {
                        currentUid = LoginHelper.getUid();
                        adapter.notifyDataSetChanged();
                    }
                    // Scrolling, the empty view and the guide all work on the list just set.
                    scrollToShowPosition(scrollToShowPosition, items);
                    updateEmptyView(notesSize);
                    showBatchGuide();
                }
            });
    }

    /**
     * Does nothing unless asked. With -1 it scrolls to the top. Otherwise it looks for the note
     * row with that id, records its position for the exit transition, and posts the scroll. A
     * one-shot pre-draw listener then requests a layout and starts the enter transition that
     * onActivityReenter postponed.
     */
    private void scrollToShowPosition(boolean scrollToShowPosition, List<GalleryItem> items) {
        if (scrollToShowPosition) {
            LogUtils.debug(TAG, " showPositionId: " + showPositionNoteId);
            if (showPositionNoteId == -1){
                recyclerView.scrollToPosition(0);
            } else {
                for (int i = 0; i < items.size(); i++) {
                    GalleryItem item = items.get(i);
                    LogUtils.debug(TAG, "GalleryItem.type :" + item.getType());
                    if (item.getType() == 1) {
                        if (item.getNote().getId() == showPositionNoteId) {
                            LogUtils.debug(TAG, "GalleryItem.TYPE_NOTE :" + item.getNote().getId() + ", showPositionId = " + showPositionNoteId);
                            final int position = i;
                            currentNotePosition = position;
                            DrawingApplication.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    recyclerView.scrollToPosition(position);
                                    recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                        @Override
                                        public boolean onPreDraw() {
                                            recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                                            recyclerView.requestLayout();
                                            startPostponedEnterTransition();
                                            return true;
                                        }
                                    });
                                }
                            });
                            // Stops at the first note row with the wanted id; rows of any other
                            // type are skipped.
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks before deleting every selected note. The message shows the count followed by the
     * singular or plural unit string, for example 3 with the plural unit.
     */
    private void showDeleteConfirm() {
        if (!CloudSyncChecker.canEditItems(this, selectedItems)) {
            return;
        }
        // The dialog is not cancelable, so only its two buttons close it.
        Dialog dialog = new CommonDialog.Builder(this)
            .setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                .setMessage(String.format(getString(R.string.notelist_alert_delete_multi_mesg_android), selectedItems.size() + getString(selectedItems.size() > 1 ? R.string.notelist_batch_notes_android : R.string.notelist_batch_note_android)))
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Analytics.getInstance().trackDeleteConfirm();
                        // Deletion runs through NoteDbHelper. The list changes only in the
                        // callback, and it is built from copies so the diff has both versions.
                        NoteDbHelper.deleteNotesAsync(selectedItems, new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean ret) throws Exception {
                                List<GalleryItem> oldItems = new ArrayList(adapter.getItems());
                                List<GalleryItem> newItems = new ArrayList(adapter.getItems());
                                newItems.removeAll(selectedItems);

                                if (category.getSortType() == 1
                                        || category.getSortType() == 2) {
                                    // Removes timelines that are left with no note after them.
                                    // Example: header, T1, n1, T2, n2, footer, footer with n2
                                    // deleted leaves T2 before a footer, so T2 goes, while T1
                                    // still precedes n1 and stays.
                                    ArrayList<GalleryItem> invalidateList = new ArrayList<GalleryItem>();
                                    // 时间轴后面紧跟的不是笔记时移除该时间轴
                                    for (int k = 0; k < newItems.size(); k++) {
                                        if (newItems.get(k).getType() == 4) {
                                            if (k + 1 < newItems.size() && newItems.get(k + 1).getType() != 1) {
                                                invalidateList.add(newItems.get(k));
                                            }
                                        }
                                    }
                                    newItems.removeAll(invalidateList);
                                }

                                adapter.setItems(newItems);
                                DiffUtil.calculateDiff(new GalleryDiffCallback(oldItems, newItems), true).dispatchUpdatesTo(adapter);
                                // setBatchMode clears selectedItems, so it has to run after the
                                // removeAll above that used them.
                                setBatchMode(false);
                                // When only the header and footers remain, the category is now
                                // empty and the empty view shows. Otherwise the category's create
                                // date is updated.
                                if (ListUtils.sizeOf(adapter.getItems()) == HEADER_ITEM_COUNT) {
                                    updateEmptyView(0);
                                } else {
                                    CategoryDBHelper.updateCategoryCreateDate(category.getUuid());
                                }
                            }
                        });
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Confirms and deletes a single note without batch mode. Unlike the batch path, rows are
     * removed one at a time through adapter.removeItemAt, and each index is looked up at removal
     * time.
     */
    final void showDeleteItemConfirm(final GalleryItem item) {
        Dialog dialog = new CommonDialog.Builder(this)
                .setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                .setMessage(R.string.notelist_alert_delete_mesg)
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog closes before deletion starts; the list changes in the
                        // callback.
                        dialog.dismiss();
                        NoteDbHelper.removeNoteWithCallback(item.getNote(), new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean ret) throws Exception {
                                // The position is looked up when the callback runs, since the list
                                // may have changed while the note was being deleted.
                                int ix = adapter.indexOfItem(item);
                                adapter.removeItemAt(ix);

                                if (category.getSortType() == 1
                                    || category.getSortType() == 2) {
                                    List<GalleryItem> newItems = new ArrayList(adapter.getItems());
                                    ArrayList<GalleryItem> invalidateList = new ArrayList<GalleryItem>();
                                    // 时间轴后面紧跟的不是笔记时移除该时间轴
                                    for (int k = 0; k < newItems.size(); k++) {
                                        if (newItems.get(k).getType() == 4) {
                                            if (k + 1 < newItems.size() && newItems.get(k + 1).getType() != 1) {
                                                invalidateList.add(newItems.get(k));
                                            }
                                        }
                                    }
                                    // Orphaned timelines are found on a copy of the list. Each one
                                    // is then removed by a fresh index lookup, because every
                                    // removal shifts later positions.
                                    for (GalleryItem removeItem : invalidateList) {
                                        int index = adapter.indexOfItem(removeItem);
                                        if (index >= 0) {
                                            adapter.removeItemAt(index);
                                        }
                                    }
                                }

                                // More items than header plus footers means notes remain, so the
                                // category's create date is updated.
                                if (ListUtils.sizeOf(adapter.getItems()) > HEADER_ITEM_COUNT) {
                                    CategoryDBHelper.updateCategoryCreateDate(category.getUuid());
                                }
                            }
                        });
                    }
                })
                .create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * With no content, the empty layout shows the no-notes text and arrow, or, while a date filter
     * is active, the no-result text without the arrow. Over-scroll is allowed only when there is
     * content.
     */
    private void updateEmptyView(int notesSize) {
        if (notesSize == 0) {
            if (filterStartTime == 0) {
                emptyLayout.setVisibility(View.VISIBLE);
                emptyMessageText.setText(R.string.notelist_bg_empty_text);
                emptyArrow.setVisibility(View.VISIBLE);
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
                emptyMessageText.setText(R.string.notelist_search_bar_no_result);
                emptyArrow.setVisibility(View.GONE);
            }
        } else {
            if (emptyLayout.getVisibility() == View.VISIBLE) {
                emptyLayout.setVisibility(View.GONE);
                emptyArrow.setVisibility(View.GONE);
            }
        }
        refreshLayout.setEnableOverScroll(notesSize != 0);
    }

    /**
     * Opens the floating per-note menu at the tapped button. Only one menu exists at a time, and a
     * note that CloudSyncChecker does not allow editing gets no menu.
     */
    private void showItemMenu(final GalleryItem item, View anchor) {
        if (menuHelper == null) {
            menuHelper = new MenuHelper();
        }
        if (floatingMenu != null) {
            return;
        }
        if (!CloudSyncChecker.canEditItem(getApplicationContext(), item))
            return;
        floatingMenu = menuHelper.createMenu(this, anchor, new ItemActionListener(this, item));
        // The menu is created at once but opened 300 ms later on refreshHandler. The runnable
        // checks that the menu still exists, because it may have been dismissed in between.
        refreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (floatingMenu != null) {
                    floatingMenu.open(true);
                }
            }
        }, 300);

        setBackgroundDimmed(true);
    }

    /**
     * Closes the menu without animation and forgets it, so taps and back work normally again.
     * Passing true leaves the dimmed background in place.
     */
    void dismissFloatingMenu(boolean keepBackgroundDimmed) {
        if (floatingMenu == null) {
            return;
        }

        floatingMenu.close(false);
        floatingMenu = null;
        menuButton = null;

        if (!keepBackgroundDimmed) {
            int color = getResources().getColor(R.color.transparent);
            menuContainer.setBackgroundColor(color);
            setBackgroundDimmed(false);
        }
    }

    /**
     * Applies a choice from the sort popup, the show-all button or back. While a filter is active,
     * the current type counts as 3.
     */
    private void applySortType(int sortType) {
        int originalSortType = filterStartTime == 0 ? category.getSortType() : 3;
        // Any choice other than 3 clears the filter range, so picking a sort order also drops the
        // filter.
        if (sortType != 3) {
            filterStartTime = 0;
            filterEndTime = 0;
        }
        // Types 0 to 2 set the in-memory sort type and reload only when it differs from the
        // current one. Example: with type 1 active, choosing 1 again does nothing, while choosing
        // 2 reloads with type 2 timelines.
        switch (sortType) {
            case 0:
                if (originalSortType != 0) {
                    category.setSortType(0);
                    reloadNotes(false);
                }
                break;
            case 1:
                if (originalSortType != 1) {
                    category.setSortType(1);
                    reloadNotes(false);
                }
                break;
            case 2:
                if (originalSortType != 2) {
                    category.setSortType(2);
                    reloadNotes(false);
                }
                break;
            // Type 3 opens the date picker. The filter range is set only when a search is
            // confirmed there.
            case 3:
                MobclickAgent.onEvent(this, "tap_time_filter");
                showDateFilter();
                break;
        }
    }

    /**
     * Shares one note after a 300 ms delay on refreshHandler. The background is undimmed in the
     * same main-thread task that opens the share dialog.
     */
    final void shareSingleNote(final GalleryItem item) {
        refreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setBackgroundDimmed(false);
                ArrayList<GalleryItem> singleItems = new ArrayList<>();
                singleItems.add(item);
                if (singleItems.size() > 0) {
                    fragmentManager = getSupportFragmentManager();
                    shareFragment = new ShareFragment();
                    shareFragment.show(singleItems, NoteGalleryActivity.this, fragmentManager, NOTE_SHARE_TAG, shareCallback);
                }
            }
        }, 300);
    }

    private void openShareDialog() {
        fragmentManager = getSupportFragmentManager();
        shareFragment = new ShareFragment();
        shareFragment.show(selectedItems, this, fragmentManager, NOTE_SHARE_TAG, shareCallback);
    }

    /**
     * Listener shared by the batch and single-note share dialogs. It shows and closes the progress
     * dialog and reports the outcome.
     */
    ShareFragment.ShareListener shareCallback = new ShareFragment.ShareListener() {

        @Override
        public void onCopyLine(final boolean setCloudLink, final String copyLine, final String completeTips) {
            // Posted to the main thread before the toast and the clipboard are touched. When
            // setCloudLink is true, copyLine replaces the clipboard text.
            DrawingApplication.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.makeToastFromText(NoteGalleryActivity.this, completeTips, Toast.LENGTH_LONG).show();
                    if (setCloudLink) {
                        ClipboardManager myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        myClipboard.setText(copyLine);
                    }
                }
            });
        }

        @Override
        public void onResult(boolean success, final String completeTips) {
            DrawingApplication.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.makeToastFromText(NoteGalleryActivity.this, completeTips, Toast.LENGTH_LONG).show();
                }
            });
            // Batch mode ends after any share result, whether it succeeded or not.
            setBatchMode(false);
        }

        @Override
        public void onDismiss() {
            // Closes the progress dialog if it is still shown and forgets the fragment.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            shareFragment = null;
        }

        @Override
        public void onShow() {
            // The progress dialog is created in initViews, so it exists once the views are set up.
            if (progressDialog != null) {
                progressDialog.setMessage(getResources().getString(R.string.split_drawing_generating));
                progressDialog.show();
            }
        }
    };

    private void mergeAndSave(final List<Note> notes) {
        // The progress dialog appears only if the merge takes longer than 500 ms. The timer is
        // disposed when the merge finishes first.
        final Disposable timerDisposable = Observable.timer(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                progressDialog.setMessage(getResources().getString(R.string.notelist_merge_note_processing));
                progressDialog.show();
                processStartTime = System.currentTimeMillis();
            }
        });
        addDisposable(timerDisposable);
        addDisposable(Observable.<Boolean>create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                // Merging runs on an io thread, and its boolean result chooses the success or
                // failure dialog.
                e.onNext(NoteUtils.mergeNotes(notes));
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(final Boolean success) throws Exception {
                timerDisposable.dispose();
                // Once shown, the progress dialog stays up for at least 500 ms. Example: a result
                // 200 ms after the dialog appeared waits on a 300 ms timer, while a result after
                // 700 ms dismisses it at once.
                if (progressDialog != null && progressDialog.isShowing()) {
                    long duration = System.currentTimeMillis() - processStartTime;
                    if (duration < 500) {
                        final Disposable disposable = Observable.timer(500 - duration, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) throws Exception {
                                progressDialog.dismiss();

                                showResultDialog(MODE_SHARE, success);
                                reloadNotes(false);
                                // The reload is asynchronous, so clearing the selection here means
                                // its result matches no selected items.
                                selectedItems.clear();
                                setBatchMode(false);
                            }
                        });
                        addDisposable(disposable);
                    } else {
                        progressDialog.dismiss();

                        showResultDialog(MODE_SHARE, success);
                        reloadNotes(false);
                        selectedItems.clear();
                        setBatchMode(false);
                    }
                } else {
                    // The dialog never appeared because the merge finished within 500 ms, so the
                    // results show at once.
                    showResultDialog(MODE_SHARE, success);
                    reloadNotes(false);
                    selectedItems.clear();
                    setBatchMode(false);
                }
            }
        }));
    }

    /**
     * Shows a success or failure tip for a merge (mode 1) or a split (any other mode). Each dialog
     * is built once and reused with a new message, and it closes itself after 1000 ms if still
     * showing.
     */
    private void showResultDialog(int mode, final boolean success) {
        if (success) {
            String tip;
            if (mode == MODE_SHARE) {
                tip = getString(R.string.notelist_merge_note_success);
            } else {
                tip = getString(R.string.drawboard_split_success);
            }
            if (successDialog == null) {
                successDialog = new TipDialog.Builder(this)
                    .setType(2)
                        .setMessage(tip)
                        .create();
            } else {
                successDialog.setMessage(tip);
            }
            successDialog.show();

            Observable.timer(1000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                @Override
                public void accept(Long aLong) throws Exception {
                    if (successDialog.isShowing()) {
                        successDialog.dismiss();
                    }
                }
            });
        } else {
            String tip;
            if (mode == MODE_SHARE) {
                tip = getString(R.string.notelist_merge_note_failed);
            } else {
                tip = getString(R.string.drawboard_split_failed);
            }
            if (failureDialog == null) {
                failureDialog = new TipDialog.Builder(this)
                    .setType(3)
                        .setMessage(tip)
                        .create();
            } else {
                failureDialog.setMessage(tip);
            }
            failureDialog.show();

            Observable.timer(1000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                @Override
                public void accept(Long aLong) throws Exception {
                    if (failureDialog.isShowing()) {
                        failureDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * First step of a merge: renders the selected notes into one preview bitmap, then asks for
     * confirmation before mergeAndSave writes the result.
     */
    private void mergeNotes() {
        // Progress shows only after 500 ms of rendering. The timer is bound to DESTROY and does
        // nothing when no progress dialog exists.
        final Disposable timerDisposable = Observable.timer(500, TimeUnit.MILLISECONDS).compose(bindUntilEvent(ActivityEvent.DESTROY)).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                if (progressDialog == null) {
                    return;
                }
                progressDialog.setMessage(getResources().getString(R.string.notelist_merge_note_processing));
                progressDialog.show();
            }
        });
        Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap> e) throws Exception {
                Bitmap bitmap = NoteUtils.renderNotesWithBackground(NoteUtils.toNoteList(selectedItems));
                // A null bitmap emits nothing, so the chain completes with no preview and
                // onComplete re-enables the merge button.
                if (bitmap != null) {
                    e.onNext(bitmap);
                }
                e.onComplete();
            }
        }).compose(bindUntilEvent(ActivityEvent.DESTROY)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Bitmap>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            // Set when the preview is shown. onComplete, which follows onNext here, then leaves
            // the merge button disabled, because the preview's buttons re-enable it.
            private boolean previewShown;

            @Override
            public void onNext(Bitmap bitmap) {
                previewShown = true;
                timerDisposable.dispose();
                progressDialog.dismiss();
                Dialog dialog = new MergePreviewDialog.Builder(NoteGalleryActivity.this)
                    .setNegativeButton(getResources().getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mergeButton.setEnabled(true);
                        }
                    })
                        .setPositiveButton(getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mergeButton.setEnabled(true);
                                // Merges the selection as it stands when the user confirms.
                                mergeAndSave(NoteUtils.toNoteList(selectedItems));
                            }
                        })
                        .setImage(bitmap)
                        .create();
                // The dialog is not cancelable, so it closes only through one of its two buttons,
                // and each of them re-enables the merge button.
                dialog.setCancelable(false);
                dialog.show();
            }

            @Override
            public void onError(Throwable e) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                mergeButton.setEnabled(true);
            }

            @Override
            public void onComplete() {
                timerDisposable.dispose();
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (!previewShown) {
                    mergeButton.setEnabled(true);
                }
            }
        });
    }

    /**
     * Dims or clears the overlay container and sets the status bar to match: half transparent
     * while dimmed, white otherwise.
     */
    final void setBackgroundDimmed(boolean dimmed) {
        int colorId = dimmed ? R.color.half_transparent : R.color.transparent;
        int color = getResources().getColor(colorId);
        menuContainer.setBackgroundColor(color);
        StatusBarUtils.setStatusBarColor(this, dimmed ? R.color.half_transparent : R.color.white);
    }

    /**
     * Switches between normal and batch selection. Entering slides the batch title down from
     * above, fades out the create button, and slides the action bar up from its own height, after
     * which the merge guide may show. Leaving reverses these, resets check numbers and clears the
     * selection. Both paths rebind every row so the check boxes appear or hide.
     */
    private void setBatchMode(boolean enabled) {
        // The merge button is reset to its disabled look here; updateBatchButtons at the end sets
        // its real state.
        mergeButton.setBackground(getDrawable(R.drawable.gallery_btn_merge_cannot));
        if (enabled) {
            batchTitleLayout.setVisibility(View.VISIBLE);
            animateTranslationY(batchTitleLayout, 300, -batchTitleHeight, 0, new AnimatorEndListener() {
                @Override
                public void onAnimationFinished(Animator animator) {
                    titleLayout.setVisibility(View.INVISIBLE);
                }
            });

            animateAlpha(createPageButton, 300, 0, new AnimatorEndListener() {
                @Override
                public void onAnimationFinished(Animator animator) {
                    createPageButton.setVisibility(View.INVISIBLE);
                }
            });

            bottomLayout.setVisibility(View.VISIBLE);
            // Read after the bar is made visible; it is the offset the bar slides up from.
            bottomLayoutHeight = bottomLayout.getHeight();
            animateTranslationY(bottomLayout, 300, bottomLayoutHeight, 0, new AnimatorEndListener() {
                @Override
                public void onAnimationFinished(Animator animator) {
                    showMergeGuide();
                }
            });

            adapter.setLoadMoreEnabled(true);
            adapter.notifyDataSetChanged();
        } else {
            titleLayout.setVisibility(View.VISIBLE);
            // Measured now so the title slides fully out of view, and kept for the next slide-in.
            batchTitleHeight = batchTitleLayout.getHeight();
            animateTranslationYTo(batchTitleLayout, 300, -batchTitleHeight, new AnimatorEndListener() {
                @Override
                public void onAnimationFinished(Animator animator) {
                    batchTitleLayout.setVisibility(View.INVISIBLE);
                }
            });

            createPageButton.setVisibility(View.VISIBLE);
            animateAlpha(createPageButton, 300, 1, null);

            animateTranslationYTo(bottomLayout, 300, bottomLayoutHeight, new AnimatorEndListener() {
                @Override
                public void onAnimationFinished(Animator animator) {
                    bottomLayout.setVisibility(View.INVISIBLE);
                }
            });
            // Check numbers are reset before the list is cleared, because the rebound rows display
            // them.
            for (GalleryItem item : selectedItems) {
                item.setCheckNo(-1);
            }
            selectedItems.clear();

            adapter.setLoadMoreEnabled(false);
            adapter.notifyDataSetChanged();
        }
        updateBatchButtons();
    }

    /**
     * Example: with one note selected the title shows 1 with the singular unit, delete, share and
     * move are enabled, and merge keeps its disabled look. With 2 to 10 notes merge gets its
     * enabled look; with none, every action is disabled.
     */
    private void updateBatchButtons() {
        int size = selectedItems.size();
        boolean enableActions = size > 0;
        String tmp;
        if (size > 1) {
            tmp = getString(R.string.notelist_batch_notes_android);
        } else {
            tmp = getString(R.string.notelist_batch_note_android);
        }
        batchTitleText.setText(String.format(getResources().getString(R.string.notelist_selected_page_android), selectedItems.size() + tmp));
        mergeButton.setBackground(getDrawable((size >= 2 && size <= 10) ? R.drawable.gallery_btn_merge : R.drawable.gallery_btn_merge_cannot));
        deleteButton.setEnabled(enableActions);
        deleteButton.setBackgroundResource(enableActions ? R.drawable.gallery_btn_delete : R.drawable.gallery_btn_delete_cannot);
        shareButton.setEnabled(enableActions);
        shareButton.setBackgroundResource(enableActions ? R.drawable.gallery_btn_share : R.drawable.gallery_btn_share_cannot);
        moveToButton.setEnabled(enableActions);
        moveToButton.setBackgroundResource(enableActions ? R.drawable.gallery_btn_move_to : R.drawable.gallery_btn_move_to_cannot);
    }

    /**
     * Shows the date range picker for this category, removing any earlier instance found by its
     * tag.
     */
    private void showDateFilter() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(DATE_FILTER_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DateFilterDialogFragment dialogFragment = DateFilterDialogFragment.newInstanceForCategory(getCategoryUuid());
        dialogFragment.show(getSupportFragmentManager(), DATE_FILTER_TAG);
        dialogFragment.setOnSearchListener(new DateFilterDialogFragment.OnSearchListener() {
            @Override
            public void onSearch(long startTime, long endTime) {
                // A confirmed range switches the in-memory sort type to 2, so the results are
                // grouped under daily timelines, and reloads through queryNotes with the range.
                category.setSortType(2);
                filterStartTime = startTime;
                filterEndTime = endTime;
                reloadNotes(false);
            }
        });
    }

    /**
     * Reloads the note from the database before renaming it, so its other fields are current, then
     * marks it modified. Its category is marked modified too: the top favorite for a default note,
     * otherwise the parent found by uuid. Only this row is rebound.
     */
    private void renameNote(int position, final String newName) {
        Note note = adapter.getItems().get(position).getNote();
        NoteDbHelper.refreshNote(note);
        note.setNoteName(newName);
        NoteDbHelper.markModified(note);
        Category category = null;
        if (note.isDefault()) {
            category = CategoryDBHelper.getTopFavorite();
        } else {
            category = CategoryDBHelper.getByUuid(note.getParentUuid());
        }
        if (category != null) {
            CategoryDBHelper.setModifyStatus(category);
        }
        adapter.notifyItemChanged(position);
    }

    /**
     * Adapter over header, timeline, note and footer items. The activity uses its load-more flag
     * as the batch-mode flag.
     */
    private class GalleryAdapter extends HeaderFooterAdapter<GalleryItem> implements View.OnClickListener {

        /**
         * Position of the item in the current list by equals, or -1 when absent.
         */
        private int indexOfItem(GalleryItem item) {
            return getItems().indexOf(item);
        }

        @Override
        public int getContentViewType(int position) {
            return getItem(position).getType();
        }

        @Override
        public RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
            // Content type 3 gets a footer, 0 the header, and 4 a timeline whose show-all button
            // clicks reach this adapter. Every other type gets a note card.
            if (viewType == 3) {
                return new GalleryFooterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.note_gallery_footer_view, parent, false));
            } else if (viewType == 0) {
                return new RecycleHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.note_recycle_header_view, parent, false));
            } else if (viewType == 4) {
                TimelineViewHolder holder = new TimelineViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.note_gallery_recycle_item_timeline, parent, false));
                holder.setOnShowAllBtnClickListener(this);
                return holder;
            }
            return new GalleryItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.note_item_layout, parent, false));
        }

        @Override
        public void bindContentViewHolder(RecyclerView.ViewHolder vh, int position, final GalleryItem item) {
            if (item.getType() == 4) {
                // A timeline row shows its label, and shows the show-all button only when the item
                // is flagged for it.
                TimelineViewHolder singleVh = (TimelineViewHolder) vh;
                singleVh.getTimelineView().setText(item.getTimeLine().getName());
                singleVh.setShowAllVisibility(item.isShowAll() ? View.VISIBLE : View.GONE);
                return;
            }

            // Header and footer rows need no binding.
            if (item.getType() != 1) {
                return;
            }

            // Captured once per bind for the check box state.
            final int adapterPosition = vh.getLayoutPosition();

            final GalleryItemViewHolder itemHolder = (GalleryItemViewHolder) vh;
            itemHolder.getNameView().setText(item.getNote().getNoteName());
            // Both the name and the rename button highlight the name and open rename for the
            // item's position. The position is looked up on click, so rows inserted or removed
            // since binding do not shift it.
            itemHolder.getNameView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    renamingTextView = itemHolder.getNameView();
                    renamingTextView.setBackgroundColor(getResources().getColor(R.color.text_selected));
                    showRenameDialog(indexOfItem(item));
                }
            });
            itemHolder.getRenameButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    renamingTextView = itemHolder.getNameView();
                    renamingTextView.setBackgroundColor(getResources().getColor(R.color.text_selected));
                    showRenameDialog(indexOfItem(item));
                }
            });

            // The thumbnail is loaded from the note's image file through Glide with disk caching.
            // NoteUtils then sets the note's background image on the same view.
            File imgFile = MediaStoreUtils.getRoWriteFile(item.getNote().getImageFileName());
            itemHolder.getImageView().setBackground(null);
            GlideApp.with(NoteGalleryActivity.this).load(imgFile).diskCacheStrategy(DiskCacheStrategy.ALL).into(itemHolder.getImageView());

            Note note = item.getNote();
            NoteUtils.setBackgroundImage(NoteGalleryActivity.this, itemHolder.getImageView(), note.getBgImgType(), note.getBgFileName());

            // The check number is read from the item at the position captured at bind time. The
            // click below looks the item up again at the holder's current position.
            itemHolder.getCheckBox().setCheckedState(getItem(adapterPosition).getCheckNo());
            // Toggles selection only in batch mode and only for a holder still in the adapter.
            // Unchecking removes the item at its check number and renumbers the items after it.
            // Example: with A, B and C checked as 0, 1 and 2, unchecking B leaves A at 0 and C
            // renumbered to 1. Checking appends the item with the next number.
            itemHolder.getCheckBox().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int clickedPosition = itemHolder.getAdapterPosition();
                    if (isLoadMoreEnabled() && clickedPosition != RecyclerView.NO_POSITION) {
                        GalleryItem noteItem = getItem(clickedPosition);
                        if (noteItem.getCheckNo() > -1) {
                            Analytics.getInstance().logEvent("list_cancel_multi");//取消多选事件
                            selectedItems.remove(noteItem.getCheckNo());
                            for (int i = noteItem.getCheckNo(); i < selectedItems.size(); i++) {
                                selectedItems.get(i).setCheckNo(i);
                                notifyItemChanged(indexOfItem(selectedItems.get(i)));
                            }
                            noteItem.setCheckNo(-1);
                            notifyItemChanged(clickedPosition);
                        } else {
                            noteItem.setCheckNo(selectedItems.size());
                            selectedItems.add(noteItem);
                            notifyItemChanged(clickedPosition);
                        }
                        updateBatchButtons();
                    }
                }
            });
            // The star shows only for notes marked important.
            itemHolder.setStarVisible(item.getNote().isImportant());

            if (isLoadMoreEnabled()) {
                itemHolder.getBatchLayout().setVisibility(View.VISIBLE);
            } else {
                itemHolder.getBatchLayout().setVisibility(View.GONE);
            }
            // The menu button carries the item as a tag, so this adapter's onClick can open the
            // right menu.
            itemHolder.getPopupMenuButton().setOnClickListener(this);
            itemHolder.getPopupMenuButton().setTag(position);
            itemHolder.getPopupMenuButton().setTag(R.id.note_data_tag, item);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.show_all) {
                // Show-all re-applies the current sort type, which clears the date filter.
                applySortType(category.getSortType());
            } else {
                int position = (Integer) v.getTag();
                GalleryItem item = (GalleryItem) v.getTag(R.id.note_data_tag);
                showItemMenu(item, v);
            }
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            // A note row (content type 1) has holder type 3: HeaderFooterAdapter adds 2.
            if (holder != null && 3 == holder.getItemViewType()) {
                GalleryItemViewHolder itemHolder = (GalleryItemViewHolder) holder;
                // Cancels the Glide request so a recycled holder does not receive an old
                // thumbnail.
                GlideApp.with(NoteGalleryActivity.this).clear(itemHolder.getImageView());
            }
            super.onViewRecycled(holder);
        }
    }

    private String getCategoryUuid() {
        // Null for the default category, otherwise its uuid; used for new pages and for the date
        // filter.
        return category.isDefault() ? null : category.getUuid();
    }

    private void openCategoryInfo() {
        Intent intent = new Intent(this, CategoryInfoActivity.class);
        intent.putExtra("k_c", category);
        // Request code 121 is the one onActivityResult checks for the category-deleted flag.
        startActivityForResult(intent, 121);
    }

    private void openSearch() {
        Intent intent = new Intent(this, SearchActivity.class);
        // Search is limited to this category's uuid, and no result is expected back.
        intent.putExtra("KEY_PARENT_UUID", category.getUuid());
        startActivity(intent);
    }

    /**
     * Cancels any ViewPropertyAnimator running on the view, then animates translationY from start
     * to end over duration ms with an ObjectAnimator. The listener, if given, runs when the
     * animation ends.
     */
    private void animateTranslationY(View view, long duration, float start, float end, AnimatorEndListener listener) {
        view.animate().cancel();
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", start, end);
        animator.setDuration(duration);
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    private void animateTranslationYTo(View view, long duration, float end, AnimatorEndListener listener) {
        // Slides from the rest position 0 to end.
        animateTranslationY(view, duration, 0, end, listener);
    }

    private void animateAlpha(View view, long duration, float end, AnimatorEndListener listener) {
        view.animate().cancel();
        // Fades from the view's current alpha, so an interrupted fade continues without a jump.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), end);
        animator.setDuration(duration);
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    /**
     * Either guide's dismissal clears both references, so the next check can show a guide again.
     */
    private GuideCallbacks.Listener guideListener = new GuideCallbacks.Listener() {
        @Override
        public void onShow() {

        }

        @Override
        public void onDismiss() {
            batchGuideView = null;
            mergeGuideView = null;
        }
    };

    /**
     * Set while a guide is queued on refreshHandler and cleared when it runs. This keeps two guides from
     * queuing at once.
     */
    private volatile boolean guideShowing;

    /**
     * Shows the one-time batch guide at guideAnchor. It needs the screen in the foreground, at
     * least HEADER_ITEM_COUNT + 2 items, no BleManager sync dialog showing, and no earlier showing
     * recorded. Example on two columns: 5 items, such as the header, one timeline, one note and
     * two footers, are enough.
     */
    private void showBatchGuide() {
        if (guideShowing) {
            return;
        }
        if (batchGuideView != null && batchGuideView.isShowing()) {
            return;
        }
        if (isForeground() && ListUtils.sizeOf(adapter.getItems()) >= HEADER_ITEM_COUNT + 2 && !BleManager.getInstance().isSyncDialogShowing() && !PreferenceHelper.getDefault().getBooleanOrDefault("guide_batch", false)) {
            guideShowing = true;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // The preference is written before the guide view is created, so it is
                    // recorded as shown.
                    PreferenceHelper.getDefault().putBoolean("guide_batch", true);
                    batchGuideView = new GuideView(guideAnchor, 1, NoteGalleryActivity.this, true, guideListener).show();
                    guideShowing = false;
                }
            };
            // Posted 50 ms later on refreshHandler, so onDestroy drops it if the screen closes
            // first.
            refreshHandler.postDelayed(runnable, 50);
        }
    }

    /**
     * One-time guide pointing at the merge button, tried after the action bar finishes sliding in.
     * It uses the same item-count and foreground rules as the batch guide, plus its own
     * preference.
     */
    private void showMergeGuide() {
        if (guideShowing) {
            return;
        }
        if (mergeGuideView != null && mergeGuideView.isShowing()) {
            return;
        }
        if (isForeground() && ListUtils.sizeOf(adapter.getItems()) >= HEADER_ITEM_COUNT + 2) {
            if (PreferenceHelper.getDefault().getBooleanOrDefault("guide_merge", false)) {
                return;
            }
            guideShowing = true;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    mergeGuideView = new GuideView(mergeButton, 2, NoteGalleryActivity.this, true, guideListener);
                    mergeGuideView.show();
                    PreferenceHelper.getDefault().putBoolean("guide_merge", true);
                    guideShowing = false;
                }
            };
            // Posted with no delay, so it runs after the animation callback that called this
            // method has returned.
            refreshHandler.postDelayed(runnable, 0);
        }
    }

    /**
     * Closes the item menu with the background undimmed, the sort popup, the share dialog and the
     * date filter.
     */
    private void dismissPopups() {
        dismissFloatingMenu(false);
        if (sortPopup != null) {
            sortPopup.dismiss();
        }
        dismissShareFragment();
        dismissDateFilter();
    }

    private void dismissDateFilter() {
        Fragment prev = getSupportFragmentManager().findFragmentByTag(DATE_FILTER_TAG);
        if (prev != null) {
            ((DialogFragment) prev).dismissAllowingStateLoss();
        }
    }

    private void dismissShareFragment() {
        ShareFragment prev = (ShareFragment) getSupportFragmentManager().findFragmentByTag(NOTE_SHARE_TAG);
        if (prev != null) {
            prev.dismissAllowingStateLoss();
        }
    }

    /**
     * Connects bus events to the list: split results, background image changes, device sync, note
     * saves and cloud sync states. Most subscriptions are bound to DESTROY. The background-change
     * observable is kept in a field so onDestroy can unregister it.
     */
    private void subscribeToEvents() {
        // The subscription is sticky, so a result posted before this screen subscribed is still
        // delivered.
        RxBus.getInstance().toObservableSticky(TextData.class).compose(bindUntilEvent(ActivityEvent.DESTROY)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<TextData>() {
            @Override
            public void accept(TextData textData) throws Exception {
                // Priority 10000 counts as success. Mode 6 shows the split messages.
                final boolean success = textData.priority == ResultBase.DEFAULT_PRIORITY ? true : false;
                showResultDialog(6, success);
            }
        });

        noteChangeSubscription = LegacyRxBus.getInstance().register(BackgroundPathEvent.class);
        // The query runs on io. A path that NoteUtils treats as a user background serves as the
        // cloud path and yields the file name; any other path is itself the file name, and its
        // cloud path comes from CosManager.
        addDisposable(noteChangeSubscription.subscribeOn(AndroidSchedulers.mainThread()).observeOn(Schedulers.io()).flatMap(new Function<BackgroundPathEvent, ObservableSource<List<GalleryItem>>>() {
            @Override
            public ObservableSource<List<GalleryItem>> apply(BackgroundPathEvent changePath) throws Exception {
                String fileName, cosPath;
                if (NoteUtils.isUserBackgroundPath(changePath.path)) {
                    fileName = NoteUtils.getFileName(changePath.path);
                    cosPath = changePath.path;
                } else {
                    fileName = changePath.path;
                    cosPath = CosManager.getInstance().getBackgroundCosPath(changePath.path);
                }

                List<GalleryItem> items = new ArrayList<>();
                DaoSession daoSession = DbHelper.getInstance().getDaoSession();
                if (daoSession != null) {
                    // Selects notes whose background file name is non-empty and equals either the
                    // file name or the cloud path.
                    List<Note> notes = daoSession.getNoteDao().queryBuilder()
                        .where(NoteDao.Properties.bgFileNameProperty.isNotNull(), NoteDao.Properties.bgFileNameProperty.notEq(""))
                        .whereOr(NoteDao.Properties.bgFileNameProperty.eq(fileName), NoteDao.Properties.bgFileNameProperty.eq(cosPath))
                        .build().list();
                    for (Note note : notes) {
                        GalleryItem item = new GalleryItem();
                        item.setNote(note);
                        items.add(item);
                    }
                }
                return Observable.just(items);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<GalleryItem>>() {
            @Override
            public void accept(@NonNull List<GalleryItem> selectedNotes) throws Exception {
                // Each matching note that is in the list is rebound so its new background loads.
                // Items are matched by GalleryItem equality.
                for (GalleryItem note : selectedNotes) {
                    int ix = adapter.indexOfItem(note);
                    if (ix >= 0) {
                        adapter.notifyItemChanged(ix);
                    }
                }
            }
        }));

        LegacyRxBus.getInstance().register(DeviceSyncEvent.class).compose(bindUntilEvent(ActivityEvent.DESTROY)).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<DeviceSyncEvent>() {
            @Override
            public void accept(@NonNull DeviceSyncEvent event) throws Exception {
                // A device sync event of type 1 ends batch mode if it is active.
                if (event.type == 1) {
                    if (adapter.isLoadMoreEnabled()) {
                        setBatchMode(false);
                    }
                }
            }
        });

        RxBus.getInstance().toObservable(NoteData.class).compose(bindUntilEvent(ActivityEvent.DESTROY)).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<NoteData>() {
            @Override
            public void accept(NoteData noteData) throws Exception {
                Note changedNote = noteData.note;
                // A saved note is inserted only if it belongs to this screen: the default category
                // takes default notes, and any other category takes notes whose parent uuid
                // matches its uuid.
                if (changedNote == null) {
                    return;
                }
                if (category.isDefault()) {
                    if (!changedNote.isDefault()) {
                        return;
                    }
                } else if (!category.getUuid().equals(changedNote.getParentUuid())) {
                    return;
                }
                List<GalleryItem> oldItems = adapter.getItems();
                List<GalleryItem> newItems = new ArrayList<GalleryItem>(oldItems);
                Date createDate = new Date(noteData.note.getCreateDate());
                // 判断时间轴是否存在，如果不存在就添加
                String timelineText = dateFormat.format(createDate);
                // With timeline sorting, a timeline for the note's day is added when no existing
                // timeline formats to the same yyyy-MM-dd string.
                if (category.getSortType() == 1 || category.getSortType() == 2) {
                    boolean hasTimeline = false;
                    for (GalleryItem gi : newItems) {
                        if (gi.getType() == 4) {
                            Date timelineDate = new Date(gi.getCreateDate());
                            String timeline = dateFormat.format(timelineDate);
                            if (timelineText.equalsIgnoreCase(timeline)) {
                                hasTimeline = true;
                                break;
                            }
                        }
                    }
                    if (hasTimeline == false) {
                        GalleryItem timeItem = new GalleryItem();
                        timeItem.setTimeLine(new TimeLine(TimeLineUtils.getTimelineLabel(NoteGalleryActivity.this, noteData.note.getCreateDate()), TimeLineUtils.getEndOfDay(noteData.note.getCreateDate()), category.getSortType()));
                        newItems.add(timeItem);
                    }
                }
                GalleryItem item = new GalleryItem();
                item.setNote(changedNote);
                newItems.add(item);

                // The list is re-sorted, set and diffed against the old one, so only the changed
                // rows animate.
                NoteUtils.sortGalleryItems(newItems, category.getSortType());

                adapter.setItems(newItems);
                DiffUtil.calculateDiff(new GalleryDiffCallback(oldItems, newItems), true).dispatchUpdatesTo(adapter);

                // 滚动到最近编辑或者新建的笔记
                int ix = adapter.indexOfItem(item);
                // Positions below 4 become 0. Those within 4 of adapter.getItemCount() become adapter.getItemCount() -
                // 1. Anything else is used as it is.
                int scrollX = 0;
                // Example with 20 adapter items: ix 2 scrolls to 0, ix 10 to 10, and ix 17 to 19.
                if (ix >= 4) {
                    if (ix >= adapter.getItemCount() - 4) {
                        scrollX = adapter.getItemCount() - 1;
                    } else {
                        scrollX = ix;
                    }
                }
                // A scroll failure is logged rather than thrown, so the rest of this handler still
                // runs.
                try {
                    recyclerView.scrollToPosition(scrollX);
                } catch (Exception e) {
                    LogUtils.error(TAG, "recycler view can't scroll to position: " + e.getMessage());
                }
                showBatchGuide();
            }
        });

        LegacyRxBus.getInstance().register(CloudSyncEvent.class).compose(bindUntilEvent(ActivityEvent.DESTROY)).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<CloudSyncEvent>() {
            @Override
            public void accept(@NonNull CloudSyncEvent event) throws Exception {
                // Events are acted on only while a pull-to-refresh started a sync and
                // syncInProgress is set.
                switch (event.state) {
                    // State 2 ends the sync. One second later a toast shows if the screen is in
                    // the foreground and the spinner stops; the progress bar is hidden at once.
                    case 2:
                        if (syncInProgress) {
                            refreshHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (isForeground()) {
                                        SeekBarToast.makeToast(NoteGalleryActivity.this, R.string.cloud_storage_sync_content12, 0, true).show();
                                    }
                                    Analytics.getInstance().trackSyncDone();
                                    refreshLayout.finishRefreshing();
                                }
                            }, 1000);

                            syncInProgress = false;
                            if (syncProgressBar.getVisibility() != View.INVISIBLE) {
                                syncProgressBar.setVisibility(View.INVISIBLE);
                                syncProgressBar.progressiveStop();
                            }
                        }
                        break;
                    // State 3 carries an error code in event.data. -10001 shows nothing, 1500 and
                    // any other code show different toasts, and 1700 opens showCloudSyncDialog.
                    // The spinner and the progress bar stop in every case.
                    case 3:
                        if (!syncInProgress) {
                            break;
                        }
                        int errCode = (int) event.data;
                        if (errCode == -10001) {

                        } else if (errCode == 1500) {
                            if (isForeground()) {
                                SeekBarToast.makeToast(NoteGalleryActivity.this, R.string.cloud_storage_sync_content3, 0, false).show();
                            }
                        } else if (errCode == 1700) {
                            showCloudSyncDialog();
                        } else {
                            if (isForeground()) {
                                SeekBarToast.makeToast(NoteGalleryActivity.this, R.string.cloud_storage_sync_content11, 0, false).show();
                            }
                        }
                        refreshLayout.finishRefreshing();
                        syncInProgress = false;
                        if (syncProgressBar.getVisibility() != View.INVISIBLE) {
                            syncProgressBar.setVisibility(View.INVISIBLE);
                            syncProgressBar.progressiveStop();
                        }
                        break;
                }
            }
        });

    }

    /**
     * Dialog shown for sync error 1700. Locales other than Chinese get a custom button text size.
     */
    private void showCloudSyncDialog() {
        CommonDialog.Builder builder = new CommonDialog.Builder(this);
        if (!CommonUtils.isChinese()) {
            builder.setButtonTextSize(getResources().getDimension(R.dimen.european_text_size));
        }
        Dialog dialog = builder
            .setMessage(getString(R.string.cloud_storage_sync_content5))
                .setNegativeButton(R.string.cloud_storage_sync_content6, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.cloud_storage_sync_content9, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Confirming puts the screen into batch mode.
                        setBatchMode(true);
                        updateBatchButtons();
                    }
                })
                .create();
        dialog.setCancelable(false);
        dialog.show();
    }

    private void showRenameDialog(final int position) {
        if (!CloudSyncChecker.canEditItem(this, adapter.getItems().get(position)))
            return;
        // 打点
        MobclickAgent.onEvent(this, "tap_rename");
        if (renamePopup == null) {
            renamePopup = new RenamePopup(NoteGalleryActivity.this);
        }
        renamePopup.setListener(new RenamePopup.RenameListener() {
            @Override
            public void onConfirm() {
                String name = renamePopup.getInputText();
                // An empty name keeps the popup open and shows a toast; any non-empty text is
                // saved.
                if (name.length() > 0) {
                    renameNote(position, name);
                    renamePopup.dismiss();
                } else {
                    ToastUtil.makeToastFromResource(NoteGalleryActivity.this, R.string.notelist_rename_view_name_nil, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onDismiss() {
                // Removes the highlight that was set on the name view when rename was opened.
                renamingTextView.setBackgroundColor(Color.TRANSPARENT);
                renamingTextView = null;
            }
        });
        GalleryItem item = adapter.getItems().get(position);
        renamePopup.setInitialText(item.getNote().getNoteName());
        // Centered over the list and raised by the x246 dimension.
        renamePopup.showAtLocation(recyclerView, Gravity.CENTER, 0, -(int) getResources().getDimension(R.dimen.x246));
    }

    private TextView renamingTextView;

    private void showSortMenu() {
        // A new popup is built each time and opened with the current sort type, which is 3 while a
        // filter is active.
        int currentSortType = filterStartTime == 0 ? category.getSortType() : 3;
        sortPopup = new SortPopup(this, currentSortType, 3);
        sortPopup.showAsDropDown(sortButton);
        sortPopup.setListener(new SortPopup.SortListener() {
            @Override
            public void onSortSelected(int sortType) {
                applySortType(sortType);
            }
        });
    }

    private void updateSortButton() {
        boolean sortButtonClicked = PreferenceHelper.getDefault().getBoolean("note_sort_btn_clicked");
        if (sortButton != null) {
            // The button stays selected until the sort menu has been opened once.
            sortButton.setSelected(!sortButtonClicked);
        }
    }

    private void setupTouchListener() {
        menuContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // With a floating menu open, a touch on the container closes it when
                // floatingMenu.isOpen() is true. Otherwise touches are consumed for as long as a menu
                // exists.
                if (floatingMenu != null && floatingMenu.isOpen()) {
                    dismissFloatingMenu(false);
                    return true;
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    touchDownX = (int) motionEvent.getX();
                    touchDownY = (int) motionEvent.getY();
                }
                return (floatingMenu == null) ? false : true;
            }
        });
    }

    int touchDownX;

    int touchDownY;

    /**
     * Points the exit and return transition at the thumbnail of the row at currentNotePosition, so
     * after scrolling the transition lands on the right card. If that row is not laid out or no
     * name is given, the mapping is left untouched.
     */
    private void setupSharedElementCallback() {
        setExitSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                RecyclerView.ViewHolder selectedViewHolder = recyclerView.findViewHolderForAdapterPosition(currentNotePosition);
                LogUtils.debug(TAG, "mCurrentNotePosition in exitshare = " + currentNotePosition);
                if (selectedViewHolder == null || selectedViewHolder.itemView == null || ListUtils.sizeOf(names) <= 0) {
                    return;
                }
                LogUtils.debug(TAG, "exit noteId" + names.get(0));
                LogUtils.debug(TAG, "exit shareObject: " + selectedViewHolder.itemView.findViewById(R.id.image));
                sharedElements.put(names.get(0), selectedViewHolder.itemView.findViewById(R.id.image));
            }
        });
    }

    private void createProgressDialog() {
        // Built once and reused for share, merge render and merge save progress; not cancelable.
        if (progressDialog == null) {
            progressDialog = new CommonDialog.CustomProgressDialog(NoteGalleryActivity.this, true);
            progressDialog.setCancelable(false);
        }
    }

    private void initViews() {
        prepareViews();
        guideAnchor = findViewById(R.id.view_guide);

        titleText = findViewById(R.id.tv_title);
        titleText.setText(category.getName());// 分类名称设置
        cancelText = findViewById(R.id.tv_cancel);
        cancelText.setOnClickListener(this);
        sortButton = findViewById(R.id.tv_sort_btn);
        sortButton.setOnClickListener(this);
        emptyLayout = findViewById(R.id.empty_layout);
        emptyArrow = findViewById(R.id.empty_btn_arrow);
        emptyMessageText = findViewById(R.id.tv_empty_message);
        createPageButton = findViewById(R.id.create_page);
        createPageButton.setOnClickListener(this);
        recyclerView = findViewById(R.id.recycler_view);
        adapter = new GalleryAdapter();
        // A tap on a note opens it in SalonActivity, with its thumbnail as the shared element
        // named by the note uuid. Taps are dropped for non-note rows, notes that CloudSyncChecker
        // does not allow editing, an open menu, batch mode, and fast repeat taps.
        adapter.setOnItemClickListener(new HeaderFooterAdapter.OnItemClickListener<GalleryItem>() {
            @Override
            public void onItemClick(final View view, final int position, final GalleryItem item) {
                final int currentPosition = adapter.indexOfItem(item);
                if (item.getType() != 1) {
                    return;
                }
                if (!CloudSyncChecker.canEditItem(getApplicationContext(), item))
                    return;
                view.setDrawingCacheEnabled(true);
                if (floatingMenu != null) {
                    return;
                }
                if (adapter.isLoadMoreEnabled()) {
                    return;
                }
                if (FastClickUtils.isFastClickDefault()) {
                    return;
                }
                currentNotePosition = currentPosition;
                LogUtils.debug(TAG, "mCurrentNotePosition = position = " + currentNotePosition);
                // Scrolls the row into view and waits for the next pre-draw, so the shared element
                // is laid out before the transition is built.
                recyclerView.scrollToPosition(currentPosition);
                recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        Analytics.getInstance().trackPreviewOpen();

                        recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);

                        Intent intent = new Intent(NoteGalleryActivity.this, SalonActivity.class);
                        intent.putExtra("KEY_NOTE_UUID", item.getNote().getUuid());
                        intent.putExtra("KEY_PARENT_UUID", item.getNote().getParentUuid());
                        intent.putExtra("KEY_IS_FROM_GALLERY", 1);
                        intent.putExtra(KEY_CATEGORY_ID_EXTRA, categoryId);

                        // Cleared before opening. On return, reloadNotes checks it to choose
                        // between a diff and a full rebind.
                        SalonActivity.sNeedRefresh = false;
                        Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(NoteGalleryActivity.this, view.findViewById(R.id.image),
                                item.getNote().getUuid()).toBundle();
                        // REQUEST_CODE_NOTE_EDIT is the value onActivityReenter compares against.
                        startActivityForResult(intent, REQUEST_CODE_NOTE_EDIT, bundle);
                        return true;
                    }
                });
            }

            @Override
            public boolean onItemLongClick(int position, GalleryItem item) {
                final int currentPosition = adapter.indexOfItem(item);
                if (item.getType() != 1) {
                    return false;
                }
                if (!adapter.isLoadMoreEnabled()) {
                    Analytics.getInstance().trackBatchStart();
                    selectedItems.clear();
                    GalleryItem noteItem = adapter.getItem(currentPosition);
                    noteItem.setCheckNo(selectedItems.size());
                    selectedItems.add(noteItem);
                    String tmp;
                    if (selectedItems.size() > 1) {
                        tmp = getString(R.string.notelist_batch_notes_android);
                    } else {
                        tmp = getString(R.string.notelist_batch_note_android);
                    }
                    batchTitleText.setText(String.format(getResources().getString(R.string.notelist_selected_page_android), selectedItems.size() + tmp));
                    setBatchMode(true);
                    return true;
                } else {
                    return false;
                }
            }
        });
        recyclerView.setLayoutManager(new WrapContentGridLayoutManager(this, UiUtils.isLargeScreen(getResources()) ? 3 : 2));
        // This is the first decoration added, so it sits at index 0, where onConfigurationChanged
        // replaces it.
        recyclerView.addItemDecoration(createItemDecoration());
        recyclerView.setAdapter(adapter);

        titleLayout = findViewById(R.id.rl_title);
        searchButton = findViewById(R.id.iv_search_btn);
        searchButton.setOnClickListener(this);
        settingsButton = findViewById(R.id.iv_category_settings);
        settingsButton.setOnClickListener(this);

        batchTitleLayout = findViewById(R.id.rl_batch_title);
        batchCancelText = findViewById(R.id.tv_batch_cancel_btn);
        batchCancelText.setOnClickListener(this);
        batchTitleText = findViewById(R.id.tv_batch_title);
        batchTitleText.setOnClickListener(this);
        bottomLayout = findViewById(R.id.ll_bottom);
        shareButton = findViewById(R.id.tv_share_btn);
        shareButton.setOnClickListener(this);
        mergeButton = findViewById(R.id.iv_merge_btn);
        mergeButton.setOnClickListener(this);
        moveToButton = findViewById(R.id.iv_move_to);
        moveToButton.setOnClickListener(this);
        deleteButton = findViewById(R.id.iv_delete_btn);
        deleteButton.setOnClickListener(this);
        refreshLayout = findViewById(R.id.refresh_layout);
        syncProgressBar = findViewById(R.id.cloud_progress_bar);

        // Created before the first reload in onResume, whose result reads it.
        selectedItems = new ArrayList<>();
        menuContainer = findViewById(R.id.menu_container_layout);
        setupTouchListener();

        shareFragment = new ShareFragment();
        createProgressDialog();
        // The screen starts undimmed, with a white status bar.
        setBackgroundDimmed(false);
        setupSharedElementCallback();
        setupRefreshLayout();
    }

    /**
     * True from a pull-to-refresh that started a sync until the cloud sync listener sees state 2
     * or 3. Sync events that arrive while it is false are ignored.
     */
    boolean syncInProgress;

    /**
     * Sets up pull-down only: load-more and bottom over-scroll are turned off.
     */
    private void setupRefreshLayout() {
        LoadingLayout headerLayout = new LoadingLayout(getApplication());
        refreshLayout.setHeaderView(headerLayout);
        refreshLayout.setOverScrollBottomShow(false);
        refreshLayout.setEnableLoadmore(false);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                LogUtils.debug(TAG, "HeadViewOfRefresh=========");
            }

            @Override
            public void onPullUpReleasing(TwinklingRefreshLayout refreshLayout, float fraction) {
                LogUtils.debug(TAG, "onPullUpReleasing=========");
            }

            @Override
            public void onPullingDown(TwinklingRefreshLayout refreshLayout, float fraction) {
                // Pulling hides the thin progress bar; onFinishRefresh may show it again.
                if (syncProgressBar.getVisibility() == View.VISIBLE) {
                    syncProgressBar.setVisibility(View.INVISIBLE);
                    syncProgressBar.progressiveStop();
                }
            }

            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                LogUtils.debug(TAG, "onRefresh=========");
                // When the user is not logged in, a toast shows and the refresh stops at once.
                if (!LoginHelper.isLogin()) {
                    SeekBarToast.makeToast(NoteGalleryActivity.this, R.string.server_user_info_acount_log_in_first, 0, false).show();
                    refreshLayout.finishRefreshing();
                    return;
                }
                // When forceStartSync returns STATE_ERROR the spinner stops. With a network
                // available a failure toast shows; without one, a dialog offers to open the
                // wireless settings.
                if (CloudManager.getInstance().forceStartSync() == CloudSyncStatus.STATE_ERROR) {
                    refreshLayout.finishRefreshing();
                    if (NetworkUtils.isNetworkAvailable(NoteGalleryActivity.this)) {
                        SeekBarToast.makeToast(NoteGalleryActivity.this, R.string.cloud_storage_sync_content11, 0, false).show();
                    } else {
                        Dialog dialog = new CommonDialog.Builder(NoteGalleryActivity.this)
                            .setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                                .setMessage(R.string.cloud_storage_sync_content1)
                                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton(R.string.cloud_storage_sync_content2, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                                    }
                                })
                                .create();
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                } else {
                    // Either way the spinner stops after REFRESH_DELAY_MS, while the sync itself
                    // carries on and is tracked by syncInProgress.
                    if (syncInProgress) {
                        refreshHandler.sendEmptyMessageDelayed(MESSAGE_STOP_REFRESH, REFRESH_DELAY_MS);
                    } else {
                        syncInProgress = true;
                        refreshHandler.sendEmptyMessageDelayed(MESSAGE_STOP_REFRESH, REFRESH_DELAY_MS);
                    }
                }
            }

            @Override
            public void onPullDownReleasing(TwinklingRefreshLayout refreshLayout, float fraction) {
                LogUtils.debug(TAG, "onPullDownReleasing=========");
                MobclickAgent.onEvent(getApplication(), "pull_down_refresh");
            }

            @Override
            public void onFinishRefresh() {
                // One second after the spinner closes, the thin progress bar is shown if the cloud
                // sync is still running.
                refreshHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (CloudManager.getInstance().getSyncState() == CloudSyncStatus.STATE_SYNCING) {
                            if (syncProgressBar.getVisibility() == View.INVISIBLE) {
                                syncProgressBar.setVisibility(View.VISIBLE);
                                syncProgressBar.progressiveStart();
                            }
                        }
                    }
                }, 1000);
            }
        });
    }
}
