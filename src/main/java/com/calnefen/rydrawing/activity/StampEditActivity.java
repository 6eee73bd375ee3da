/*
 * Lets the user place, move, rotate and delete image stamps over a note page, then renders the
 * result and hands it back to the caller. Saved stamps come from StampDbHelper and are decoded
 * with Glide. The page's foreground and background bitmaps arrive through a sticky RxBus
 * BitmapHolder event. New stamps come from the camera, the gallery or the StampChoosePanel. On
 * confirm, a StampSaveSource runs on an io thread: it renders and stores the image, saves the
 * stamp records, posts a sticky ImageEntry and returns file name, update time and background type
 * as result extras. The shared-element enter transition is postponed in onCreate and started once
 * by tryStartEnterTransition, which the load callbacks, onActivityReenter and a timer in onResume
 * all call.
 */
package com.calnefen.rydrawing.activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.calnefen.rydrawing.account.GlideApp;
import com.calnefen.rydrawing.account.GlideRequest;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.db.NoteDbHelper;
import com.calnefen.rydrawing.db.StampDbHelper;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.PathUri;
import com.calnefen.rydrawing.model.Stamp;
import com.calnefen.rydrawing.model.StampListInfo;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.AppConfig;
import com.calnefen.rydrawing.utils.CommonUtils;
import com.calnefen.rydrawing.utils.LayoutParamsUtils;
import com.calnefen.rydrawing.utils.ListUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.MediaStoreUtils;
import com.calnefen.rydrawing.utils.NoteUtils;
import com.calnefen.rydrawing.utils.PermissionUtils;
import com.calnefen.rydrawing.utils.StatusBarUtils;
import com.calnefen.rydrawing.utils.UiUtils;
import com.calnefen.rydrawing.utils.UriUtils;
import com.calnefen.rydrawing.utils.helpers.Analytics;
import com.calnefen.rydrawing.widget.StampChoosePanel;
import com.calnefen.rydrawing.widget.ToastUtil;
import com.calnefen.rydrawing.widget.alertview.AlertView;
import com.calnefen.rydrawing.widget.alertview.AlertViewListener;
import com.calnefen.rydrawing.widget.dialog.CommonDialog;
import com.calnefen.rydrawing.widget.drawingview.StampEditView;
import com.trello.rxlifecycle2.android.ActivityEvent;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import app.data.model.BitmapHolder;
import app.data.model.ImageEntry;
import app.data.model.RxBus;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Edit stamps.
 */
public class StampEditActivity extends BleBaseActivity implements View.OnClickListener, StampChoosePanel.PanelListener {

    /**
     * Log tag used by every LogUtils call and by the debug stack trace in tryStartEnterTransition.
     */
    private static final String TAG = StampEditActivity.class.getName();

    /**
     * Intent extra holding a Parcelable list of stamps handed to the edit view when the activity
     * starts.
     */
    public static final String EXTRA_STAMP_LIST = "KEY_STAMP_LIST";
    /**
     * Result extra with the saved PNG file name; it is an empty string when the user confirms with
     * no stamps.
     */
    public static final String EXTRA_RESULT_IMG_FILE_NAME = "KEY_RESULT_IMG_FILE_NAME";
    public static final String EXTRA_RESULT_BG_IMG_TYPE = "KEY_RESULT_BG_IMG_TYPE";
    public static final String EXTRA_RESULT_UPDATE_TIME = "KEY_RESULT_UPDATE_TIME";
    /**
     * Intent extra holding the note UUID; without it, noteUuid stays unset and confirm does
     * nothing.
     */
    public static final String EXTRA_NOTE = "KEY_NOTE";
    public static final String EXTRA_BG_IMG_TYPE = "KEY_BG_IMG_TYPE";
    public static final String EXTRA_IMAGE_PATH = "KEY_IMAGE_PATH";
    public static final String STAMP_FILE_PREFIX = "stamp_";

    /** Width in pixel to restrict the image. */
    private static final int PAGE_WIDTH = 540;
    /** Height in pixel to restrict the image. */
    private static final int PAGE_HEIGHT = 756;

    /** The max number of stamps allowed for a note. */
    public static final int MAX_STAMPS = 10;

    /**
     * Request code shared by the camera intent and the permission-retry path in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA = 101;

    private static final int REQUEST_GALLERY = 102;

    /**
     * Request code for the runtime camera permission prompt raised by requestPickImage.
     */
    private static final int REQUEST_PERMISSIONS = 1000;

    /**
     * Passed to Glide's thumbnail(), so a quarter-size version of a saved stamp can be delivered
     * before the full bitmap.
     */
    private static final float THUMBNAIL_SCALE = 0.25f;

    private View toolTab;

    private StampChoosePanel stampPanel;

