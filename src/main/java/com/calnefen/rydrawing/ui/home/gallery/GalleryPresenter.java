/*
 * Presenter for the gallery screen that links Bluetooth pen-device events, device storage queries,
 * cloud sync and category loading to the gallery view. Bus events and the sync-state listener
 * update a few shared flags (storageRequested, pendingStorageCheck, firstLoad,
 * cloudSyncRequested). Those flags decide whether a storage reply starts a page sync, only toggles
 * select-all, or is ignored. While a device is connected, a five-minute timer sends check-only
 * storage queries. Categories and pinned notes are read from the database off the main thread and
 * handed to the view on the main thread. Most methods dereference bleManager, which is assigned
 * only in bindBleEvents, so loadCategories must run before anything else.
 */
package com.calnefen.rydrawing.ui.home.gallery;

import androidx.annotation.NonNull;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.drawinglib.data.BleDevice;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.mvp.base.LifecycleEvent;
import com.calnefen.rydrawing.ad.AdManager;
import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.base.BaseViewModel;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.cloud.CloudManager;
import com.calnefen.rydrawing.cloud.CloudSyncStatus;
import com.calnefen.rydrawing.db.CategoryDBHelper;
import com.calnefen.rydrawing.db.NoteDbHelper;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.update.UpdateManager;
import com.calnefen.rydrawing.utils.BitmapUtils;
import com.calnefen.rydrawing.utils.CategoryUtils;
import com.calnefen.rydrawing.utils.ListUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.NetworkUtils;
import com.calnefen.rydrawing.utils.helpers.Analytics;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.calnefen.rydrawing.ble.event.BleEvent;
import com.calnefen.rydrawing.ble.event.DeviceEvent;
import com.calnefen.rydrawing.ble.event.DeviceStateEvent;
import com.calnefen.rydrawing.ble.event.DeviceSyncEvent;
import com.calnefen.rydrawing.ble.event.StorageInfoEvent;

import com.calnefen.rydrawing.cloud.CloudSyncEvent;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

import app.data.model.EmptyData;
import app.data.model.IntentHolder;
import app.data.model.LegacyRxBus;
import app.data.model.LongArrayData;
import app.data.model.NoteData;
import app.data.model.RxBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * view, bindUntilEvent, postDelayed and getAppContext come from the base class. Every bus
 * subscription and timer here is composed with bindUntilEvent(LifecycleEvent.CLEAR), so it ends
 * when the model is cleared.
 */