    /**
     * Output location for a camera capture, created anew by pickImage and onAddImageClicked before
     * either source is chosen; onActivityResult ignores camera and gallery results while it is
     * null.
     */
    private PathUri cameraPathUri;

    private CommonDialog.CustomProgressDialog loadingDialog;

    /**
     * Set inside the pre-draw callback so startPostponedEnterTransition runs at most once, however
     * many load callbacks retry it.
     */
    private boolean enterTransitionDone;

    /**
     * Empty or null means no note was supplied: new stamps get no note UUID and confirm returns at
     * once.
     */
    private String noteUuid;
    private Note note;
    private StampListInfo stampListInfo;

    /**
     * Incremented once per saved stamp in onStampSettled; compared with totalStampCount to decide
     * when all saved stamps are loaded.
     */
    private int loadedStampCount;
    private int totalStampCount;
    private boolean allStampsLoaded;

    /**
     * Watermark stamp built from the BitmapHolder, shown while saved stamps load and removed by
     * onStampSettled once every saved stamp has settled.
     */
    private Stamp pendingBgStamp;

    /**
     * Stamps the user removed this session; their images are deleted only when confirm runs
     * StampSaveSource, not on cancel or back.
     */
    private ArrayList<Stamp> deletedStamps;

    private Bitmap cachedBitmap;

    /**
     * Background type reported in the result; -1 until the intent or changeBackground sets it, and
     * changeBackground compares against it to skip reloading the same type.
     */
    private int bgImgType = -1;

    /**
     * Created lazily by addDisposable2 and disposed in onDestroy.
     */
    private CompositeDisposable disposables;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.note_activity_stamp_edit);

        // The transition waits for stamp bitmaps and the view's layout; tryStartEnterTransition
        // releases it later.
        this.postponeEnterTransition();

        // Views must be bound before initData, which inserts stamps into stampEditView, and before
        // setListeners.
        this.bindViews();

        this.initData();

        this.setListeners();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Resources resources = getResources();
        // Re-applies dimension resources for the new configuration. Each integer key is paired
        // with a dimension resource that LayoutParamsUtils applies. The map is cleared between
        // groups so one view's entries do not carry over to the next.
        Map<Integer, Integer> params = new HashMap<>(10);
        this.stampEditView.setPadding(0, resources.getDimensionPixelSize(R.dimen.toolbar_height), 0, 0);

        params.clear();
        params.put(4, R.dimen.x168);
        params.put(5, R.dimen.toolbar_height);
        LayoutParamsUtils.updateLayoutParams(resources, this.cancelButton, params);
        LayoutParamsUtils.updateLayoutParams(resources, this.confirmButton, params);

        params.clear();
        params.put(3, R.dimen.stamp_edit_icon_margin_bottom);
        LayoutParamsUtils.updateLayoutParams(resources, this.toolTab, params);

        params.clear();
        params.put(4, R.dimen.stamp_edit_icon_edge);
        params.put(5, R.dimen.stamp_edit_icon_edge);
        LayoutParamsUtils.updateLayoutParams(resources, this.resetButton, params);

        // This last group is shared by three buttons, so rotate, remove and add-image get
        // identical sizes.
        params.clear();
        params.put(4, R.dimen.stamp_edit_icon_edge);
        params.put(5, R.dimen.stamp_edit_icon_edge);
        params.put(0, R.dimen.x76);
        LayoutParamsUtils.updateLayoutParams(resources, this.rotateButton, params);
        LayoutParamsUtils.updateLayoutParams(resources, this.removeButton, params);
        LayoutParamsUtils.updateLayoutParams(resources, this.addImageButton, params);
    }

    private ImageView cancelButton;
    private ImageView confirmButton;
    private StampEditView stampEditView;

    private ImageView resetButton;
    private ImageView rotateButton;
    private ImageView removeButton;
    private ImageView addImageButton;

    private void bindViews() {
        // The remaining ImageView fields are declared below onConfigurationChanged but are filled
        // here.
        this.cancelButton = findViewById(R.id.iv_cancel);
        this.confirmButton = findViewById(R.id.iv_confirm);
        this.stampEditView = findViewById(R.id.view_stamp_edit);
        this.toolTab = findViewById(R.id.tool_tab);
        this.resetButton = findViewById(R.id.iv_reset);
        this.removeButton = findViewById(R.id.iv_remove);
        this.rotateButton = findViewById(R.id.iv_rotate);
        this.addImageButton = findViewById(R.id.iv_add_img);
        this.stampPanel = findViewById(R.id.stampPanel);
    }

    private void setListeners() {
        this.cancelButton.setOnClickListener(this);
        this.confirmButton.setOnClickListener(this);
        this.resetButton.setOnClickListener(this);
        this.rotateButton.setOnClickListener(this);
        this.addImageButton.setOnClickListener(this);
        this.removeButton.setOnClickListener(this);

        this.stampPanel.setPanelListener(this);
    }

    /**
     * Reads the note, image and stamps passed in the intent and listens for the sticky
     * bitmap event that supplies the foreground and background.
     */
    private void initData() {
        if (this.getIntent().hasExtra(EXTRA_NOTE)) {
            this.noteUuid = this.getIntent().getStringExtra(EXTRA_NOTE);
            this.note = NoteDbHelper.getNoteByUuid(this.noteUuid);
            // Defaults to 0 when the note is present but no background type is passed, replacing
            // the -1 initial value.
            this.bgImgType = this.getIntent().getIntExtra(EXTRA_BG_IMG_TYPE, 0);
            // Runs before the BitmapHolder subscription, so totalStampCount is known when the
            // watermark decision is made.
            this.loadSavedStamps();
        }

        if (this.getIntent().hasExtra(EXTRA_IMAGE_PATH)) {
            // An image path extra becomes an ordinary stamp, loaded and scaled exactly like a
            // camera or gallery pick.
            Uri bgUri = Uri.parse(this.getIntent().getStringExtra(EXTRA_IMAGE_PATH));
            this.addImageFromUri(bgUri);
        }

        if (this.getIntent().hasExtra(EXTRA_STAMP_LIST)) {
            ArrayList<Stamp> stampArrayList =
                    this.getIntent().getParcelableArrayListExtra(EXTRA_STAMP_LIST);
            this.stampEditView.setStamps(stampArrayList);
        }

        // Sticky subscription: a BitmapHolder posted before this activity started is still
        // delivered. The disposable is kept so onDestroy can cancel it.
        this.addDisposable2(RxBus.getInstance().toObservableSticky(BitmapHolder.class)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(holder -> {
                    this.stampEditView.setForeground(holder.bitmap);
                    this.stampEditView.setBackground(holder.thumbnail);

                    // The watermark is only inserted while saved stamps are still pending. If
                    // every saved stamp had an empty path, onStampSettled already set
                    // allStampsLoaded inside loadStamps, for example 2 of 2, so no watermark is
                    // added.
                    if (holder.watermark != null && !this.allStampsLoaded) {
                        this.pendingBgStamp = new Stamp(new Matrix(), holder.watermark);
                        if (!TextUtils.isEmpty(this.noteUuid)) {
                            this.pendingBgStamp.setNoteUuid(this.noteUuid);
                        }

                        if (this.note != null) {
                            // A user-chosen background path is reduced to its file name before
                            // being mapped to a stamp path by MediaStoreUtils.
                            String bgFileName = this.note.getBgFileName();
                            if (NoteUtils.isUserBackgroundPath(bgFileName)) {
                                bgFileName = NoteUtils.getFileName(bgFileName);
                            }
                            String paperPath = MediaStoreUtils.getStampPath(bgFileName);
                            this.pendingBgStamp.setImgPath(paperPath);
                        }

                        // Removed again once all saved stamps have been loaded.
                        this.stampEditView.insertStamp(this.pendingBgStamp, false, true);
                    }
                    // Clearing the sticky event stops the same bitmaps being delivered to a later
                    // subscriber.
                    RxBus.getInstance().removeStickyEvent(BitmapHolder.class);
                    this.tryStartEnterTransition(this.stampEditView);
                }));
    }

    @Override
    protected void setStatusBarColor(Activity activity) {
        StatusBarUtils.setStatusBarColor(this, R.color.color_ececec);
    }

    private void loadSavedStamps() {
        // Saved stamps are only trusted if they were stored against the note's current background.
        // Example: note bgUpdateTime 2000 and stored 1500 gives shouldUpdate true, so nothing is
        // loaded and deleteIfStale runs. A note bgUpdateTime of 0 never counts as stale.
        this.stampListInfo = StampDbHelper.getStampListInfo(this.noteUuid);
        boolean shouldUpdate =
                this.note != null && this.note.getBgUpdateTime() != 0 && this.stampListInfo != null
                        && this.note.getBgUpdateTime() != this.stampListInfo.getBgUpdateTime();
        if (this.stampListInfo != null && !shouldUpdate) {
            List<Stamp> stampList = this.stampListInfo.getStamps();
            // totalStampCount must be set before loadStamps, because empty-path stamps call
            // onStampSettled synchronously inside it.
            this.totalStampCount = stampList.size();
            this.loadStamps(stampList);
        } else {
            if (this.note != null) {
                StampDbHelper.deleteIfStale(this.noteUuid, this.note.getBgUpdateTime());
            }
            // No Glide callback will fire on this path, so the transition is retried directly.
            this.tryStartEnterTransition(this.stampEditView);
        }
    }

    private void loadStamps(List<Stamp> stampList) {
        int size = ListUtils.sizeOf(stampList);
        for (int i = 0; i < size; ++i) {
            Stamp stamp = stampList.get(i);
            // Each stamp is inserted into the view right after its load is submitted, before its
            // bitmap exists; StampLoadListener fills the bitmap in later.
            String path = stamp.getAbsoluteImgPath(this);
            if (TextUtils.isEmpty(path)) {
                // Ignore the stamp if path is empty.
                this.onStampSettled();
                continue;
            }

            LogUtils.debug(TAG, "load stamps: " + stamp.getImgPath() + " , size(" + stamp.getWidth()
                    + ", " + stamp.getHeight() + ")");

            GlideRequest<Bitmap> request = GlideApp.with(this).asBitmap();
            Object src = path;
            // Paths carrying a URI scheme are loaded as a Uri; plain paths are passed to Glide as
            // strings.
            if (UriUtils.hasUriScheme(path)) {
                src = Uri.parse(path);
            }

            request.load(src)
                    .useAnimationPool(true)
                    .thumbnail(THUMBNAIL_SCALE)
                    .listener(new StampLoadListener(stamp))
                    .submit();

            // Only the last saved stamp is inserted with both flags true, and a single invalidate
            // follows the loop.
            if (i == size - 1) {
                this.stampEditView.insertStamp(stamp, true, true);
            } else {
                this.stampEditView.insertStamp(stamp, false, false);
            }
        }
        this.stampEditView.invalidate();
    }

    /**
     * Called exactly once per saved stamp: for an empty path, on the first successful resource, or
     * on failure. With three saved stamps, the third call makes 3 == 3, sets allStampsLoaded and
     * drops the watermark stamp.
     */
    private void onStampSettled() {
        this.loadedStampCount++;
        this.allStampsLoaded = this.loadedStampCount == this.totalStampCount;
        if (this.allStampsLoaded && this.pendingBgStamp != null) {
            this.stampEditView.removeStamp(this.pendingBgStamp);
        }
    }

    /**
     * Glide listener for one saved stamp. The settled flag keeps the stamp from being counted
     * twice when Glide calls back more than once, for example a thumbnail followed by the full
     * bitmap.
     */
    private class StampLoadListener implements RequestListener<Bitmap> {
        Stamp stamp;
        boolean settled;

        public StampLoadListener(Stamp stamp) {
            this.stamp = stamp;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target,
                                       DataSource dataSource,
                                       boolean isFirstResource) {
            // Every delivery replaces the stamp's bitmap, so the full image overwrites the
            // quarter-size thumbnail when it arrives.
            this.stamp.setBitmap(resource);
            StampEditActivity.this.stampEditView.invalidate();
            if (isFirstResource) {
                if (!this.settled) {
                    this.settled = true;
                    onStampSettled();
                }
                tryStartEnterTransition(StampEditActivity.this.stampEditView);
            }
            // Returning false lets Glide also pass the resource to its own target.
            return false;
        }

        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                    Target<Bitmap> target, boolean isFirstResource) {
            e.printStackTrace();
            // A failed stamp is removed from the view, and every stored stamp record for the note
            // is deleted.
            StampEditActivity.this.stampEditView.removeStamp(this.stamp);
            StampDbHelper.deleteByNoteUuid(noteUuid);
            if (!this.settled) {
                this.settled = true;
                onStampSettled();
            }
            tryStartEnterTransition(StampEditActivity.this.stampEditView);
            return false;
        }
    }

    private void pickImage(int type) {
        // The stamp count limit is checked before any camera path or picker is created; at 10
        // stamps only a toast is shown.
        if (this.stampEditView.getStamps().size() >= MAX_STAMPS) {
            ToastUtil.makeToastFromResource(this, R.string.drawboard_paper_limit_four_img,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The camera path is created with a millisecond timestamp name even for the gallery route,
        // because onActivityResult requires a non-null cameraPathUri for both.
        this.cameraPathUri = UriUtils.getDefaultAppPathUri(this,
                System.currentTimeMillis() + ".jpg");

        if (type == REQUEST_CAMERA) {
            requestPickImage(this, REQUEST_CAMERA, this.cameraPathUri.getUri());
        } else {
            CommonUtils.startAlbumForResult(this, REQUEST_GALLERY);
        }
    }

    private void resetStamp() {
        this.stampEditView.resetSelectedTransform();
    }

    private void rotateStamp() {
        this.stampEditView.rotateSelected90();
    }

    private void removeSelectedStamp() {
        // The selection is captured before deleteSelected clears it. With nothing selected,
        // nothing is recorded and only deleteSelected runs.
        Stamp selectedStamp = this.stampEditView.getSelected();
        if (selectedStamp != null) {
            if (this.deletedStamps == null) {
                this.deletedStamps = new ArrayList<>();
            }
            this.deletedStamps.add(selectedStamp);
        }
        this.stampEditView.deleteSelected();
    }

    private void addStampFromPanel(StampChoosePanel.StickerItem item) {
        if (this.stampEditView.getStamps().size() >= MAX_STAMPS) {
            ToastUtil.makeToastFromResource(this, R.string.drawboard_paper_limit_four_img,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // This subscription is not added to disposables; loadStampBitmap's bindUntilEvent ends it
        // on destroy instead.
        this.loadStampBitmap(item)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap bitmap) throws Exception {
                        Stamp stampAdd = new Stamp(new Matrix(), bitmap);
                        if (!TextUtils.isEmpty(noteUuid)) {
                            stampAdd.setNoteUuid(noteUuid);
                        }
                        // Centres the bitmap on a canvas twice the page size, 1080 x 1512, using
                        // integer division. A 200 x 300 bitmap is moved to (440, 606).
                        stampAdd.translate((PAGE_WIDTH * 2 - bitmap.getWidth()) / 2,
                                (PAGE_HEIGHT * 2 - bitmap.getHeight()) / 2);
                        StampEditActivity.this.stampEditView.insertStamp(stampAdd, true, true);
                    }
                });
    }

    private Observable<Bitmap> loadStampBitmap(StampChoosePanel.StickerItem item) {
        return Observable.just(item)
                .map(new Function<StampChoosePanel.StickerItem, Bitmap>() {
                    @Override
                    public Bitmap apply(@NonNull StampChoosePanel.StickerItem item) throws Exception {
                        // The resource is decoded on an io thread (subscribeOn below); the result
                        // is delivered on the main thread in addStampFromPanel.
                        return BitmapFactory.decodeResource(getResources(), item.getImageResId());
                    }
                })
                .subscribeOn(Schedulers.io())
                .compose(bindUntilEvent(ActivityEvent.DESTROY));
    }

    private void changeBackground(StampChoosePanel.StickerItem item) {
        int type = item.getIndex();
        // Picking the current type again does nothing. bgImgType is updated before the load
        // starts, so it already holds the new type if the load fails.
        if (this.bgImgType != type) {
            this.bgImgType = type;

            Analytics.getInstance().trackBackgroundChanged(type);

            NoteUtils.loadBackgroundResource(this.getApplication(), type, new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                            Target<Bitmap> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target,
                                               DataSource dataSource,
                                               boolean isFirstResource) {
                    // Returning true means the bitmap is applied only here, and Glide does not
                    // also hand it to its target.
                    StampEditActivity.this.stampEditView.setBackground(resource);
                    return true;
                }
            });
        }
    }

    private void onAddImageClicked() {
        if (this.stampEditView.getStamps().size() >= MAX_STAMPS) {
            ToastUtil.makeToastFromResource(this, R.string.drawboard_paper_limit_four_img,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Same limit check and timestamped camera path as pickImage, but the user chooses the
        // source from an action sheet.
        this.cameraPathUri = UriUtils.getDefaultAppPathUri(this,
                System.currentTimeMillis() + ".jpg");

        this.showImageSourceDialog(this, REQUEST_CAMERA, REQUEST_GALLERY, this.cameraPathUri.getUri());
    }

    public AlertView showImageSourceDialog(Activity activity,
                                           int requestCodeCamera,
                                           int requestCodeGallery,
                                           Uri filePath) {
        // Item 0 starts the camera through requestPickImage and item 1 opens the album. Only the
        // album launch catches ActivityNotFoundException, which is logged.
        AlertView actionSheet = new AlertView(null, null, activity.getString(R.string.common_cancel),
                null,
                new String[] {activity.getString(R.string.drawboard_paper_style_take_photo),
                        activity.getString(R.string.drawboard_paper_style_photo_album)},
                activity, AlertView.ActionSheetStyle.ActionSheet,
                new AlertViewListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        if (position == 0) {
                            requestPickImage(activity, requestCodeCamera, filePath);
                        } else if (position == 1) {
                            try {
                                CommonUtils.startAlbumForResult(activity, requestCodeGallery);
                            } catch (ActivityNotFoundException e) {
                                LogUtils.error(TAG, "onItemClick: " + e.getMessage());
                            }
                        }
                    }
                });
        actionSheet.show();
        return actionSheet;
    }

    public void requestPickImage(Activity activity, int requestCode, Uri filePath) {
        String[] permissions = PermissionUtils.cameraPermissions;
        // When permissions are missing on API 23 and later, the prompt is shown and
        // onRequestPermissionsResult starts the camera afterwards. Below API 23, a missing
        // permission leads to no action.
        if (hasPermissions(activity, permissions)) {
            CommonUtils.startCameraForResult(activity, requestCode, filePath);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.requestPermissions(permissions, REQUEST_PERMISSIONS);
            }
        }
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        // Returning from another activity is one more chance to start the postponed transition.
        this.tryStartEnterTransition(this.stampEditView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick is only logged; no stamp is added.
        if (resultCode != RESULT_OK) {
            LogUtils.debug(TAG, "canceled or other exception!");
        } else {
            if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY) {
                return;
            }
            if (this.cameraPathUri == null) {
                return;
            }
            // Camera results are read from the prepared file Uri; gallery results use the Uri in
            // the returned intent.
            Uri targetUri = cameraPathUri.getUri();
            if (requestCode == REQUEST_GALLERY) {
                targetUri = data.getData();
            }
            if (targetUri == null) {
                return;
            }
            this.addImageFromUri(targetUri);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS) {
            // On a grant, the camera starts with REQUEST_CAMERA and the stored cameraPathUri,
            // whatever request code requestPickImage was given. On a denial, only a toast is
            // shown.
            if (hasPermissions(this, PermissionUtils.cameraPermissions)) {
                Analytics.getInstance().trackCameraPermissionGranted();
                PathUri pathUri = this.cameraPathUri;
                if (pathUri != null) {
                    CommonUtils.startCameraForResult(this, REQUEST_CAMERA, pathUri.getUri());
                }
            } else {
                CommonUtils.showCameraPermissionToast(this);
            }
        }
    }

    private void addImageFromUri(Uri targetUri) {
        // The stamp is added with only its path, so it is in the view before its bitmap loads; a
        // failed load removes it again.
        final Stamp stamp = new Stamp();
        stamp.setImgPath(targetUri.toString());
        if (!TextUtils.isEmpty(this.noteUuid)) {
            stamp.setNoteUuid(this.noteUuid);
        }
        this.stampEditView.addStamp(stamp);
        GlideApp.with(this).asBitmap()
                .load(targetUri)
                .override(PAGE_WIDTH * 2, PAGE_HEIGHT * 2)
                .useAnimationPool(true)
                .listener(new RequestListener<Bitmap>() {
                    int count;
                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model,
                                                   Target<Bitmap> target,
                                                   DataSource dataSource,
                                                   boolean isFirstResource) {
                        stamp.setBitmap(resource);
                        // The transform is rebuilt on each delivery. The longer side is fitted to
                        // the page: a 1080 x 720 image gets scale 540/1080 = 0.5, giving 540 x
                        // 360, placed at (270, 576). An 800 x 1200 image gets 756/1200 = 0.63,
                        // giving 504 x 756, placed at (288, 378).
                        stamp.resetMatrix();
                        float scale;
                        if (resource.getWidth() >= resource.getHeight()) {
                            scale = PAGE_WIDTH / (float) resource.getWidth();
                        } else {
                            scale = PAGE_HEIGHT / (float) resource.getHeight();
                        }
                        stamp.setInitialScale(scale);
                        stamp.scale(scale, 0f, 0f);
                        float originX = (PAGE_WIDTH * 2 - resource.getWidth() * scale) / 2f;
                        float originY = (PAGE_HEIGHT * 2 - resource.getHeight() * scale) / 2f;
                        stamp.translate(originX, originY);

                        StampEditActivity.this.stampEditView.invalidate();
                        tryStartEnterTransition(StampEditActivity.this.stampEditView);

                        ++this.count;
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target,
                 boolean isFirstResource) {
                        ToastUtil.makeToastFromResource(StampEditActivity.this, R.string.drawboard_paper_failed_upload, Toast.LENGTH_LONG).show();
                        // On failure, a toast is shown and the placeholder stamp is removed, so no
                        // bitmap-less stamp stays in the view.
                        StampEditActivity.this.stampEditView.removeStamp(stamp);
                        tryStartEnterTransition(StampEditActivity.this.stampEditView);
                        return false;
                    }
                })
                .submit();
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0, 0 disables the default exit animation for every finish path.
        this.overridePendingTransition(0, 0);
    }

    /**
     * Posts an empty result for the note and closes without saving.
     */
    void discardAndExit() {
        // Posts a sticky ImageEntry with the note UUID and both bitmaps null. Stamps recorded in
        // deletedStamps are left untouched because StampSaveSource does not run.
        ImageEntry imageEntry = new ImageEntry(this.noteUuid, null, null);
        RxBus.getInstance().postSticky(imageEntry);
        this.setResult(RESULT_CANCELED);
        this.finish();
    }

    @Override
    public void onBackPressed() {
        // Back behaves exactly like the cancel button.
        this.discardAndExit();
    }

    private void tryStartEnterTransition(View sharedView) {
        // The transition starts only if the view is already laid out, and then only on the next
        // pre-draw pass. The listener removes itself so it fires once. A call made before layout
        // does nothing; the timer in onResume retries one second later.
        if (!this.enterTransitionDone && sharedView.isLaidOut()) {
            sharedView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    sharedView.getViewTreeObserver().removeOnPreDrawListener(this);
                    StampEditActivity.this.startPostponedEnterTransition();
                    LogUtils.debug(TAG, "start postponed enter transition");
                    StampEditActivity.this.enterTransitionDone = true;
                    return true;
                }
            });
        } else {
            // In debug builds, an early call prints a stack trace showing which caller tried
            // before layout; the transition itself is unaffected.
            if (AppConfig.isDebugMode() &&!this.enterTransitionDone) {
                LogUtils.debug(TAG, "NOT_ENTER_TRANSITION: isEntered = "
                        + this.enterTransitionDone
                        + ", isSharedElementLaidOut: " + sharedView.isLaidOut());
                new Exception(TAG + ": NOT A BUG").printStackTrace();
            }
        }
    }

    private void addDisposable2(Disposable disposable) {
        // Created lazily so activities that never subscribe allocate no container.
        if (this.disposables == null) {
            this.disposables = new CompositeDisposable();
        }
        this.disposables.add(disposable);
    }

    @Override
    protected void onDestroy() {
        if (this.disposables != null && !this.disposables.isDisposed()) {
            this.disposables.dispose();
        }
        UiUtils.removeActivityFromTransitionManager(this);
        // The ImageEntry posted by confirm or discard stays sticky only until this activity is
        // destroyed.
        RxBus.getInstance().removeStickyEvent(ImageEntry.class);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Retries the postponed enter transition once the view had time to lay out.
        Observable.timer(1000L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long ticks) {
                        tryStartEnterTransition(StampEditActivity.this.stampEditView);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. Each tool button records its analytics event before acting;
        // cancel records none.
        if (v.getId() == R.id.iv_cancel) {
            this.discardAndExit();
        } else if (v.getId() == R.id.iv_confirm) {
            Analytics.getInstance().trackConfirmClick();
            this.confirm();
        } else if (v.getId() == R.id.iv_reset) {
            Analytics.getInstance().trackResetClick();
            this.resetStamp();
        } else if (v.getId() == R.id.iv_rotate) {
            Analytics.getInstance().trackRotateClick();
            this.rotateStamp();
        } else if (v.getId() == R.id.iv_add_img) {
            Analytics.getInstance().trackAddImageClick();
            this.onAddImageClicked();
        } else if (v.getId() == R.id.iv_remove) {
            Analytics.getInstance().trackRemoveClick();
            this.removeSelectedStamp();
        }
    }

    private void confirm() {
        // Without a note UUID, the confirm button does nothing.
        if (TextUtils.isEmpty(this.noteUuid)) {
            return;
        }
        if (loadingDialog == null) {
            this.loadingDialog = new CommonDialog.CustomProgressDialog(this, true);
            // The non-cancelable dialog blocks input while stamps are saved on the io thread.
            this.loadingDialog.setCancelable(false);
        }
        this.loadingDialog.setMessage(this.getString(R.string.drawboard_saving_note_android));
        this.loadingDialog.show();
        // The stamp list passed here is copied in StampSaveSource, so the io thread works on the
        // stamps as they were when confirm was tapped.
        this.addDisposable2(Observable.create(new StampSaveSource(this.stampEditView.getStamps()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Intent>() {
                    @Override
                    public void accept(Intent intent) {
                        // On success, the result is set before finishing and the dialog is
                        // dismissed afterwards. On error, the activity stays open so the user can
                        // retry.
                        StampEditActivity.this.setResult(RESULT_OK, intent);
                        StampEditActivity.this.finish();
                        if (StampEditActivity.this.loadingDialog != null) {
                            StampEditActivity.this.loadingDialog.dismiss();
                            StampEditActivity.this.loadingDialog = null;
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable error) {
                        error.printStackTrace();
                        LogUtils.info(TAG, "confirm: error = " + error.getMessage());
                        ToastUtil.makeToastFromResource(StampEditActivity.this,
                                R.string.drawboard_recognition_failure_toast, Toast.LENGTH_LONG).show();

                        if (StampEditActivity.this.loadingDialog != null) {
                            StampEditActivity.this.loadingDialog.dismiss();
                            StampEditActivity.this.loadingDialog = null;
                        }
                    }
                })
        );
    }

    @Override
    public void onAddClicked() {
        // The panel's add action goes straight to the camera and its import action to the gallery,
        // both through pickImage's limit check.
        this.pickImage(REQUEST_CAMERA);
    }

    @Override
    public void onImportClicked() {
        this.pickImage(REQUEST_GALLERY);
    }

    @Override
    public void onStampSelected(StampChoosePanel.StickerItem item) {
        // Action 2 adds a stamp, action 3 changes the background.
        if (item.getAction() == 2) {
            // Actions other than 2 and 3 are ignored.
            this.addStampFromPanel(item);
        } else if (item.getAction() == 3) {
            this.changeBackground(item);
        }
    }

    private static void handleDeniedPermissions(Context context, List<String> deniedPermissions) {
        // Exactly three denied permissions gets the combined storage-and-camera message. Otherwise
        // only the first entry decides, and a first entry that matches neither name shows nothing.
        if (deniedPermissions.size() == 3) {
            ToastUtil.makeToastFromResource(context, R.string.system_msg_open_storage_camera_permission_android,
                    Toast.LENGTH_LONG).show();
            Analytics.getInstance().trackStoragePermissionDenied();
            Analytics.getInstance().trackCameraPermissionDenied();

        } else if ("android.permission.READ_EXTERNAL_STORAGE".equals(deniedPermissions.get(0))) {
            ToastUtil.makeToastFromResource(context, R.string.system_msg_open_storage_permission_android,
                    Toast.LENGTH_LONG).show();
            Analytics.getInstance().trackStoragePermissionDenied();
        } else if ("android.permission.CAMERA".equals(deniedPermissions.get(0))) {
            ToastUtil.makeToastFromResource(context, R.string.system_msg_open_camera_permission_android,
                    Toast.LENGTH_LONG).show();
            Analytics.getInstance().trackCameraPermissionDenied();
        }
    }

    // :-- Asynchronously save stamp set. --:

    private class StampSaveSource implements ObservableOnSubscribe<Intent> {
        /**
         * Snapshot of the view's stamps, taken on the main thread when confirm is tapped.
         */
        private List<Stamp> stamps;

        public StampSaveSource(List<Stamp> stamps) {
            this.stamps = new ArrayList<>(stamps);
        }

        private void emitEmptyResult(ObservableEmitter<Intent> e) {
            // With no stamps left, no image is written: the entry carries only the current
            // background, the file name is empty, and the update time is the current clock.
            ImageEntry imageEntry = new ImageEntry(noteUuid, null,
                    StampEditActivity.this.stampEditView.getBackgroundBitmap());
            RxBus.getInstance().postSticky(imageEntry);

            Intent intent = new Intent();
            intent.putExtra(EXTRA_RESULT_IMG_FILE_NAME, "");
            intent.putExtra(EXTRA_RESULT_UPDATE_TIME, System.currentTimeMillis());
            intent.putExtra(EXTRA_RESULT_BG_IMG_TYPE, StampEditActivity.this.bgImgType);
            e.onNext(intent);
            e.onComplete();
        }

        private void saveStampsAndEmit(ObservableEmitter<Intent> e) {
            if (StampEditActivity.this.note != null) {
                // The note's previous background file is deleted before the new image is rendered
                // and saved.
                NoteUtils.deleteBackgroundFile(StampEditActivity.this.note, false);
            }

            Bitmap result = StampEditActivity.this.stampEditView.renderToBitmap();
            ImageEntry imageEntry = new ImageEntry(noteUuid, result,
                    StampEditActivity.this.stampEditView.getBackgroundBitmap());

            RxBus.getInstance().postSticky(imageEntry);
            // A random UUID name gives each save a fresh PNG file rather than overwriting the old
            // one.
            String imageName = UUID.randomUUID().toString() + ".png";
            NoteUtils.saveBitmap(StampEditActivity.this, result, imageName);

            // The returned StampListInfo replaces the field, and its bgUpdateTime becomes the
            // result's update time, tying the saved stamps to that background version for the next
            // loadSavedStamps check.
            StampEditActivity.this.stampListInfo = StampDbHelper.saveStamps(StampEditActivity.this,
                    StampEditActivity.this.stampListInfo, StampEditActivity.this.noteUuid, this.stamps);

            Intent intent = new Intent();
            intent.putExtra(EXTRA_RESULT_IMG_FILE_NAME, imageName);
            intent.putExtra(EXTRA_RESULT_UPDATE_TIME, StampEditActivity.this.stampListInfo.getBgUpdateTime());
            intent.putExtra(EXTRA_RESULT_BG_IMG_TYPE, StampEditActivity.this.bgImgType);
            e.onNext(intent);
            e.onComplete();
        }

        @Override
        public void subscribe(ObservableEmitter<Intent> e) throws Exception {
            // Images of removed stamps are deleted first, on both the empty and the non-empty
            // path.
            if (StampEditActivity.this.deletedStamps != null && !StampEditActivity.this.deletedStamps.isEmpty()) {
                for (Stamp deletedStamp : StampEditActivity.this.deletedStamps) {
                    StampDbHelper.deleteStampImage(deletedStamp);
                }
            }

            // Emptiness is checked on the view's current list, not on the snapshot.
            if (StampEditActivity.this.stampEditView.getStamps().isEmpty()) {
                this.emitEmptyResult(e);
                return;
            }

            try {
                this.saveStampsAndEmit(e);
            } catch (Exception ex) {
                // Failures during rendering or saving reach the error consumer in confirm, which
                // shows a toast and dismisses the dialog.
                e.onError(new Throwable(ex));
            }
        }
    }
}