public class GalleryPresenter extends BaseViewModel<GalleryContract.GalleryPresenter, GalleryContract.GalleryView>
        implements GalleryContract.GalleryPresenter {
    /**
     * log tag
     */
    private static final String TAG = "GalleryPresenter";
    static final boolean DEBUG = false;

    public static final String EXTRA_HOME_NOTE_SCAN = "n_h_n_s";
    /**
     * handleAppIntent reads this flag to choose between starting a scan for the bound device and
     * stopping any running scan.
     */
    public static final String EXTRA_NEED_SCAN = "n_s";
    /**
     * Read only in the non-scan branch of handleAppIntent: when true the progress is dismissed,
     * otherwise the loading state is recomputed.
     */
    public static final String EXTRA_SCAN_DISCONNECT = "n_s_d";
    /**
     * Compared with event.priority on storage and BLE replies; any other value takes the failure
     * path.
     */
    private static final int SUCCESS_CODE = 10000;
    /**
     * Posted by scheduleDeviceCheck with a 1.5 s delay and cleared by resetScanState; the handler
     * below is the only consumer.
     */
    private static final int MSG_CHECK_DEVICE = 1001;
    /**
     * Request codes are routed in onActivityResult: the three note codes reload all categories on
     * RESULT_OK, and REQUEST_CATEGORY uses its own result codes 200 and 300.
     */
    public static final int REQUEST_NOTE = 120;
    public static final int REQUEST_NOTE_SETTINGS = 121;
    public static final int REQUEST_NOTE_DETAIL = 122;
    public static final int REQUEST_CATEGORY = 123;
    /**
     * Period of the storage-check timer. With an initial delay the first tick comes after 5
     * minutes, otherwise immediately.
     */
    private static final int SYNC_INTERVAL_MINUTES = 5;
    private static final String CATEGORY_STYLE_HOME = "category_style_home";

    /**
     * When true, the next good storage reply only scrolls the view through updateDeviceStorage
     * instead of syncing pages. resetScanState and handleAppIntent set it back to true.
     */
    private boolean firstLoad = true;
    /**
     * Kept so the same listener instance is the one registered with BleManager in bindBleEvents.
     */
    private BleManager.SyncStateListener bleCallback;

    private RyDrawingManager drawingManager;
    private BleManager bleManager;
    /**
     * Handle of the current periodic timer; startPeriodicSync replaces it and stopPeriodicSync
     * disposes it.
     */
    private Disposable syncDisposable;
    /**
     * Built with the no-argument constructor, so messages run on the looper of the thread that
     * creates the presenter.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_CHECK_DEVICE) {
                // After the delay, the loading indicator reflects whether a connection exists or
                // is in progress, and the tip appears only when neither is true.
                view.setLoading(bleManager.isConnected() || BleManager.getInstance().isConnecting());
                if (!BleManager.getInstance().isConnected() && !BleManager.getInstance().isConnecting()) {
                    view.showMessage(R.string.notelist_device_no_connect_tips, Toast.LENGTH_SHORT);
                }
            }
        }
    };
    /**
     * Passed to both syncWithCloudData and syncWithLocalData.
     */
    private CloudManager.SyncCallback cloudCallback = new CloudManager.SyncCallback() {
        @Override
        public void onSyncResult(CloudSyncStatus state) {
            if (state != null) {
                CloudSyncStatus startSuccess = CloudSyncStatus.STATE_START_SUCCESS;
            }
        }
    };
    /**
     * True while a storage-info query is outstanding. requestDeviceStorage refuses to send another
     * while it is set. It is cleared by failed replies, sync done or error, disconnects,
     * updateDeviceStorage's logout path and clearRecycleBin.
     */
    private boolean storageRequested;
    /**
     * Marks the outstanding query as a check-only one from a timer tick, so the reply only toggles
     * select-all and never starts a sync.
     */
    private boolean pendingStorageCheck;
    /**
     * Wall-clock milliseconds of the last online storage request from exitSelectionMode, used to
     * allow at most one request per 10 seconds.
     */
    private long lastSwitchTime;
    /**
     * Set once syncNotes starts a forced cloud sync; CloudSyncEvents are ignored while it is
     * false.
     */
    private boolean cloudSyncRequested;
    /**
     * Written only by CategoryBundle.applyToPresenter on the main thread; background loads work on
     * copies.
     */
    private List<Category> categories;
    private List<Category> pinnedCategories;
    /**
     * Pinned notes from the database. Background loaders replace this field, and getSelectedNotes
     * and getSelectedCount read it.
     */
    private List<Note> notes;

    public GalleryPresenter(@NonNull Application application) {
        super(application);
    }

    /**
     * True only if the view holds both coarse and fine location permission; selectAll will not
     * scan without both.
     */
    private boolean checkLocationPermission() {
        String[] perm = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

        return view.hasPermissions(perm);
    }


    /**
     * Used after a device connects or passes verification. It arms firstLoad and sends a storage
     * query, which does nothing if one is already outstanding. It also drops any pending device
     * check, shows the menu only while connected, and disables select-all until a check reply
     * enables it.
     */
    private void resetScanState() {
        firstLoad = true;
        requestDeviceStorage();
        handler.removeMessages(MSG_CHECK_DEVICE);
        view.setMenuVisible(bleManager.isConnected());
        view.setSelectAllEnabled(false);
    }

    /**
     * Acts only on an empty list: it stores a new default category and appends it, so later steps
     * always have at least one category. The list must be mutable.
     */
    private void ensureDefaultCategory(List<Category> categories) {
        if (ListUtils.isEmpty(categories)) {
            Category category = createDefaultCategory();
            categories.add(category);
        }
    }

    /**
     * Each call inserts a new row in the category table before returning, so callers must invoke
     * it only when no default exists.
     */
    private Category createDefaultCategory() {
        Context context = AppGlobals.getAppContext();
        Category category = new Category(context.getResources().getString(R.string.notebook_home_default_notebook));
        category.setDefault();
        CategoryDBHelper.insertCategory(category);

        return category;
    }

    /**
     * Does nothing until bindBleEvents has set drawingManager. With Bluetooth off it only asks to
     * enable it; the DeviceEvent handler restarts the scan when the adapter reports on.
     * Integer.MAX_VALUE is passed as the scan limit, and exceptions are logged, not rethrown.
     */
    private void startScan(String deviceAddress) {
        if (drawingManager == null) {
            return;
        }
        try {
            if (drawingManager.isBluetoothEnable()) {
                drawingManager.startAutoScanRyDrawingDeviceByMac(deviceAddress, Integer.MAX_VALUE);
            } else {
                BleManager.enableBluetooth();
            }
        } catch (Exception e) {
            LogUtils.error("doScan", e.getMessage());
        }
    }

    private void openDeviceSearch() {
        view.refreshList();
    }

    /**
     * Keeps exactly one default category. With none, one is created and appended. With several,
     * each default after the first one returned by getDefaultCategories gets type 3 and is written
     * back. For example, defaults A, B, C leave A default and update B and C.
     */
    private void normalizeCategoryTypes(List<Category> categories) {
        if (ListUtils.isEmpty(categories)) {
            return;
        }

        List<Category> defaultCategories = CategoryUtils.getDefaultCategories(categories);
        int sizeOfDefCats = ListUtils.sizeOf(defaultCategories);
        if (sizeOfDefCats == 0) {
            Category category = createDefaultCategory();
            categories.add(category);
        } else if (sizeOfDefCats > 1) {
            // only the first default category stays default
            for (int i = 1; i < sizeOfDefCats; i++) {
                Category category = defaultCategories.get(i);
                category.setCategoryType(3);
                CategoryDBHelper.updateCategory(category);
            }
        }
    }

    /**
     * Caches the BleManager singleton and its drawing manager, then subscribes to device, storage,
     * BLE and transfer events on the main thread and installs the sync-state listener. There is no
     * guard against repeat calls, so calling it again adds a second set of subscribers.
     */
    private void bindBleEvents() {
        bleManager = BleManager.getInstance();
        drawingManager = bleManager.getDrawingManager();
        LegacyRxBus.getInstance().register(DeviceEvent.class)
                .compose(bindUntilEvent(LifecycleEvent.CLEAR))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DeviceEvent>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull DeviceEvent event) throws Exception {
                        // Device events are dropped unless the view reports all items selected;
                        // the BLE handler and canOpenDrawing / canPreviewNote use the same gate.
                        if (!view.isAllSelected()) {
                            return;
                        }

                        switch (event.action) {
                            case 2:
                                scheduleDeviceCheck();
                                break;

                            case 3:
                                // A found device is used only if its address equals the stored
                                // bound address; the scan is stopped before connecting.
                                String boundDeviceAddress = bleManager.getBoundDeviceAddress();
                                if (event.device != null && drawingManager != null && event.device.getAddress().equals(boundDeviceAddress)) {
                                    LogUtils.info(TAG, "DEVICE_FOUNDED: address = " + event.device.getAddress());
                                    bleManager.stopScan();
                                    bleManager.connectDevice(event.device);
                                }
                                break;

                            case 4:
                                // bluetooth turned off (10) or on (12)
                                if (event.state == 10) {
                                    bleManager.stopScan();
                                } else if (event.state == 12) {
                                    // Scanning restarts only when a bound address is stored.
                                    if (!TextUtils.isEmpty(bleManager.getBoundDeviceAddress())) {
                                        startScan(bleManager.getBoundDeviceAddress());
                                    }
                                }
                                break;
                        }
                    }
                });

        LegacyRxBus.getInstance().register(StorageInfoEvent.class)
                .compose(bindUntilEvent(LifecycleEvent.CLEAR))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<StorageInfoEvent>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull StorageInfoEvent event) throws Exception {
                        // Replies that arrive without a request from this presenter are ignored.
                        if (!storageRequested) {
                            return;
                        }

                        // This is the check-only path used by periodic ticks. It clears both flags
                        // and only toggles select-all, never syncing. For example, priority
                        // 10000, pageCount 3 and usedSpace 60 enable it, while pageCount 0
                        // disables it.
                        if (pendingStorageCheck) {
                            pendingStorageCheck = false;
                            storageRequested = false;

                            // Check if there is any page to upload.
                            if (event.priority == SUCCESS_CODE && event.pageCount > 0 && event.usedSpace > 0) {
                                view.setSelectAllEnabled(true);
                            } else {
                                view.setSelectAllEnabled(false);
                            }
                            return;
                        }
                        // Full path: a good reply on first load only scrolls the view, and later
                        // replies start a page sync unless the view is in edit mode.
                        // storageRequested stays set here until the sync listener, a disconnect or
                        // clearRecycleBin clears it. For example, pageCount 3 with firstLoad false
                        // and no edit mode calls syncPages(usedSpace, 3).
                        if (event.priority == SUCCESS_CODE && event.pageCount > 0 && event.usedSpace > 0) {
                            view.setLoading(bleManager.isConnected() || BleManager.getInstance().isConnecting());
                            if (firstLoad) {
                                firstLoad = false;
                                updateDeviceStorage(event.usedSpace, event.pageCount);
                            } else if (!view.isEditMode()) {
                                bleManager.syncPages(event.usedSpace, event.pageCount);
                            }
                        } else {
                            // A bad or empty reply clears both flags, shows the no-pages tip and
                            // restarts the timer with its five-minute initial delay.
                            firstLoad = false;
                            storageRequested = false;
                            view.setLoading(bleManager.isConnected() || BleManager.getInstance().isConnecting());
                            view.showMessage(R.string.write_board_state_sync_no_pages, Toast.LENGTH_SHORT);
                            startPeriodicSync(true);
                        }
                    }
                });

        LegacyRxBus.getInstance().register(BleEvent.class)
                .compose(bindUntilEvent(LifecycleEvent.CLEAR))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BleEvent>() {
                    @Override
                    public void accept(BleEvent event) throws Exception {
                        // Events are handled only while the view reports all selected.
                        if (!view.isAllSelected()) {
                            return;
                        }

                        switch (event.getType()) {
                            case 0:
                                LogUtils.info(TAG, "EVENT_CALLBACK_SECURITY_STATE resultCode = " + event.priority
                                        + ", arg1" + event.primaryValue);
                                // For type 0, a successful reply with primaryValue 0 asks the
                                // device to verify the logged-in user's UID.
                                if (event.priority == SUCCESS_CODE) {
                                    // For these event types primaryValue must be an Integer; a
                                    // null or other type throws here.
                                    if (((Integer) event.primaryValue) == 0) {
                                        drawingManager.requestVerifyUid(LoginHelper.getUid());
                                    } else if ((Integer) event.primaryValue == 0xFF) {
                                        // For primaryValue 0xFF, the branch depends on the
                                        // connected device. A new device is unbound and
                                        // disconnected, and the flags are cleared. Any other
                                        // device gets the guide and a fresh storage query through
                                        // resetScanState. Nothing happens when no device is
                                        // connected.
                                        BleDevice bleDevice = bleManager.getConnectedBleDevice();
                                        if (bleDevice != null) {
                                            if (bleDevice.isNewDevice()) {
                                                bleManager.clearBoundDevice();
                                                if (bleManager.isConnected()) {
                                                    bleManager.disconnectDevice(false);
                                                }
                                                firstLoad = false;
                                                storageRequested = false;
                                                view.setLoading(bleManager.isConnected()
                                                        || BleManager.getInstance().isConnecting());
                                                showNoConnectTip();
                                            } else { // Old device
                                                view.showGuide();
                                                resetScanState();
                                            }
                                        }

                                    }
                                }
                                break;
                            case 4:
                                LogUtils.info(TAG, "EVENT_CALLBACK_VERIFY_UID resultCode = " + event.priority
                                        + ", arg1" + event.primaryValue);
                                // For type 4, result 0 shows the guide and resets scan state.
                                // Result 1 unbinds and disconnects the device, clears the flags
                                // and shows the no-connect tip.
                                if (event.priority == SUCCESS_CODE) {
                                    if (((Integer) event.primaryValue) == 0) {
                                        view.showGuide();
                                        resetScanState();
                                    } else if ((Integer) event.primaryValue == 1) {
                                        bleManager.clearBoundDevice();
                                        if (bleManager.isConnected()) {
                                            bleManager.disconnectDevice(false);
                                        }
                                        firstLoad = false;
                                        storageRequested = false;
                                        view.setLoading(bleManager.isConnected()
                                                || BleManager.getInstance().isConnecting());
                                        showNoConnectTip();
                                    } else if ((Integer) event.primaryValue == 2) {

                                    }
                                }
                                break;
                        }
                    }
                });

        // Transfer events are bound together with the BLE events, so they share the same lifetime.
        bindTransferEvents();

        // Each terminal sync outcome restarts the timer with its initial delay. Done and error
        // also clear storageRequested so the next storage query can go out, while a cancel only
        // restarts the timer.
        bleCallback = new BleManager.SyncStateListener() {
            @Override
            public void onSyncStart() {
            }

            @Override
            public void onSyncDone() {
                storageRequested = false;
                view.setLoading(bleManager.isConnected() || BleManager.getInstance().isConnecting());
                startPeriodicSync(true);
                view.onSyncCompleted();
            }

            @Override
            public void onSyncCancelled() {
                startPeriodicSync(true);
            }

            @Override
            public void onSyncError() {
                storageRequested = false;
                view.setLoading(bleManager.isConnected() || BleManager.getInstance().isConnecting());
                startPeriodicSync(true);
            }
        };

        // Registered here and cleared in onDestroy.
        bleManager.setSyncStateListener(bleCallback);
    }

    /**
     * On a type-1 DeviceSyncEvent while not in offline mode, the timer is stopped before the query
     * is sent. stopPeriodicSync also clears pendingStorageCheck, so the reply takes the full sync
     * path rather than the check-only one.
     */
    private void bindTransferEvents() {
        LegacyRxBus.getInstance().register(DeviceSyncEvent.class)
                .compose(bindUntilEvent(LifecycleEvent.CLEAR))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DeviceSyncEvent>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull DeviceSyncEvent event) throws Exception {
                        if (event.type == 1 && !bleManager.isOfflineMode()) {
                            stopPeriodicSync();
                            requestDeviceStorage();
                        }
                    }
                });
    }

    /**
     * Subscribes to five bus streams: note changes, app intents, a reload signal, cloud sync
     * results and batches of category ids to refresh.
     */
    private void bindCloudEvents() {
        RxBus.getInstance()
                .toObservable(NoteData.class)
                .compose(bindUntilEvent(LifecycleEvent.CLEAR))
                .subscribeOn(Schedulers.io())
                .map(new Function<NoteData, NoteData>() {
                    @Override
                    public NoteData apply(NoteData noteData) throws Exception {
                        Note note = noteData.note;
                        if (note != null && note.isImportant()) {
                            notes = loadNotes();
                        }
                        return noteData;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<NoteData>() {
                    @Override
                    public void accept(NoteData noteData) throws Exception {
                        Note note = noteData.note;
                        if (note == null) {
                            return;
                        }
                        if (note.isImportant()) {
                            view.clearSelection();
                        }

                        onNewNote();
                    }
                });
        // Each forwarded intent is handled on the main thread by handleAppIntent.
        RxBus.getInstance().toObservable(IntentHolder.class)
                .compose(bindUntilEvent(LifecycleEvent.CLEAR))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<IntentHolder>() {
                    @Override
                    public void accept(IntentHolder intentHolder) throws Exception {
                        handleAppIntent(intentHolder.getIntent());
                    }
                });
        // Any EmptyData event reloads all categories and shows position 0.
        LegacyRxBus.getInstance().register(EmptyData.class)
                .compose(bindUntilEvent(LifecycleEvent.CLEAR))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<EmptyData>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull EmptyData emptyData) throws Exception {
                        onPageSelected(0);
                    }
                });
        LegacyRxBus.getInstance().register(CloudSyncEvent.class)
                .compose(bindUntilEvent(LifecycleEvent.CLEAR))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<CloudSyncEvent>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull CloudSyncEvent cloudSyncEvent) throws Exception {
                        if (!cloudSyncRequested) {
                            return;
                        }

                        // A finished sync shows its toast one second later, and only if the view
                        // is still all-selected. Only this state clears cloudSyncRequested.
                        if (cloudSyncEvent.state == 2) {
                            // sync finished
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (view.isAllSelected()) {
                                        view.showMessage(R.string.cloud_storage_sync_content12, Toast.LENGTH_SHORT);
                                    }
                                }
                            }, 1000L);
                            cloudSyncRequested = false;
                            view.setRefreshing(false);
                        } else if (cloudSyncEvent.state == 3) {
                            // sync failed
                            switch ((Integer) cloudSyncEvent.data) {
                                case -10001:
                                    break;
                                case 1500:
                                    if (view.isAllSelected()) {
                                        view.showMessage(R.string.cloud_storage_sync_content3, Toast.LENGTH_SHORT);
                                    }
                                    break;
                                case 1700:
                                    break;
                                default:
                                    if (view.isAllSelected()) {
                                        view.showMessage(R.string.cloud_storage_sync_content11, Toast.LENGTH_SHORT);
                                    }
                                    break;
                            }
                            view.setRefreshing(false);
                        }
                    }
                });
        // Each id in the array is reloaded separately with show set to false. The view is not
        // updated, but each completion still clears the selection once on the main thread.
        RxBus.getInstance().toObservable(LongArrayData.class)
                .compose(bindUntilEvent(LifecycleEvent.CLEAR))
                .observeOn(Schedulers.single())
                .subscribe(new Consumer<LongArrayData>() {
                    @Override
                    public void accept(LongArrayData data) throws Exception {
                        long[] longValues = data.getValues();
                        for (int i = 0; i < longValues.length; i++) {
                            loadCategory(longValues[i], false);
                        }
                    }
                });
    }

    /**
     * Reloads one category and pushes the result to the view.
     */
    private void refreshCategory(long categoryId) {
        loadCategory(categoryId, true);
    }

    /**
     * The bundle copies the presenter's categories on the calling thread, so sorting and replacing
     * never touch the live list.
     */
    private void loadCategory(long categoryId, boolean show) {
        final CategoryBundle bundle = new CategoryBundle(categories);
        Observable.create(new ObservableOnSubscribe<CategoryBundle>() {
            @Override
            public void subscribe(ObservableEmitter<CategoryBundle> emitter) {
                notes = loadNotes();
                Category category = CategoryDBHelper.getCategoryById(categoryId);
                // An unknown id completes without a value, so only the completion action (clearing
                // the selection) runs.
                if (category == null) {
                    emitter.onComplete();
                    return;
                }
                bundle.favorites = new ArrayList<>(5);
                CategoryUtils.sortCategories(bundle.categories, false);
                // The loop collects leading favorites and stops at the first non-favorite, so it
                // expects favorites first after sorting. An entry after that point is never
                // replaced. For example, with F1, F2, N1, X and id X, the loop breaks at N1 and
                // index is -1. With id F2, favorites become F1 and the new F2, and index is 1.
                for (int i = 0; i < ListUtils.sizeOf(bundle.categories); i++) {
                    if (categoryId == bundle.categories.get(i).getId()) {
                        bundle.categories.set(i, category);
                    }
                    if (bundle.categories.get(i).isFavorite()) {
                        bundle.favorites.add(bundle.categories.get(i));
                    } else {
                        break;
                    }
                }
                int index = bundle.favorites.indexOf(category);
                // The cover is built from the whole sorted copy, not only the favorites.
                bundle.cover = BitmapUtils.createCategoryCover(bundle.categories);
                bundle.index = index;
                emitter.onNext(bundle);
                emitter.onComplete();
            }
        })
                .compose(this.<CategoryBundle>bindUntilEvent(LifecycleEvent.CLEAR))
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(show ? new Consumer<CategoryBundle>() {
                    @Override
                    public void accept(CategoryBundle categoryBundle) throws Exception {
                        categoryBundle.applyToPresenter();
                        view.showCategories(categoryBundle.favorites, categoryBundle.index);
                        view.setCoverBitmap(categoryBundle.cover);
                    }
                } : Functions.<CategoryBundle>emptyConsumer(), Functions.ON_ERROR_MISSING, new Action() {
                    @Override
                    public void run() throws Exception {
                        view.clearSelection();
                    }
                });
    }

    /**
     * With the scan flag, a scan starts only when not connected, not already scanning and a bound
     * address exists. Otherwise any scan is stopped, a device check is scheduled if a scan was
     * actually running, and firstLoad is re-armed. Both branches end with a cloud data sync for
     * logged-in users.
     */
    private void handleAppIntent(Intent intent) {
        if (intent.getBooleanExtra(EXTRA_NEED_SCAN, false)) {
            if (!bleManager.isConnected() && !(BleManager.getInstance().getDrawingManager().isLeScanning())) {
                if (!TextUtils.isEmpty(bleManager.getBoundDeviceAddress())) {
                    startScan(bleManager.getBoundDeviceAddress());
                }
            }
        } else {
            if (BleManager.getInstance().stopScan()) {
                scheduleDeviceCheck();
            }
            firstLoad = true;
            if (intent.getBooleanExtra(EXTRA_SCAN_DISCONNECT, false)) {
                view.dismissProgress();
            } else {
                view.setLoading(bleManager.isConnected() || BleManager.getInstance().isConnecting());
            }
        }
        showCategorySettings();
    }

    /**
     * The flag is set before sending so the reply sees it. If a query is already outstanding the
     * send is refused, and the flag is reverted so that outstanding reply takes the normal path.
     */
    private void requestStorageCheck() {
        pendingStorageCheck = true;
        boolean success = requestDeviceStorage();
        if (!success) {
            pendingStorageCheck = false;
        }
    }

    /**
     * The tip appears only when the device is neither connected nor connecting.
     */
    private void showNoConnectTip() {
        if (!bleManager.isConnected() && !bleManager.isConnecting()) {
            view.showMessage(R.string.notelist_device_no_connect_tips, Toast.LENGTH_SHORT);
        }

    }

    /**
     * The storage handler passes usedSpace as the first argument. If the user is logged out but a
     * UID is still stored, the device is disconnected and storageRequested cleared instead of
     * scrolling.
     */
    private void updateDeviceStorage(int pageCount, int totalPage) {
        if (!LoginHelper.isLogin() && !TextUtils.isEmpty(LoginHelper.getUid())) {
            if (bleManager.isConnected()) {
                bleManager.getDrawingManager().disconnectDevice();
            }
            storageRequested = false;
            return;
        }
        view.scrollTo(pageCount, totalPage);
    }

    /**
     * Runs only while connected, and cancels any earlier timer first so at most one exists. With
     * initDelay true, ticks fall at 5, 10, 15 minutes; with false, at 0, 5, 10. Ticks while the
     * view is not all-selected do nothing but keep the timer alive.
     */
    private void startPeriodicSync(boolean initDelay) {
        if (bleManager.isConnected()) {
            stopPeriodicSync();
            syncDisposable = Observable.interval(initDelay ? SYNC_INTERVAL_MINUTES : 0, SYNC_INTERVAL_MINUTES,
                    TimeUnit.MINUTES)
                    .compose(bindUntilEvent(LifecycleEvent.CLEAR))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            if (view.isAllSelected()) {
                                LogUtils.info(TAG, "aLong = " + aLong);
                                if (bleManager.isConnected() && !bleManager.isOfflineMode()) {
                                    requestStorageCheck();
                                } else {
                                    stopPeriodicSync();
                                }

                            }
                        }
                    });
        }
    }

    /**
     * Asks the cloud manager to start a sync if it is idle; release calls it.
     */
    private void stopCloudSync() {
        CloudManager.getInstance().startSyncIfIdle();
    }

    /**
     * Sends at most one query at a time: it returns false without sending while one is
     * outstanding. The StorageInfoEvent handler acts only while this flag is set.
     */
    private boolean requestDeviceStorage() {
        if (storageRequested) {
            return false;
        }

        storageRequested = true;
        bleManager.getDrawingManager().getDeviceStorageInfo();
        return true;
    }

    /**
     * Also clears pendingStorageCheck so any reply still outstanding is handled as a full reply.
     * The isDisposed check makes repeated calls harmless.
     */
    private void stopPeriodicSync() {
        pendingStorageCheck = false;
        if (syncDisposable != null && !syncDisposable.isDisposed()) {
            syncDisposable.dispose();
        }
    }

    /**
     * Each call queues another message; resetScanState removes all queued ones.
     */
    private void scheduleDeviceCheck() {
        handler.sendEmptyMessageDelayed(MSG_CHECK_DEVICE, 1500);
    }

    /**
     * The notes field therefore always holds pinned notes.
     */
    private List<Note> loadNotes() {
        return NoteDbHelper.getPinnedNotes();
    }


    /**
     * Logged-out users close the screen. Connected in offline mode switches the device to file
     * sync. Connected online sends a storage query at most once per 10 s: taps at 0 s and 6 s send
     * one query, and a tap at 11 s sends another. Disconnected opens device search.
     */
    @Override
    public void exitSelectionMode() {
        if (LoginHelper.isLogin()) {
            if (bleManager.isConnected()) {
                Analytics.getInstance().logEvent("tap_data_transfer_open_rowrite");

                if (bleManager.isOfflineMode()) {
                    bleManager.getDrawingManager().switchToFilesSyncMode();
                } else {
                    if (System.currentTimeMillis() - lastSwitchTime < 10 * 1000) {
                        return;
                    }
                    // The timestamp is updated even when requestDeviceStorage refuses because a
                    // query is outstanding.
                    lastSwitchTime = System.currentTimeMillis();
                    requestDeviceStorage();
                }
            } else {
                Analytics.getInstance().logEvent("tap_connect_open_rowrite");
                openDeviceSearch();
            }
        } else {
            view.finishActivity();
        }
    }

    /**
     * Returns the live field that background loads replace; it is null until the first load
     * finishes.
     */
    @Override
    public List<Note> getSelectedNotes() {
        return notes;
    }

    /**
     * Auto-reconnect attempt. Any failing guard returns silently: permissions, login, already
     * connected, auto-connect off, a scan already running, or no bound address.
     */
    @Override
    public void selectAll() {
        if (!checkLocationPermission()) {
            return;
        }

        if (!LoginHelper.isLogin()) {
            return;
        }

        if (bleManager.isConnected()) {
            return;
        }

        if (!bleManager.isAutoConnect()) {
            return;
        }

        if (bleManager.getDrawingManager().isAutoScanning()) {
            return;
        }

        if (TextUtils.isEmpty(bleManager.getBoundDeviceAddress())) {
            return;
        }

        startScan(bleManager.getBoundDeviceAddress());
    }

    /**
     * Reloads categories at position 0, then runs the cloud start, the update check and a cloud
     * data sync.
     */
    @Override
    public void release() {
        onPageSelected(0);
        stopCloudSync();
        UpdateManager.getInstance().checkUpdate();
        showCategorySettings();
    }

    @Override
    public void openNoteById(Long noteId) {
        Analytics.getInstance().trackNoteOpen();
        view.showLastModified(noteId);
    }

    /**
     * The view first gets the current pinned list at the new position. The cover is then built
     * from a copy on the io scheduler, so later changes to categories do not affect it; errors are
     * swallowed.
     */
    @Override
    public void onCategoryChanged(int position) {
        view.showCategories(pinnedCategories, position);

        final List<Category> copiedCategories = ListUtils.copyList(categories);
        Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap> emitter) {
                emitter.onNext(BitmapUtils.createCategoryCover(copiedCategories));
                emitter.onComplete();
            }
        })
                .compose(this.<Bitmap>bindUntilEvent(LifecycleEvent.CLEAR))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap bitmap) throws Exception {
                        view.setCoverBitmap(bitmap);
                    }
                }, Functions.<Throwable>emptyConsumer());
    }

    /**
     * When disconnected, the loading state is refreshed and any page sync is cancelled; when
     * connected, only the menu is shown.
     */
    @Override
    public void refreshGallery() {
        if (!BleManager.getInstance().isConnected()) {
            view.setLoading(bleManager.isConnected() || BleManager.getInstance().isConnecting());
            BleManager.getInstance().cancelSync();
        } else {
            view.setMenuVisible(true);
        }
    }

    @Override
    public void selectCategory(int position) {
        Analytics.getInstance().trackCategorySelected();
        // The selected position is passed straight to the view's column count.
        view.setColumnCount(position);
    }

    @Override
    public void createCategory() {
    }

    @Override
    public void moveNotesTo(Category category, int position) {
        view.updateCategory(category, position);
    }

    /**
     * Binds event handling only; categories are first loaded by EmptyData, release or an activity
     * result.
     */
    @Override
    public void loadCategories() {
        bindBleEvents();
        bindCloudEvents();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_NOTE || requestCode == REQUEST_NOTE_SETTINGS
                || requestCode == REQUEST_NOTE_DETAIL) {
            // With Activity.RESULT_OK, data must be non-null.
            if (resultCode == Activity.RESULT_OK) {
                onPageSelected(data.getIntExtra("k_s_i", 0));
            }
        } else if (requestCode == REQUEST_CATEGORY) {
            // For codes 200 and 300, data must be non-null. A deleted category triggers a full
            // reload; otherwise only the category id from data is reloaded, with -1 when absent.
            if (resultCode == 200 || resultCode == 300) {
                if (data.getBooleanExtra("KEY_CATEGORY_DELETED", false)) {
                    onPageSelected(data.getIntExtra("k_s_i", 0));
                } else {
                    refreshCategory(data.getLongExtra("KEY_CATEGORY_ID", -1L));
                }
            }
            // Only code 200 also logs the change and starts a local cloud sync.
            if (resultCode == 200) {
                Analytics.getInstance().trackCategoryChanged();
                onNewNote();
            }
        }
    }

    @Override
    public int getSelectedCount() {
        // Counts the pinned notes loaded, not a user selection.
        return ListUtils.sizeOf(notes);
    }

    @Override
    public void deleteSelected() {
    }

    /**
     * Entering edit mode stops the timer. Leaving restarts it with no initial delay, so a check
     * runs at once. The storage handler also skips page syncs while editing.
     */
    @Override
    public void setEditMode(boolean isEdit) {
        if (isEdit) {
            stopPeriodicSync();
        } else {
            startPeriodicSync(false);
        }
    }

    /**
     * Stops only an auto scan; a connection stays untouched.
     */
    @Override
    public void onPause() {
        if (bleManager.getDrawingManager().isAutoScanning()) {
            bleManager.stopScan();
        }
    }

    @Override
    public void showCategorySettings() {
        // Cloud data sync runs only for logged-in users.
        if (LoginHelper.isLogin()) {
            CloudManager.getInstance().syncWithCloudData(view.getDialogHost(), cloudCallback);
        }
    }

    /**
     * Detaches the BLE sync listener and the ad loading listener after the base class cleanup.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        BleManager.getInstance().clearSyncListener();
        BleManager.getInstance().setSyncStateListener(null);

        AdManager.getDefault(getAppContext()).setOnLoadingListener(null);
    }

    /**
     * A STATE_ERROR result leaves cloudSyncRequested false and shows either the error message or,
     * without network, the empty state. Any other status sets the flag so the CloudSyncEvent
     * handler processes later results.
     */
    @Override
    public void syncNotes() {
        LogUtils.debug(TAG, "onRefresh=========");
        if (!LoginHelper.isLogin()) {
            view.showMessage(R.string.server_user_info_acount_log_in_first, Toast.LENGTH_SHORT);
            return;
        }

        CloudSyncStatus syncStatus = CloudManager.getInstance().forceStartSync();
        if (syncStatus == CloudSyncStatus.STATE_ERROR) {
            cloudSyncRequested = false;
            if (NetworkUtils.isNetworkAvailable(getAppContext())) {
                view.showMessage(R.string.cloud_storage_sync_content11, Toast.LENGTH_SHORT);
            } else {
                view.showEmptyState();
            }
            return;
        }
        cloudSyncRequested = true;
    }

    /**
     * Clearing storageRequested lets the next storage query be sent, then an analytics event is
     * logged.
     */
    @Override
    public void clearRecycleBin() {
        storageRequested = false;
        MobclickAgent.onEvent(getAppContext(), "tap_not_sync");
    }

    /**
     * Full reload off the main thread. It reads all categories, ensures and normalises the
     * default, and picks favorites, the cover and pinned notes. For an empty table,
     * ensureDefaultCategory creates one default and normalizeCategoryTypes then finds exactly one.
     * The main thread then stores the lists and shows favorites at position.
     */
    @Override
    public void onPageSelected(final int position) {
        Observable.create(new ObservableOnSubscribe<CategoryBundle>() {
            @Override
            public void subscribe(ObservableEmitter<CategoryBundle> emitter) throws Exception {
                CategoryBundle bundle = new CategoryBundle();
                List list = bundle.categories = CategoryDBHelper.getAllCategories();
                ensureDefaultCategory(list);
                normalizeCategoryTypes(bundle.categories);
                bundle.favorites = CategoryUtils.getFavoriteCategories(bundle.categories);
                bundle.cover = BitmapUtils.createCategoryCover(bundle.categories);
                notes = loadNotes();
                emitter.onNext(bundle);
                emitter.onComplete();
            }
        })
                .compose(this.<CategoryBundle>bindUntilEvent(LifecycleEvent.CLEAR))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<CategoryBundle>() {
                    @Override
                    public void accept(CategoryBundle categoryBundle) throws Exception {
                        categoryBundle.applyToPresenter();
                        view.setCoverBitmap(categoryBundle.cover);
                        view.showCategories(categoryBundle.favorites, position);
                    }
                });
    }

    @Override
    public int getCurrentPosition() {
        return 0;
    }

    @Override
    public void onAttached() {
        Analytics.getInstance().trackMoreClicked();
        view.showMorePanel();
    }

    /**
     * Starts a page sync with the given counts and logs an analytics event.
     */
    @Override
    public void moveNote(int pageCount, int totalPages) {
        bleManager.syncPages(pageCount, totalPages);
        MobclickAgent.onEvent(getAppContext(), "tap_sync_immediately");
    }

    @Override
    public void onNewNote() {
        // Local data sync runs only for logged-in users.
        if (LoginHelper.isLogin()) {
            CloudManager.getInstance().syncWithLocalData(view.getDialogHost(), cloudCallback);
        }
    }

    @Override
    public Integer getSelectedCategoryId() {
        // Returns the number of loaded categories, boxed as an Integer.
        return ListUtils.sizeOf(categories);
    }

    /**
     * Applies the same security and UID-verify handling as the BleEvent subscriber to a given
     * event. It returns false only when the view is not all-selected, and true otherwise,
     * including for types it does not handle.
     */
    @Override
    public boolean canOpenDrawing(BleEvent bleEvent) {
        if (!view.isAllSelected()) {
            return false;
        }

        switch (bleEvent.getType()) {
            case 0: {
                LogUtils.info(TAG, "EVENT_CALLBACK_SECURITY_STATE resultCode = " + bleEvent.priority
                        + ", arg1" + bleEvent.primaryValue);
                if (bleEvent.priority == SUCCESS_CODE) {
                    if (((Integer) bleEvent.primaryValue) == 0) {
                        drawingManager.requestVerifyUid(LoginHelper.getUid());
                    } else if ((Integer) bleEvent.primaryValue == 0xFF) {
                        BleDevice bleDevice = bleManager.getConnectedBleDevice();
                        if (bleDevice != null) {
                            if (bleDevice.isNewDevice()) {
                                bleManager.clearBoundDevice();
                                if (bleManager.isConnected()) {
                                    bleManager.disconnectDevice(false);
                                }
                                firstLoad = false;
                                storageRequested = false;
                                view.setLoading(bleManager.isConnected()
                                        || BleManager.getInstance().isConnecting());
                                showNoConnectTip();
                            } else { // Old device
                                view.showGuide();
                                resetScanState();
                            }
                        }

                    }
                }
                break;
            }
            case 4: {
                LogUtils.info(TAG, "EVENT_CALLBACK_VERIFY_UID resultCode = " + bleEvent.priority
                        + ", arg1" + bleEvent.primaryValue);
                if (bleEvent.priority == SUCCESS_CODE) {
                    if (((Integer) bleEvent.primaryValue) == 0) {
                        view.showGuide();
                        resetScanState();
                    } else if ((Integer) bleEvent.primaryValue == 1) {
                        bleManager.clearBoundDevice();
                        if (bleManager.isConnected()) {
                            bleManager.disconnectDevice(false);
                        }
                        firstLoad = false;
                        storageRequested = false;
                        view.setLoading(bleManager.isConnected() || BleManager.getInstance().isConnecting());
                        showNoConnectTip();
                    } else if ((Integer) bleEvent.primaryValue == 2) {

                    }
                }
                break;
            }
        }
        return true;
    }

    @Override
    public void deleteCategory(Category category) {

    }

    @Override
    public void dismissDialog() {
        // Only asks the view to show the rename dialog.
        view.showRenameDialog();
    }

    /**
     * Handles connection changes for a given event. It returns false only when the view is not
     * all-selected, and true otherwise.
     */
    @Override
    public boolean canPreviewNote(DeviceStateEvent stateEvent) {
        if (!view.isAllSelected()) {
            return false;
        }

        switch (stateEvent.type) {
            // connection state
            case 0:
                switch (stateEvent.state) {
                    // disconnected
                    case 0:
                        LogUtils.info(TAG, "STATE_DISCONNECTED: Drawing service disconnected!");
                        // On disconnect the timer stops, any page sync is cancelled and
                        // storageRequested is cleared, so a reconnect can query storage again.
                        // selectAll then tries to reconnect to the bound device.
                        stopPeriodicSync();
                        bleManager.cancelSync();
                        view.notifyDataChanged();
                        view.setLoading(bleManager.isConnected() || BleManager.getInstance().isConnecting());
                        storageRequested = false;

                        if (view.isAllSelected()) {
                            selectAll();
                            view.setEmptyViewVisible(false);
                        }
                        break;
                    // connected
                    case 2:
                        BleManager.getInstance().stopScan();
                        // Devices that support secure connection get a security-state request 10
                        // ms later through the handler; the reply arrives as a type-0 BleEvent.
                        // Other devices go straight to resetScanState.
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
                            resetScanState();
                        }
                        break;
                }
                break;
        }
        return true;
    }

    /**
     * Carries the results of a background load to the main thread; applyToPresenter publishes
     * them.
     */
    private final class CategoryBundle {
        List<Category> categories = new ArrayList<>();
        List<Category> favorites;
        Bitmap cover;
        int index;

        CategoryBundle() {

        }

        /**
         * Copies the list so loadCategory can sort and replace entries without changing the
         * presenter's list.
         */
        CategoryBundle(List<Category> categories) {
            this.categories = ListUtils.copyList(categories);
        }

        /**
         * The only place categories and pinnedCategories are assigned; both callers run on the
         * main thread.
         */
        void applyToPresenter() {
            GalleryPresenter.this.categories = categories;
            GalleryPresenter.this.pinnedCategories = favorites;
        }
    }
}
