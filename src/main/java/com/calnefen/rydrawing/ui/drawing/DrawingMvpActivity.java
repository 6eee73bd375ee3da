/*
 * Runs the drawing board screen. onCreate finds the views, then initData and bindListeners wire
 * them to three sub-presenters (recognitionPresenter, drawingModel, playbackController), which
 * initPresenters creates and links to the base presenter. The activity implements
 * DrawingBoardContract.BoardView, so those presenters drive the widgets through many short
 * callbacks that each hand off to one view or dialog. Pen points from BleManager arrive through
 * onDrawingDataChange, which is registered in onStart and cleared in onDestroy, and go to
 * drawingModel. RxBus and LegacyRxBus events update the stamp layer, device state and pages.
 * Playback swaps the drawing view for displayView, and switchToDisplayMode animates back when
 * playback ends.
 */
package com.calnefen.rydrawing.ui.drawing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.model.BitmapHolder;
import app.data.model.ImageEntry;
import app.data.model.LegacyRxBus;
import app.data.model.RxBus;

import com.airbnb.lottie.LottieAnimationView;
import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.bumptech.glide.Glide;
import com.calnefen.drawinglib.interfaces.IDrawingDataListener;
import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.activity.StampEditActivity;
import com.calnefen.rydrawing.adapter.RecoLanguageAdapter;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.model.PathUri;
import com.calnefen.rydrawing.model.Pen;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.CommonUtils;
import com.calnefen.rydrawing.utils.DeviceProfileUtils;
import com.calnefen.rydrawing.utils.FastClickUtils;
import com.calnefen.rydrawing.utils.LayoutParamsUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.PermissionUtils;
import com.calnefen.rydrawing.utils.ShareHelper;
import com.calnefen.rydrawing.utils.StatusBarUtils;
import com.calnefen.rydrawing.utils.UiUtils;
import com.calnefen.rydrawing.utils.helpers.Analytics;
import com.calnefen.rydrawing.utils.helpers.ClipboardHelper;
import com.calnefen.rydrawing.widget.PaperTabView;
import com.calnefen.rydrawing.widget.ShareFragment;
import com.calnefen.rydrawing.widget.ToastUtil;
import com.calnefen.rydrawing.widget.alertview.AlertView;
import com.calnefen.rydrawing.widget.alertview.AlertViewListener;
import com.calnefen.rydrawing.widget.dialog.CommonDialog;
import com.calnefen.rydrawing.widget.dialog.NoRemindDialog;
import com.calnefen.rydrawing.widget.display.DisplayView;
import com.calnefen.rydrawing.widget.drawingview.DrawingView;
import com.calnefen.rydrawing.widget.drawingview.PenAdjustDialog;
import com.calnefen.rydrawing.widget.drawingview.PenSelectDialog;
import com.calnefen.rydrawing.widget.guideview.GuideCallbacks;
import com.calnefen.rydrawing.widget.guideview.GuideView;
import com.calnefen.rydrawing.widget.pentab.AnimatorEndListener;
import com.calnefen.rydrawing.widget.pentab.PenTabUtils;
import com.calnefen.rydrawing.widget.pentab.PenTabView;
import com.calnefen.rydrawing.widget.pinchview.PreImageView;
import com.calnefen.rydrawing.widget.writing.VerifyShareView;
import com.calnefen.rydrawing.widget.writing.WritingRecognitionView;
import com.trello.rxlifecycle2.android.ActivityEvent;
import com.umeng.socialize.bean.SHARE_MEDIA;

import com.calnefen.rydrawing.model.DefaultColors;

import com.calnefen.rydrawing.ble.event.DeviceStateEvent;
import com.calnefen.rydrawing.ble.event.DeviceSyncEvent;

import io.reactivex.functions.Consumer;

import hwr.HwrService;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import com.calnefen.rydrawing.component.WebService;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Route(path = "/note/draw")
public class DrawingMvpActivity extends BleBaseActivity<DrawingBoardPresenter> implements IDrawingDataListener, View.OnClickListener
                , DisplayView.ProgressListener, DrawingBoardContract.BoardView{
    private static final String TAG = "DrawingActivity";

    /**
     * Extra keys that start and startWithHwr write into the launch Intent; the uuid extra carries
     * the caller's note string.
     */
    public static final String KEY_UUID = "uuid";
    public static final String KEY_UUID_TYPE = "uuidType";
    public static final String KEY_IS_ANNOTATION_MODE = "key_is_annotation_mode";
    public static final String KEY_NOTE_ID = "KEY_NOTE_ID";

    public static final int MODE_NORMAL = 0;

    public static final int MODE_ANNOTATION = 1;

    /**
     * Delay in milliseconds between a camera or album result in onActivityResult and the opening
     * of the stamp editor with that image.
     */
    public static final int DISPLAY_DELAY_MS = 400;

    public static final int ANIMATION_DURATION_MS = 500;

    /**
     * Request codes for startActivityForResult and requestPermissions. onActivityResult and
     * onRequestPermissionsResult switch on them, so each one must stay distinct.
     */
    private static final int REQUEST_CAMERA = 101;

    private static final int REQUEST_ALBUM = 102;

    private static final int REQUEST_STAMP_EDIT = 103;

    private static final int REQUEST_DEFAULT_PEN = 104;

    private static final int REQUEST_LANGUAGE = 105;

    private static final int REQUEST_STORAGE_PERMISSION = 106;

    /**
     * Set by the ARouter injector from the "/hwr/service" route. onConfigurationChanged and
     * showUnsupported check it for null before use, but initData passes it straight to
     * setRecognizeCallback.
     */
    @Autowired(name = "/hwr/service")
    HwrService hwrService;

    private View rootView;

    private RelativeLayout toolBar;

    private TextView titleView;

    private ImageView backButton;

    private ImageView redoButton;

    private ImageView undoButton;

    private DrawingView drawingView;

    private DisplayView displayView;

    private PenTabView penTabView;

    private PaperTabView paperTabView;

    private WritingRecognitionView writingRecognitionView;

    private VerifyShareView verifyShareView;

    private ImageView resetRecognitionButton;

    private ImageView stampEditButton;

    private TextView languageNameView;

    private ImageView languageLogo;

    private RecyclerView languageRecyclerView;

    private RelativeLayout languageListView;

    private RecoLanguageAdapter languageAdapter;

    private LinearLayout titleLanguageLayout;

    private CommonDialog languageDialog;

    private CommonDialog resetDialog;

    private CommonDialog clearAllDialog;

    private AlertView actionSheet;

    private PenSelectDialog penColorPanel;

    private PenAdjustDialog drawingPenDialog;

    private ImageView languageTipArrow;

    private View stampAnchor;

    private View guideUpAnchor;

    private View guideDownAnchor;

    private LinearLayout hwrTipsLayout;

    private ViewStub hwrTipsStub;

    private PreImageView previewImage;

    private ImageView starIcon;

    private GuideView guideUp;

    private GuideView guideDown;

    private GuideView stampAnchorGuide;

    private HandwritingRecognitionPresenter recognitionPresenter;

    /**
     * Holds the step of the guide that is showing: 8 for guideUp and 9 for guideDown.
     * guideListener.onDismiss branches on it to chain the guides.
     */
    private int guideStep;

    /**
     * Set to true when showGuideUp shows a guide. While it is set, onBackPressed ignores back. It
     * is cleared when step 9 is dismissed or when the stamp anchor guide is dismissed while it is
     * showing.
     */
    private boolean guideShowing;

    // 外部通知相关
    private Observable<DeviceSyncEvent> eventSubscription;

    /**
     * RxBus stream of DeviceStateEvent. bindListeners subscribes to it and forwards events to
     * drawingModel only while the activity is resumed.
     */
    private Observable<DeviceStateEvent> stampEventSubscription;

    /**
     * DrawingPresenter created in initPresenters. Page, pen, stamp and save work on the board goes
     * through it.
     */
    private DrawingPresenter drawingModel;

    /**
     * Controls the stroke playback. hasStrokes() decides whether back returns to display mode or
     * goes through refreshView.
     */
    private PlaybackPresenterImpl playbackController;

    private LinearLayout annotationTabLayout;

    /**
     * Selection dots for the annotation marker buttons. In each group, onClick hides the
     * previously selected dot and shows the new one, and selectedColorMarker / selectedSizeMarker
     * track which one is shown.
     */
    private ImageView colorMarkerRed, colorMarkerYellow, colorMarkerGreen;

    private ImageView sizeMarkerSmall, sizeMarkerMedium, sizeMarkerLarge;

    private ImageView selectedColorMarker, selectedSizeMarker;

    /**
     * stampEditButton's visibility, saved when setToolbarItemsVisible(false) hides the button and
     * put back by setToolbarItemsVisible(true). It starts as GONE, so showing the items before any
     * hide leaves the button hidden.
     */
    private int stampEditVisibility = View.GONE;

    private View penTabButton;

    private LottieAnimationView penTabAnimation;

    /**
     * Resting Y and height of penTabButton, read once on its first global layout in findViews.
     * showPenTabAnimation slides the button from penTabY + penTabHeight up to penTabY. Both stay 0
     * until that layout has happened.
     */
    private float penTabY;

    private int penTabHeight;

    private View tabStubWrapper;

    /**
     * Created lazily by createProgressDialog and set back to null by hideProgress once it has been
     * dismissed.
     */
    private CommonDialog.CustomProgressDialog progressDialog;

    /**
     * Set by onConfigurationChanged when the pen dialog is showing. The dialog's dismiss listener
     * reads it, builds a replacement dialog and clears the flag.
     */
    private boolean penDialogReopenPending;

    /**
     * Maps the share panel's index, 0 to 5, to an action, and first passes the same number to
     * recognitionPresenter.setRecognizeMode. Nothing happens without network. An index outside 0
     * to 5 only reads the panel text.
     */
    private VerifyShareView.ShareViewListener shareViewListener = new VerifyShareView.ShareViewListener() {

        @Override
        public void onShareTypeSelected(int index) {
            if(!recognitionPresenter.hasNetwork()){
                return;
            }

            // The panel text is read once, before the switch. Every branch uses this final copy,
            // including the deferred export task in case 5.
            final String text = getSelectedText();
            switch (index) {
                // Copy to clipboard. This is the only branch that hides the recognition panel
                // itself; it then confirms with a short toast.
                case 0x00: {
                    recognitionPresenter.setRecognizeMode(0);
                    ClipboardHelper.copyText(getApplication(), text);
                    writingRecognitionView.hidePanel();
                    ToastUtil.makeToastFromResource(getApplication(),
                            R.string.drawboard_recognition_copy_succeed, Toast.LENGTH_SHORT).show();
                    break;
                }
                case 0x01: {
                    recognitionPresenter.setRecognizeMode(1);
                    ShareHelper.shareTextToPlatform(DrawingMvpActivity.this, text,
                            SHARE_MEDIA.WEIXIN);
                    break;
                }
                case 0x02: {
                    recognitionPresenter.setRecognizeMode(2);
                    // The PDF and text-file exports report through progressDialogListener, so the
                    // loading dialog stays up while they work.
                    ShareHelper.shareNoteAsPdf(DrawingMvpActivity.this, text, null, progressDialogListener);
                    break;
                }
                case 0x03: {
                    recognitionPresenter.setRecognizeMode(3);
                    // The shared text file is named after drawingModel.getFileName().
                    ShareHelper.shareTextFile(DrawingMvpActivity.this, text,
                            drawingModel.getFileName(), progressDialogListener);
                    break;
                }
                case 0x04: {
                    recognitionPresenter.setRecognizeMode(4);
                    ShareHelper.shareTextToPlatform(DrawingMvpActivity.this, text, SHARE_MEDIA.FACEBOOK_MESSAGER);
                    break;
                }
                // The task goes to drawingModel.executeAfterSave together with Schedulers.io().
                // Unlike the other cases, the mode is set and the note is shared from inside that
                // task, not right away.
                case 0x05: {
                    final Runnable exportTask = new Runnable() {
                        @Override
                        public void run() {
                            recognitionPresenter.setRecognizeMode(5);
                            ShareHelper.shareWordAndImage(DrawingMvpActivity.this, text, drawingModel.getNote(), SHARE_MEDIA.EVERNOTE);
                        }
                    };
                    drawingModel.executeAfterSave(Schedulers.io(), exportTask);
                    break;
                }
            }
        }
    };

    /**
     * Share helpers report through this listener. onShow opens the loading dialog with the saving
     * message, and onDismiss closes it through hideProgress.
     */
    private ShareFragment.ShareListener progressDialogListener
            = new ShareFragment.EmptyShareListener() {
        @Override
        public void onShow() {
            DrawingMvpActivity.this.showProgress(R.string.drawboard_saving_note_android);
        }

        @Override
        public void onDismiss() {
            hideProgress();
        }
    };

    /**
     * Chains the two guides. Dismissing step 8 cancels recognition and opens guideDown, which sets
     * step 9. Dismissing step 9 clears guideShowing and calls recognitionPresenter.onFinish(). Any
     * other step does nothing. onShow is empty.
     */
    private GuideCallbacks.Listener guideListener = new GuideCallbacks.Listener() {
        @Override
        public void onDismiss() {
            switch (guideStep) {
                case 8:
                    recognitionPresenter.cancelRecognition();
                    showGuideDown();
                    break;
                case 9:
                    guideShowing = false;
                    recognitionPresenter.onFinish();
                    break;
            }
        }

        @Override
        public void onShow() {
        }
    };

    /**
     * Forwards pen tab events. Pen type, category and color go to drawingModel as setPenSize,
     * setBackground and scrollTo. Playback resume and pause go to playbackController. The
     * list-enabled and playback-start events are ignored.
     */
    private PenTabView.FullPenTabListener penTabListener = new PenTabView.FullPenTabListener() {
        @Override
        public void onShowPenTab() {
            showPenTabAnimation();
        }

        @Override
        public void onPenTypeChanged(int type) {
            drawingModel.setPenSize(type);
        }

        @Override
        public void onCategoryChanged(int category) {
            drawingModel.setBackground(category);
        }

        @Override
        public void onColorChanged(int colorValue, int category) {
            drawingModel.scrollTo(colorValue, category);
        }

        @Override
        public void onPenListEnabledChanged(boolean enabled) {
        }

        @Override
        public void onPlaybackStart() {
        }

        @Override
        public void onPlaybackResume() {
            playbackController.resume();
        }

        @Override
        public void onPlaybackPause() {
            playbackController.pause();
        }
    };

    /**
     * Each finished path goes to recognitionPresenter.addPath. A drawing state change passes the
     * infinite flag and maximum page count to drawingModel.setPageVisible.
     */
    private DrawingView.OnDrawingListener drawingListener = new DrawingView.OnDrawingListener() {
        @Override
        public void onPathAdded(DrawingPath path) {
            recognitionPresenter.addPath(path);
        }

        @Override
        public void onDrawingStateChanged(boolean infinte, int maxPage) {
            drawingModel.setPageVisible(infinte, maxPage);
        }
    };

    /**
     * Paper tab events. Selecting a type sets the eraser size, showing the tab clears the canvas,
     * and hiding it toggles fullscreen, all on drawingModel.
     */
    private PaperTabView.PaperTabListener paperTabListener = new PaperTabView.PaperTabListener() {
        @Override
        public void onTypeSelected(int type) {
            drawingModel.setEraserSize(type);
        }

        @Override
        public void onShown() {
            drawingModel.clearCanvas();
        }

        @Override
        public void onHidden() {
            drawingModel.toggleFullscreen();
        }
    };

    /**
     * 打开画板并开启手写识别
     *
     * @param activity 上下文
     * @param uuid     唯一标识
     */
    public static void startWithHwr(Context activity, String uuid, int uuidType) {
        // Writes the same extras as start plus is_hwr=true. initData reads that flag into
        // recognitionPresenter.setSmartMode.
        Intent intent = new Intent(activity, DrawingMvpActivity.class);
        intent.putExtra(KEY_UUID_TYPE, uuidType);
        intent.putExtra(KEY_UUID, uuid);
        intent.putExtra("is_hwr", true);
        activity.startActivity(intent);
    }

    /**
     * 打开画板
     *
     * @param note
     */
    public static void start(Context context, String note, int uuidType) {
        // Leaves is_hwr unset, so initData's getBooleanExtra falls back to false.
        Intent intent = new Intent(context, DrawingMvpActivity.class);
        intent.putExtra(KEY_UUID_TYPE, uuidType);
        intent.putExtra(KEY_UUID, note);
        context.startActivity(intent);
    }

    /**
     * Clears guideShowing only if the stamp anchor guide was actually showing, but hides the
     * anchor view in every case. onConfigurationChanged and onDestroy call this.
     */
    private void dismissStampAnchorGuide() {
        if (stampAnchorGuide != null) {
            if (stampAnchorGuide.isShowing()) {
                stampAnchorGuide.dismiss();
                guideShowing = false;
            }
        }

        if (stampAnchor != null) {
            stampAnchor.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the same color resource that setStatusBarColor applies, so the root view and the status
     * bar match.
     */
    private int getDarkBackgroundColor() {
        return getResources().getColor(R.color.drawing_activity_background_dark);
    }

    /**
     * Back from the toolbar button. If playback strokes exist it returns to display mode.
     * Otherwise it exits unless recognitionPresenter.handleBackPressed() takes it. Unlike onBackPressed,
     * a showing guide does not block it.
     */
    private void onBackOrExit() {
        if (playbackController.hasStrokes()) {
            switchToDisplayMode();
        } else {
            if (recognitionPresenter.handleBackPressed()) {
                return;
            }
            // refreshView hides the paper tab and shows the pen tab when drawingModel.canUndo() is
            // true. Otherwise it calls drawingModel.stopRecognition().
            refreshView();
        }
    }

    /**
     * The page count picks what to hide: 1 hides the pen tab, and 3 hides the tab stub. Any other
     * count leaves both as they are. showPenTab uses the same two counts in reverse.
     */
    private void refreshPaperTabs() {
        if (drawingModel.getPageCount() == 1) {
            penTabView.hidePenTab();
        } else if (drawingModel.getPageCount() == 3) {
            hideTabStub();
        }
    }

    /**
     * Uses INVISIBLE, so the wrapper keeps its layout space. showPenTabAnimation replays the slide
     * only when the wrapper is not VISIBLE, so this call arms it.
     */
    private void hideTabStub() {
        tabStubWrapper.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds a new PenAdjustDialog on each call without showing it. On dismiss, the dialog's width
     * and alpha go to drawingModel.setZoomAt. Confirming opens the clear-all dialog.
     */
    private void createPenSettingDialog() {
        drawingPenDialog = new PenAdjustDialog(this);
        drawingPenDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                drawingModel.setZoomAt(drawingPenDialog.getPenWidth(),
                        drawingPenDialog.getAlpha());
                // When onConfigurationChanged dismissed a showing dialog, a replacement is built
                // here and the flag is cleared afterwards. The replacement is only built; it is
                // not shown.
                if (penDialogReopenPending) {
                    createPenSettingDialog();
                    penDialogReopenPending = false;
                }
            }
        });

        drawingPenDialog.setConfirmListener(new PenAdjustDialog.ConfirmListener() {
            @Override
            public void onConfirmed() {
                showClearAllConfirm();
            }
        });
    }

    private void initData() {
        Intent intent = getIntent();
        // Passes hwrService without a null check, although other methods check it.
        recognitionPresenter.setRecognizeCallback(hwrService);
        recognitionPresenter.submitRecognition();
        recognitionPresenter.setSmartMode(intent.getBooleanExtra("is_hwr", false));

        // The language list adapter is built from the presenter's languages. A tap passes the row
        // view's tag to recognitionPresenter.onResult.
        languageAdapter = new RecoLanguageAdapter(this, recognitionPresenter.getLanguages());
        languageAdapter.setmOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recognitionPresenter.onResult(view.getTag());
            }
        });
        languageRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        languageRecyclerView.setAdapter(languageAdapter);

        // When drawingModel reports no drawing, the activity finishes before the annotation layout
        // and the memory trim. The recognizer and adapter setup above has already run, and
        // onCreate still goes on to bindListeners after finish().
        if (!drawingModel.isDrawing()) {
            finish();
            return;
        }

        initAnnotationLayout();

        // Clears Glide's in-memory cache when DeviceProfileUtils reports a large memory class of
        // 256 or less. A value of 512, for example, skips the clear.
        if(DeviceProfileUtils.getLargeMemoryClass(this) <= 256) {
            Glide.get(this).clearMemory();
        }
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        undoButton.setOnClickListener(this);
        redoButton.setOnClickListener(this);
        displayView.setOnProgressChangeListener(DrawingMvpActivity.this);

        findViewById(R.id.iv_marker_red).setOnClickListener(this);
        findViewById(R.id.iv_marker_green).setOnClickListener(this);
        findViewById(R.id.iv_marker_yellow).setOnClickListener(this);

        findViewById(R.id.iv_marker_large).setOnClickListener(this);
        findViewById(R.id.iv_marker_medium).setOnClickListener(this);
        findViewById(R.id.iv_marker_small).setOnClickListener(this);

        resetRecognitionButton.setOnClickListener(this);
        stampEditButton.setOnClickListener(this);
        titleLanguageLayout.setOnClickListener(this);

        penTabButton.setOnClickListener(this);

        // The undo and redo buttons are marked selected while the drawing view reports each action
        // as available. showPenToolbar clears both flags.
        drawingView.setUndoListener(new DrawingView.OnUndoListener() {
            @Override
            public void onUndoStateChanged(boolean enabled) {
                undoButton.setSelected(enabled);
            }
        });
        drawingView.setRedoListener(new DrawingView.OnRedoListener() {
            @Override
            public void onRedoStateChanged(boolean enabled) {
                redoButton.setSelected(enabled);
            }
        });
        drawingView.setOnDrawingListener(drawingListener);

        // This is a sticky subscription, so an ImageEntry posted before the activity subscribed is
        // still delivered. It is handled on the main thread until DESTROY. An entry whose
        // thumbnail and watermark are both null is ignored. Otherwise the stamp button is shown
        // exactly when a thumbnail is present.
        RxBus.getInstance().toObservableSticky(ImageEntry.class)
                .compose(this.<ImageEntry> bindUntilEvent(ActivityEvent.DESTROY))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ImageEntry>() {
                    @Override
                    public void accept(ImageEntry imageEntry) throws Exception {
                        if (imageEntry.thumbnail != null || imageEntry.watermark != null) {
                            drawingView.setStampLayer(imageEntry.thumbnail);
                            drawingView.setBackground(imageEntry.watermark);
                            setSaveEnabled(imageEntry.thumbnail != null);
                        }
                    }
                });

        // A non-sticky stream. It has no observeOn, so events are handled on the posting thread,
        // and events that arrive while the activity is not resumed are dropped, not queued.
        stampEventSubscription = RxBus.getInstance()
                .toObservable(DeviceStateEvent.class);
        stampEventSubscription
                .compose(this.<DeviceStateEvent> bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<DeviceStateEvent>() {
            @Override
            public void accept(DeviceStateEvent deviceStateEvent) throws Exception {
                if (!isResumed()) {
                    return;
                }
                drawingModel.handleDeviceState(deviceStateEvent);
            }
        });
        // The same eventSubscription object is later passed to LegacyRxBus.unregister in
        // onResumeCheck and to addSubject in onResumeExtra. Those hooks decide when
        // DeviceSyncEvents reach this subscriber.
        eventSubscription = LegacyRxBus.getInstance().register(DeviceSyncEvent.class);
        eventSubscription.compose(this.<DeviceSyncEvent> bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<DeviceSyncEvent>() {
                    @Override
                    public void accept(DeviceSyncEvent deviceSyncEvent) throws Exception {
                        // Type 1 shows the "cannot sync in real time" toast. Type 2 is skipped
                        // while a recognition result is pending, pastes only when there are no
                        // playback strokes, and refreshes the star. Type 6 adds a page, refreshes
                        // the star and confirms with a toast. Any other type is ignored.
                        switch (deviceSyncEvent.type) {
                            case 1:
                                dismissRecognition();
                                break;
                            case 2:
                                if (recognitionPresenter.hasPendingResult()) {
                                    return;
                                }

                                if(!playbackController.hasStrokes()) {
                                    drawingModel.pasteSelection();
                                }
                                starIcon.setVisibility(drawingModel.getNote().isImportant() ?
                                        View.VISIBLE : View.GONE);
                                break;
                            case 6:
                                drawingModel.addPage();
                                starIcon.setVisibility(drawingModel.getNote().isImportant() ?
                                        View.VISIBLE : View.GONE);
                                ToastUtil.makeToastFromResource(DrawingMvpActivity.this,
                                        R.string.notebook_home_key_notes_alert_ok, Toast.LENGTH_LONG).show();
                                break;
                            default:
                                break;
                        }
                    }
                });

        paperTabView.setPaperTabListener(paperTabListener);

        // Runs last, after initData has set the recognize callback and called submitRecognition.
        recognitionPresenter.closeRecognizer();
        verifyShareView.setOnShareViewListener(shareViewListener);
    }

    /**
     * Created lazily and not cancelable by back. hideProgress drops the instance after dismissing it,
     * so the next show builds a new one.
     */
    private void createProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new CommonDialog.CustomProgressDialog(this, true);
            progressDialog.setCancelable(false);
        }
    }

    /**
     * Builds a new panel on each call. The presenter's default widths are set as max values, its
     * default alphas as min values, and the current pens are loaded. Both listeners hold the
     * activity weakly, so a panel that outlives it does not keep it in memory, and their callbacks
     * then do nothing.
     */
    private void createColorPanel() {
        penColorPanel = new PenSelectDialog(this);
        penColorPanel.setMaxValues(DrawingPresenter.DEFAULT_PEN_WIDTHS);
        penColorPanel.setMinValues(DrawingPresenter.DEFAULT_PEN_ALPHAS);
        penColorPanel.setPens(drawingModel.getPens());
        penColorPanel.setOnPenChangeListener(new PenChangeCallback(this));
        penColorPanel.setOnDismissListener(new PenPanelDismissListener(this));
    }

    /**
     * Moves the pen tab selection and drawingModel's color index to the same index, provided the
     * activity still exists.
     */
    private static class PenChangeCallback implements PenSelectDialog.PenChangeListener {
        private WeakReference<DrawingMvpActivity> activityRef;

        public PenChangeCallback(DrawingMvpActivity activity) {
            activityRef = new WeakReference<DrawingMvpActivity>(activity);
        }

        @Override
        public void onPenChanged(int which) {
            DrawingMvpActivity activity = activityRef.get();
            if (activity != null) {
                activity.penTabView.selectPenType(which);
                activity.drawingModel.setColorIndex(which);
            }
        }
    }

    /**
     * Applies the panel's default pen index as drawingModel's pen type. It reads
     * activity.penColorPanel at dismiss time, which may be a different panel from the dismissed
     * one once onConfigurationChanged has replaced it.
     */
    private static class PenPanelDismissListener implements DialogInterface.OnDismissListener {
        private WeakReference<DrawingMvpActivity> activityRef;

        public PenPanelDismissListener(DrawingMvpActivity activity) {
            activityRef = new WeakReference<DrawingMvpActivity>(activity);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            DrawingMvpActivity activity = activityRef.get();
            if (activity != null) {
                int defaultPenIndex = activity.penColorPanel.getDefaultPenIndex();
                activity.drawingModel.setPenType(defaultPenIndex);
            }
        }
    }

    private void initAnnotationLayout() {
        // Works on a copy of the star icon's current layout params, so the margins set below
        // replace its old margins.
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(starIcon.getLayoutParams());
        // On large screens the left margin is set after the drawing view lays out: centerX minus
        // half the real width. For example, a center of 800 and a width of 1200 give a margin of
        // 200. The listener removes itself, so it runs once per call of this method.
        if (UiUtils.isLargeScreen(getResources())) {
            // set to real drawing area for large screen
            drawingView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            params.setMargins((int)(drawingView.getCenterX()
                                            - drawingView.getRealWidthPixel() / 2.0f),
                                    0, 0, 0);
                            starIcon.setLayoutParams(params);
                            drawingView.getViewTreeObserver().
                                    removeOnGlobalLayoutListener(this);
                        }
                    });
        } else { // below the top toolbar for small screen
            final int topMargin = getResources().getDimensionPixelSize(R.dimen.toolbar_height);
            params.setMargins(0, topMargin, 0, 0);
            starIcon.setLayoutParams(params);
        }

        // The star shows only for notes that drawingModel marks as important. The sync events and
        // switchToDisplayMode apply the same check.
        starIcon.setVisibility(drawingModel.getNote().isImportant() ?
                View.VISIBLE : View.GONE);
    }

    @Override
    protected int getDeviceMode() {
        return 3;
    }

    @Override
    protected void setStatusBarColor(Activity activity) {
        StatusBarUtils.setStatusBarColor(this, R.color.drawing_activity_background_dark);
    }

    private void findViews() {
        // Sets the dark background on the root view in code rather than relying on the layout.
        rootView = findViewById(R.id.rootview);
        rootView.setBackgroundColor(getDarkBackgroundColor());

        toolBar = (RelativeLayout) findViewById(R.id.rlyt_tool_bar);

        titleView = (TextView) findViewById(R.id.tv_title);
        backButton = (ImageView) findViewById(R.id.iv_back);
        redoButton = (ImageView) findViewById(R.id.iv_redo);
        undoButton = (ImageView) findViewById(R.id.iv_undo);
        drawingView = (DrawingView) findViewById(R.id.drawing_view);
        displayView = (DisplayView) findViewById(R.id.display_view);
        penTabView = (PenTabView) findViewById(R.id.pen_tab_view);
        paperTabView = (PaperTabView) findViewById(R.id.rv_replace_paper);
        verifyShareView = (VerifyShareView) findViewById(R.id.writing_share_view);
        previewImage = (PreImageView) findViewById(R.id.preview_img_drawing);

        writingRecognitionView = (WritingRecognitionView) findViewById(R.id.writing_recognition_view);

        guideUpAnchor = findViewById(R.id.view_guide_up);
        guideDownAnchor = findViewById(R.id.view_guide_down);

        hwrTipsStub = (ViewStub) findViewById(R.id.vs_hwr_tips);

        resetRecognitionButton = (ImageView) findViewById(R.id.iv_reset_reco);
        stampEditButton = (ImageView) findViewById(R.id.iv_stamp_edit_btn);
        languageNameView = (TextView) findViewById(R.id.tv_curlanguage_name);
        languageLogo = (ImageView) findViewById(R.id.iv_language_logo_ontitle);
        languageListView = (RelativeLayout) findViewById(R.id.writing_languagelst_view);
        languageRecyclerView = (RecyclerView) findViewById(R.id.writing_languagelst_recycler_view);
        titleLanguageLayout = (LinearLayout) findViewById(R.id.ll_title_language);
        languageTipArrow = (ImageView) findViewById(R.id.iv_langlist_tip);

        stampAnchor = findViewById(R.id.stamp_anchor);
        starIcon = (ImageView) findViewById(R.id.iv_star);

        penTabButton = findViewById(R.id.btn_pen_tab);
        // remember the button's resting position for the slide-in animation
        penTabButton.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                    penTabY = penTabButton.getY();
                    penTabHeight = penTabButton.getHeight();
                    penTabButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

        // 标注模式
        tabStubWrapper = findViewById(R.id.tab_stub_wrapper);
        annotationTabLayout = (LinearLayout) findViewById(R.id.ll_annotation_tab);

        colorMarkerRed = (ImageView) findViewById(R.id.iv_marker_color_point_1);
        colorMarkerYellow = (ImageView) findViewById(R.id.iv_marker_color_point_2);
        colorMarkerGreen = (ImageView) findViewById(R.id.iv_marker_color_point_3);

        sizeMarkerSmall = (ImageView) findViewById(R.id.iv_marker_size_point_1);
        sizeMarkerMedium = (ImageView) findViewById(R.id.iv_marker_size_point_2);
        sizeMarkerLarge = (ImageView) findViewById(R.id.iv_marker_size_point_3);

        // default selected color & size marker
        selectedColorMarker = colorMarkerYellow;
        // Yellow and medium are selected by default, to match what the annotation markers show
        // first.
        selectedSizeMarker = sizeMarkerMedium;
        selectedColorMarker.setVisibility(View.VISIBLE);
        selectedSizeMarker.setVisibility(View.VISIBLE);

        // The Lottie animation is loaded once here, and showPenTabAnimation replays it from
        // progress 0.
        penTabAnimation = (LottieAnimationView) findViewById(R.id.tab_stub_animation);
        penTabAnimation.setAnimation("penBtnAnimation.json");
    }

    /**
     * Sends the note title and background type, plus the image path only when it is non-empty.
     * Drawing input is turned off. onActivityResult turns it back on for a non-OK result.
     */
    private void openStampEditor(@Nullable String photoFilePath) {
        Intent intent = new Intent(this, StampEditActivity.class);
        intent.putExtra("KEY_NOTE", drawingModel.getNoteTitle());
        intent.putExtra("KEY_BG_IMG_TYPE", drawingModel.getNote().getBgImgType());
        if (!TextUtils.isEmpty(photoFilePath)) {
            intent.putExtra("KEY_IMAGE_PATH", photoFilePath);
        }
        drawingView.setInputEnabled(false);
        // The canvas, background and stamp bitmaps go out as a sticky BitmapHolder before the
        // editor starts, so the editor can read it after launch. onDestroy removes that sticky
        // event.
        BitmapHolder holder = new BitmapHolder(drawingView.getBitmap());
        holder.setBitmap(drawingView.getBackgroudBitmap());
        holder.setWatermark(drawingView.getStampBitmap());
        RxBus.getInstance().postSticky(holder);
        startActivityForResult(intent, REQUEST_STAMP_EDIT);
        // Turns off the transition animation for the editor launch.
        overridePendingTransition(0, 0);
    }

    /**
     * Input stays off while the dialog is up, and both buttons turn it back on. The dialog is
     * built once and reused on later calls. It cannot be cancelled with back, so one of the
     * buttons must be pressed.
     */
    private void showClearAllConfirm() {
        drawingView.setInputEnabled(false);
        if (clearAllDialog == null) {
            clearAllDialog = new CommonDialog.Builder(this)
                    .setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                    .setMessage(getString(R.string.drawboard_alert_clear_all_warning))
                    .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            drawingView.setInputEnabled(true);
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            // OK calls drawingModel.pauseDrawing() before input is turned back on.
                            drawingModel.pauseDrawing();
                            drawingView.setInputEnabled(true);
                            dialog.dismiss();
                        }
                    }).create();

            clearAllDialog.setCancelable(false);
        }

        clearAllDialog.show();
    }

    private void showGuideDown() {
        // Step 9 is set before show, so guideListener sees 9 when this guide is dismissed and ends
        // the sequence.
        guideStep = 9;
        guideDown = new GuideView(guideDownAnchor, 9, this, true, guideListener).show();
    }

    private void showPenTab() {
        // A page count of 1 slides the pen list up, and 3 replays the tab stub animation. Other
        // counts do nothing.
        if (drawingModel.getPageCount() == 1) {
            penTabView.slidePenListUp();
        } else if (drawingModel.getPageCount() == 3) {
            showPenTabAnimation();
        }
    }

    private void showPenTabAnimation() {
        // Runs only while the wrapper is not visible, so repeated calls do not restart the slide.
        // For example, with penTabY 1000 and height 120, the button moves from 1120 to 1000 over
        // 400 ms. The Lottie animation restarts from 0 at normal speed.
        if (tabStubWrapper.getVisibility() != View.VISIBLE) {
            tabStubWrapper.setVisibility(View.VISIBLE);
            ObjectAnimator.ofFloat(penTabButton, "Y", penTabY + penTabHeight, penTabY).setDuration(400).start();
            penTabAnimation.setProgress(0.f);
            penTabAnimation.setSpeed(1.f);
            penTabAnimation.playAnimation();
        }
    }

    /**
     * Shown only once, as decided by recognitionPresenter.isCancelled(). guideStep is set after
     * show, so step 8 is in place before the user can dismiss the guide.
     */
    private void showGuideUp() {
        if (!recognitionPresenter.isCancelled()) {
            guideUp = new GuideView(guideUpAnchor, 8, this, true, guideListener).show();
            guideStep = 8;
            guideShowing = true;
        }
    }

    private void toggleLanguageList() {
        // Ignored while the recognition view is showing. The list visibility and the arrow icon
        // change together, using the same pairs as setRetryVisible.
        if (!writingRecognitionView.isShowing()) {
            if (languageListView.getVisibility() == View.VISIBLE) {
                languageListView.setVisibility(View.GONE);
                languageTipArrow.setImageResource(R.drawable.recolang_take_up);
            } else {
                languageListView.setVisibility(View.VISIBLE);
                languageTipArrow.setImageResource(R.drawable.recolang_open);
            }
        }
    }

    /**
     * Scales the drawing view toward the display view's size around its center. The factors are
     * the display dimension divided by the real drawing pixel size. A zoom above 1 is reset to
     * layout first. While the animation runs the toolbar cannot be clicked and the preview
     * receives the current bitmaps. At the end playbackController.showStrokes() runs.
     */
    private void playDisplayZoomAnimation() {
        if (drawingView == null) {
            return;
        }

        if (drawingView.getScale() > 1.f) {
            drawingView.updateLayout(true);
        }

        Animation scaleAnimation = new ScaleAnimation(1.f,
                getResources().getDimensionPixelSize(R.dimen.display_view_width) / drawingView.getRealWidthPixel(),
                1.f, getResources().getDimensionPixelSize(R.dimen.display_view_height) / drawingView.getRealHeightPixel(),
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(200);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                toolBar.setClickable(false);
                previewImage.setImageBitmap(drawingView.getBitmap());
                previewImage.setStampBitmap(drawingView.getStampBitmap());
                previewImage.setBackgroundBitmap(drawingView.getBackgroudBitmap());
                starIcon.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                toolBar.setClickable(true);
                playbackController.showStrokes();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        drawingView.startAnimation(scaleAnimation);
    }

    /**
     * The reverse of the playback swap. Strokes and playback are hidden, the preview is shown, and
     * then the preview scales from its own size up to the real drawing size. When that animation
     * ends, the drawing view returns, the preview hides and the star is restored.
     */
    private void switchToDisplayMode() {
        playbackController.hideStrokes();
        previewImage.setVisibility(View.VISIBLE);
        hidePlayback();

        // post waits until previewImage has been laid out, so getWidth and getHeight reflect the
        // view that was just made visible.
        previewImage.post(new Runnable() {
            @Override
            public void run() {
                Animation animation = new ScaleAnimation(1f, drawingView.getRealWidthPixel()
                        / previewImage.getWidth(), 1f, drawingView.getRealHeightPixel()
                        / previewImage.getHeight(), Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                animation.setDuration(200);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        drawingView.setVisibility(View.VISIBLE);
                        previewImage.setVisibility(View.GONE);
                        starIcon.setVisibility(drawingModel.getNote().isImportant() ?
                                View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                previewImage.startAnimation(animation);
            }
        });

        // Toolbar items come back right away, while the preview animation is still running. The
        // language title stays hidden.
        setToolbarItemsVisible(true);
        titleLanguageLayout.setVisibility(View.GONE);
        penTabView.hideReplay();
        // With an empty selection, only the annotation tabs come back. Otherwise the paper tab
        // shows when undo is possible. If undo is not possible, the pen tab animation ends and
        // showPenTab runs 200 ms later.
        if (drawingModel.isSelectionEmpty()) {
            onSaveEnd();
            return;
        }

        if (drawingModel.canUndo()) {
            paperTabView.show();
        } else {
            penTabView.endAnimation();
            postDelayedOnUi(new Runnable() {
                @Override
                public void run() {
                    showPenTab();
                }
            }, 200);
        }
    }

    private void setToolbarItemsVisible(boolean visible) {
        // Hiding uses INVISIBLE, so the title and buttons keep their space. The stamp button uses
        // GONE instead, and its previous state is saved. Hiding twice in a row saves GONE, so the
        // next show leaves the stamp button hidden.
        final int state = visible ? View.VISIBLE : View.INVISIBLE;

        titleView.setVisibility(state);
        redoButton.setVisibility(state);
        undoButton.setVisibility(state);
        backButton.setVisibility(state);

        if (!visible) {
            stampEditVisibility = stampEditButton.getVisibility();
            stampEditButton.setVisibility(View.GONE);
        } else {
            stampEditButton.setVisibility(stampEditVisibility);
        }
    }

    /**
     * Back is ignored on fast repeat taps, while a guide shows, and while
     * recognitionPresenter.handleBackPressed() takes it. With playback strokes it returns to display mode
     * instead of exiting.
     */
    @Override
    public void onBackPressed() {
        if (FastClickUtils.isFastClickDefault()) {
            return;
        }
        if (guideShowing) {
            return;
        }
        if (recognitionPresenter.handleBackPressed()) {
            return;
        }
        if (playbackController.hasStrokes()) {
            switchToDisplayMode();
        } else {
            refreshView();
        }
    }

    @Override
    public void onClick(View v) {
        // Uses the same FastClickUtils debounce as onBackPressed, so a quick second tap on any
        // bound view is dropped.
        if (FastClickUtils.isFastClickDefault()) {
            return;
        }

        if (v.getId() == R.id.iv_back) {
            Analytics.getInstance().trackBackClick();
            onBackOrExit();
        } else if (v.getId() == R.id.iv_undo) {
            // The undo button calls drawingModel.commitChanges and the redo button calls
            // saveDrawing. The drawing view's own undo and redo are reached through showSaving and
            // hideKeyboard.
            drawingModel.commitChanges();
        } else if (v.getId() == R.id.iv_redo) {
            drawingModel.saveDrawing();
        } else if (v.getId() == R.id.iv_close_tips) { // Hwr Tips Dismiss
            recognitionPresenter.retryRecognition();
        } else if (v.getId() == R.id.iv_reset_reco) { // Hwr reset
            recognitionPresenter.loadLanguages();
        } else if (v.getId() == R.id.ll_title_language) { // Show Hwr Language List
            toggleLanguageList();
        } else if (v.getId() == R.id.iv_stamp_edit_btn) { // Stamp button
            Analytics.getInstance().trackStampEditClick();
            openStampEditor(null);
        } else if (v.getId() == R.id.btn_pen_tab) { // drawing tool bar
            // Sets page index 1 and hides the tab stub before showPenTab. showPenTab then picks
            // its action from getPageCount.
            drawingModel.setPageIndex(1);
            hideTabStub();
            showPenTab();
        }

        // marker point clicked events

        // size marker point events
        else if (v.getId() == R.id.iv_marker_large) {
            // Each size branch sends one MARKER_SIZES entry to drawingModel.setScale and moves the
            // visible size dot. The dot is swapped only when a different one is chosen, so a
            // repeated tap leaves it as it is.
            drawingModel.setScale(DefaultColors.MARKER_SIZES[2]);

            if (selectedSizeMarker != sizeMarkerSmall) {
                selectedSizeMarker.setVisibility(View.INVISIBLE);
                selectedSizeMarker = sizeMarkerSmall;
                selectedSizeMarker.setVisibility(View.VISIBLE);
            }
        } else if (v.getId() == R.id.iv_marker_medium) {
            drawingModel.setScale(DefaultColors.MARKER_SIZES[1]);

            if (selectedSizeMarker != sizeMarkerMedium) {
                selectedSizeMarker.setVisibility(View.INVISIBLE);
                selectedSizeMarker = sizeMarkerMedium;
                selectedSizeMarker.setVisibility(View.VISIBLE);
            }
        } else if (v.getId() == R.id.iv_marker_small) {
            drawingModel.setScale(DefaultColors.MARKER_SIZES[0]);

            if (selectedSizeMarker != sizeMarkerLarge) {
                selectedSizeMarker.setVisibility(View.INVISIBLE);
                selectedSizeMarker = sizeMarkerLarge;
                selectedSizeMarker.setVisibility(View.VISIBLE);
            }
        }

        // color marker point events
        else if (v.getId() == R.id.iv_marker_red) {
            // The color branches pass MARKER_COLORS entries 0 to 2 to drawingModel.loadNote and
            // move the color dot in the same way as the size dots.
            drawingModel.loadNote(DefaultColors.MARKER_COLORS[0]);

            if (selectedColorMarker != colorMarkerRed) {
                selectedColorMarker.setVisibility(View.INVISIBLE);
                selectedColorMarker = colorMarkerRed;
                selectedColorMarker.setVisibility(View.VISIBLE);
            }
        } else if (v.getId() == R.id.iv_marker_yellow) {
            drawingModel.loadNote(DefaultColors.MARKER_COLORS[1]);

            if (selectedColorMarker != colorMarkerYellow) {
                selectedColorMarker.setVisibility(View.INVISIBLE);
                selectedColorMarker = colorMarkerYellow;
                selectedColorMarker.setVisibility(View.VISIBLE);
            }
        } else if (v.getId() == R.id.iv_marker_green) {
            drawingModel.loadNote(DefaultColors.MARKER_COLORS[2]);

            if (selectedColorMarker != colorMarkerGreen) {
                selectedColorMarker.setVisibility(View.INVISIBLE);
                selectedColorMarker = colorMarkerGreen;
                selectedColorMarker.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The activity handles this configuration change itself, so every size that depends on
        // resources is applied again by hand below.
        drawingView.updateLayout(true);
        drawingView.setScaleEnabled(true);

        // Each view gets a map from a key that LayoutParamsUtils understands to a dimen resource.
        // The map is cleared between views so one view's entries are not applied to the next.
        final Map<Integer, Integer> layoutParamsMap = new HashMap<>();
        layoutParamsMap.put(4, R.dimen.display_view_width);
        layoutParamsMap.put(5, R.dimen.display_view_height);
        layoutParamsMap.put(1, R.dimen.display_view_margin_top);
        LayoutParamsUtils.updateLayoutParams(getResources(), displayView, layoutParamsMap);

        layoutParamsMap.clear();
        layoutParamsMap.put(5, R.dimen.toolbar_height);
        LayoutParamsUtils.updateLayoutParams(getResources(), toolBar, layoutParamsMap);

        layoutParamsMap.clear();
        layoutParamsMap.put(0, R.dimen.iv_drawing_icon_margin_edge);
        LayoutParamsUtils.updateLayoutParams(getResources(), backButton, layoutParamsMap);

        layoutParamsMap.clear();
        layoutParamsMap.put(2, R.dimen.iv_drawing_icon_margin_between);
        LayoutParamsUtils.updateLayoutParams(getResources(), redoButton, layoutParamsMap);

        layoutParamsMap.clear();
        layoutParamsMap.put(2, R.dimen.iv_drawing_icon_margin_between);
        LayoutParamsUtils.updateLayoutParams(getResources(), undoButton, layoutParamsMap);

        layoutParamsMap.clear();
        layoutParamsMap.put(4, R.dimen.display_view_width);
        layoutParamsMap.put(5, R.dimen.display_view_height);
        LayoutParamsUtils.updateLayoutParams(getResources(), previewImage, layoutParamsMap);

        layoutParamsMap.clear();
        layoutParamsMap.put(4, R.dimen.x89);
        layoutParamsMap.put(5, R.dimen.x52);
        LayoutParamsUtils.updateLayoutParams(getResources(), languageLogo, layoutParamsMap);

        languageNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.langview_textSize_actionsheet_title));
        languageNameView.setPadding(getResources().getDimensionPixelSize(R.dimen.x28), 0, 0, 0);
        languageTipArrow.setPadding(getResources().getDimensionPixelSize(R.dimen.x18), 0, 0, 0);

        layoutParamsMap.clear();
        layoutParamsMap.put(5, R.dimen.note_writing_share_view_height);
        LayoutParamsUtils.updateLayoutParams(getResources(), verifyShareView, layoutParamsMap);

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.note_gallery_title_text_size));

        // The tab stub and pen tab button sizes are applied again only when isToolbarVisible()
        // returns false.
        if(!isToolbarVisible()) {
            layoutParamsMap.clear();
            layoutParamsMap.put(5, R.dimen.note_tab_stub_wrapper_height);
            LayoutParamsUtils.updateLayoutParams(getResources(), tabStubWrapper, layoutParamsMap);

            layoutParamsMap.clear();
            layoutParamsMap.put(4, R.dimen.note_tab_stub_width);
            layoutParamsMap.put(5, R.dimen.note_tab_stub_height);
            LayoutParamsUtils.updateLayoutParams(getResources(), penTabButton, layoutParamsMap);
        }

        // The recycled pool is dropped, the view cache is briefly set to 0, and the adapter is
        // attached again. This keeps rows inflated with the old dimensions from being reused. The
        // cache is then set back to 2.
        languageRecyclerView.getRecycledViewPool().clear();
        languageRecyclerView.setItemViewCacheSize(0);
        languageRecyclerView.setAdapter(languageAdapter);
        languageRecyclerView.setItemViewCacheSize(2);

        initAnnotationLayout();

        // An existing color panel is dismissed and rebuilt but not shown again.
        if (penColorPanel != null) {
            penColorPanel.dismiss();
            createColorPanel();
        }
        // process pen panel
        if (drawingPenDialog != null) {
            // A showing pen dialog is dismissed with a reopen pending, so its dismiss listener
            // first applies width and alpha and then builds the replacement. A hidden dialog is
            // rebuilt directly.
            if (drawingPenDialog.isShowing()) {
                penDialogReopenPending = true;
                drawingPenDialog.dismiss();
            } else {
                createPenSettingDialog();
            }
        }

        if (hwrService != null) {
            hwrService.reset();
        }

        // Both guides are dismissed here without resetting guideStep.
        if (guideDown != null) {
            guideDown.dismiss();
        }

        if (guideUp != null) {
            guideUp.dismiss();
        }

        dismissStampAnchorGuide();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the board is open. findViews must run before initData and
        // bindListeners, because both use the found views.
        UiUtils.setKeepScreenOn(this, true);
        setContentView(R.layout.note_activity_drawing);
        findViews();
        initData();
        bindListeners();
    }

    @Override
    protected void onDestroy() {
        UiUtils.removeActivityFromTransitionManager(this);
        super.onDestroy();
        // Clears the BLE drawing listener that onStart registers, so pen data stops arriving after
        // destroy.
        BleManager.getInstance().setDrawingDataListener(null);
        resetPenTab();
        dismissStampAnchorGuide();
        recognitionPresenter.clearResults();
        LogUtils.info(TAG, "destroy");
        // Removes the sticky BitmapHolder posted by openStampEditor, so a later subscriber does
        // not receive stale bitmaps.
        RxBus.getInstance().removeStickyEvent(BitmapHolder.class);
    }

    /**
     * Cancels the pen tab's pending callbacks. The null check covers a destroy that happens before
     * findViews ran.
     */
    private void resetPenTab() {
        if (penTabView != null) {
            penTabView.cancelPendingCallbacks();
        }
    }

    @Override
    public void onDrawingDataChange(int x, int y, int height, long timeMillis) {
        // Each pen point (position, height and time) from BleManager is recorded by drawingModel.
        drawingModel.recordStroke(x, y, height, timeMillis);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Turns off the exit transition when the current page is empty.
        if (drawingModel.isPageEmpty()) {
            overridePendingTransition(0, 0);
        }

        playbackController.pause();
        penTabView.setStoppedState();
        // Schedulers.trampoline() runs the work on the calling thread instead of a background one.
        // The import is queued there before startRecognition is called.
        drawingModel.importImage(Schedulers.trampoline());
        drawingModel.startRecognition();
    }

    /**
     * The result is judged by checking cameraPermissions again, not by grantResults. On success
     * the camera is opened with the model's PathUri and REQUEST_CAMERA, and nothing happens if
     * that PathUri is null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            if (hasPermissions(this, PermissionUtils.cameraPermissions)) {
                Analytics.getInstance().logPermissionGranted();
                // Granted
                PathUri pathUri = drawingModel.getPathUri();
                if (pathUri != null) {
                    CommonUtils.startCameraForResult(this, REQUEST_CAMERA, pathUri.getUri());
                }
            } else {
                // Not granted
                CommonUtils.showCameraPermissionToast(this);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // drawingModel.eraseSelection() runs on every resume, including the first one after
        // onCreate.
        drawingModel.eraseSelection();
    }

    @Override
    protected void onResumeCheck() {
        // Takes eventSubscription off LegacyRxBus. onResumeExtra adds it back. When the base
        // activity calls each hook decides whether sync events are delivered.
        super.onResumeCheck();
        LegacyRxBus.getInstance().unregister(DeviceSyncEvent.class, eventSubscription);
    }

    @Override
    protected void onResumeExtra() {
        super.onResumeExtra();
        LegacyRxBus.getInstance().addSubject(DeviceSyncEvent.class, eventSubscription);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registers for pen data on every start. Only onDestroy clears the listener.
        BleManager.getInstance().setDrawingDataListener(this);
        drawingModel.resumeDrawing();
    }

    @Override
    public void showToast(@StringRes int resId, int duration) {
        showToast(getString(resId), duration);
    }

    @Override
    public void showToast(String message, int duration) {
        ToastUtil.makeToastFromText(this, message, duration).show();
    }

    @Override
    public void onProgress(float percent) {
        // The progress fraction is turned into a whole percent by truncation; 0.456 becomes 45.
        // Only a value of exactly 1.f ends playback, puts the pen tab into its stopped state and
        // returns to display mode.
        penTabView.setPlayBackProgress((int) (percent * 100));

        if (percent == 1.f) {
            penTabView.setStoppedState();
            switchToDisplayMode();
        }
    }

    @Override
    public void drawStroke(int x, int y, int type, long ms) {
        drawingView.drawBoardPoint(x, y, type, ms);
    }

    @Override
    public void clearText() {
        writingRecognitionView.clearText();
    }

    @Override
    public void clearStrokes() {
        // Calling clearStrokes starts displayView's playback.
        displayView.startPlayback();
    }

    @Override
    protected void initPresenters() {
        super.initPresenters();
        // Creates the three sub-presenters and links them both ways with the base presenter. Each
        // one reports to presenter, and presenter holds all three. The fields must be set before
        // initData or any callback uses them.
        recognitionPresenter = createPresenter(HandwritingRecognitionPresenter.class);
        recognitionPresenter.setOnRecognitionListener(presenter);

        drawingModel = createPresenter(DrawingPresenter.class);
        drawingModel.setOnChangeListener(presenter);

        playbackController = createPresenter(PlaybackPresenterImpl.class);
        playbackController.setDrawingPresenter(presenter);

        presenter.setRecognitionPresenter(recognitionPresenter);
        presenter.setDrawingPresenter(drawingModel);
        presenter.setPlaybackPresenter(playbackController);
    }

    @Override
    protected void destroyPresenters() {
        super.destroyPresenters();
        // Each sub-presenter is detached after the base teardown in super.destroyPresenters().
        recognitionPresenter.detachView();
        drawingModel.detachView();
        playbackController.detachView();
    }

    @Override
    public boolean isProgressShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    @Override
    public void showProgress(int resId) {
        showProgress(getString(resId));
    }

    @Override
    public void showProgress(String message) {
        // Reuses the cached dialog when there is one and only replaces its message.
        createProgressDialog();
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    @Override
    public void hideProgress() {
        // Does nothing when the dialog is not showing, so a dialog that was created but never
        // shown stays cached.
        if (isProgressShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * The REQUEST_CAMERA and REQUEST_ALBUM parameters shadow the class constants, and showPathUri
     * passes those constants in. Row 0 goes through the camera permission check, and row 1 opens
     * the album. If no app can handle the album intent, the exception is logged and nothing else
     * happens.
     */
    public AlertView createPhotoPicker(final Activity activity, final int REQUEST_CAMERA, final int REQUEST_ALBUM,
            final Uri pathUri) {
        AlertView actionSheet = new AlertView(null, null, activity.getString(R.string.common_cancel),
                null, new String[] { activity.getString(R.string.drawboard_paper_style_take_photo),
                activity.getString(R.string.drawboard_paper_style_photo_album) }, activity,
                AlertView.ActionSheetStyle.ActionSheet, new AlertViewListener() {
            @Override
            public void onItemClick(Object object, int position) {
                if (position == 0x00) {
                    requestStoragePermissionAndPick(activity, REQUEST_CAMERA, pathUri);
                } else if (position == 0x01) {
                    try {
                        CommonUtils.startAlbumForResult(activity, REQUEST_ALBUM);
                    } catch (ActivityNotFoundException e) {
                        LogUtils.error(TAG, "onItemClick: " + e.getMessage());
                    }
                }
            }
        });
        actionSheet.show();
        return actionSheet;
    }

    /**
     * Opens the camera directly when the camera permissions are already granted. Otherwise, on API
     * 23 or later, it requests them with REQUEST_STORAGE_PERMISSION, and
     * onRequestPermissionsResult reopens the camera with drawingModel.getPathUri(), not this
     * pathUri. Below API 23 without the permissions, nothing happens.
     */
    public void requestStoragePermissionAndPick(Activity activity, int request, Uri pathUri) {
        String[] permissions= PermissionUtils.cameraPermissions;
        if (hasPermissions(activity, permissions)) {
            CommonUtils.startCameraForResult(activity, request, pathUri);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissions, REQUEST_STORAGE_PERMISSION);
            }
        }
    }

    @Override
    public void showPathUri(PathUri pathUri) {
        // The sheet is kept so hideRecognizing can dismiss it. pathUri is dereferenced here, so
        // callers must pass a non-null value.
        actionSheet = createPhotoPicker(this, REQUEST_CAMERA, REQUEST_ALBUM, pathUri.getUri());
    }

    @Override
    public void showText(String text) {
        writingRecognitionView.setPanelText(text);
    }

    @Override
    public String getSelectedText() {
        return writingRecognitionView.getPanelText();
    }

    @Override
    public boolean isToolbarVisible() {
        Rect r = new Rect();
        Window window = getWindow();
        View decorView = window.getDecorView();
        decorView.getWindowVisibleDisplayFrame(r);
        int width = r.width();

        int height = r.height();

        // Assumes an image whose height is the width scaled by 1512/1080, then adds the minimum
        // pen tab height and the toolbar height. For example, a width of 1080 gives 1512; with
        // dimens of 100 and 150 the total is 1762, so a frame 1920 tall returns true.
        int imgHeight = (int) (width/1080.f*1512.f);

        int toolbarHeight = imgHeight
                + getResources().getDimensionPixelOffset(R.dimen.note_pen_tab_min_height)
                + getResources().getDimensionPixelOffset(R.dimen.toolbar_height);

        return toolbarHeight < height;
    }

    @Override
    public void showRecognitionPanel() {
        // Calling showRecognitionPanel resets the drawing view through resetAll.
        drawingView.resetAll();
    }

    @Override
    public boolean isDialogShowing() {
        return writingRecognitionView.isShowing();
    }

    @Override
    public boolean isRetryVisible() {
        return writingRecognitionView.isExpanded();
    }

    @Override
    public void refreshView() {
        // With undo possible, the paper tab is hidden through its listener and the pen tab shown.
        // Otherwise only drawingModel.stopRecognition() runs.
        if (drawingModel.canUndo()) {
            paperTabView.hideWithListener();
            showPenTab();
        } else {
            drawingModel.stopRecognition();
        }
    }

    @Override
    public boolean isReady() {
        // True while the recognition view is visible. hidePenToolbar returns early in that case.
        return writingRecognitionView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void hideKeyboard() {
        // Calling hideKeyboard performs a redo on the drawing view.
        drawingView.redo();
    }

    @Override
    public void showExitDialog() {
        // Calling showExitDialog finishes the board drawing on the drawing view.
        drawingView.finishBoardDrawing();
    }

    @Override
    public void showSaving() {
        // Calling showSaving performs an undo on the drawing view.
        drawingView.undo();
    }

    @Override
    public void showOverwriteDialog() {
        // Clears both the drawn paths and the undo/redo history of the drawing view.
        drawingView.clearPaths();
        drawingView.clearHistory();
    }

    @Override
    public void dismissRecognition() {
        // Shows the "cannot sync in real time" toast. DeviceSyncEvent type 1 arrives here.
        ToastUtil.showToast(this, R.string.write_board_state_cannot_sync_in_real_time_mode
                , Toast.LENGTH_SHORT);
    }

    @Override
    public void setRecognizeEnabled(boolean enabled) {
        // Enables or disables the undo and redo buttons and the pen tab controls together.
        redoButton.setEnabled(enabled);
        undoButton.setEnabled(enabled);
        penTabView.setControlsEnabled(enabled);
    }

    @Override
    public void showResultPanel() {
        writingRecognitionView.showResultPanel();
    }

    @Override
    public void hideBusy() {
        writingRecognitionView.showResult();
    }

    @Override
    public void showBusy() {
        writingRecognitionView.collapse();
    }

    @Override
    public void showNoNetwork() {
        writingRecognitionView.reset();
    }

    @Override
    public void setPageNumber(int index) {
        // Installs penTabListener again and rebuilds the pen list for the given index. The list is
        // enabled and interactive but not clickable.
        penTabView.setTabListener(penTabListener);
        penTabView.setPenList(PenTabUtils.createPenItemsFor(this, drawingModel.getPens(), index));
        penTabView.setColorPanelType(0);
        penTabView.setPenListEnabled(true);
        penTabView.setPenListClickable(false);
        penTabView.setPenListInteractive(true);
    }

    @Override
    public void setHint(final String text) {
        // Confirming passes the text to recognitionPresenter.onLanguageChanged. Ticking the check
        // box calls onCancel without closing the dialog.
        new NoRemindDialog.Builder(this)
                .setTitle("")
                .setMessage(R.string.drawboard_recognition_change_language)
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
                        recognitionPresenter.onLanguageChanged(text);
                    }
                })
                .setCheckListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        recognitionPresenter.onCancel();
                    }
                })
                .create()
                .show();
    }

    @Override
    public void updatePenStyle(Pen pen, int minSize, int maxSize) {
        // Builds the dialog lazily and only configures it; showMode gets whether the pen type
        // equals 4, and width is set within minSize and maxSize. The dialog is not shown here.
        if (drawingPenDialog == null) {
            createPenSettingDialog();
        }
        drawingPenDialog.showMode(pen.getType() == 4);
        drawingPenDialog.setPenColor(pen.getLineColor());
        drawingPenDialog.setAlpha(pen.getAlpha());
        drawingPenDialog.setPenWidth(pen.getLineWidth(), minSize, maxSize);
    }

    @Override
    public void selectPen(Pen pen) {
        // Applies every attribute of the pen to the drawing view's paint and updates the pen tab's
        // color and category.
        drawingView.setPaintType(pen.getType());
        drawingView.setPaintColor(pen.getLineColor());
        drawingView.setPaintWidth(pen.getLineWidth());
        drawingView.setPaintAlpha(pen.getAlpha());
        penTabView.updateColor(pen.getLineColor(), pen.getColorCategory());
    }

    @Override
    public void showPageNumber(int type) {
        // Builds the color panel lazily, sets its default pen index and picks its mode from
        // drawingModel.isPageLocked for the same value. The panel is not shown here.
        if (penColorPanel == null) {
            createColorPanel();
        }
        penColorPanel.setDefaultPenIndex(type);
        penColorPanel.showMode(drawingModel.isPageLocked(type));
    }

    @Override
    public void showPageAt(int type) {
        penTabView.showPenTabIfFirst(type);
    }

    @Override
    public void showRecognizing() {
        penTabView.slidePenListUp();
    }

    @Override
    public void showErrorRes(int resId) {
        languageLogo.setImageResource(resId);
    }

    @Override
    public void showLanguageList() {
        // Builds a new dialog on each call, and the field is set back to null on dismiss. Download
        // opens the language route for REQUEST_LANGUAGE, and off resets the recognizer. Back and
        // outside touches cannot close it.
        languageDialog = new CommonDialog.Builder(this)
                .setMessage(R.string.drawboard_recognition_judge_language_window_detail)
                .setPositiveButton(R.string.drawboard_recognition_judge_language_window_download,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Analytics.getInstance().logEvent("tap_download_Prompts_language_pack");
                                showLanguageDialog();
                            }
                        })
                .setNegativeButton(R.string.drawboard_recognition_judge_language_window_off,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Analytics.getInstance().logEvent("tap_cancel_Prompts_language_pack");
                                recognitionPresenter.resetRecognizer();
                            }
                        })
                .create();
        languageDialog.setCancelable(false);
        languageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                languageDialog = null;
            }
        });
        languageDialog.setCanceledOnTouchOutside(false);
        languageDialog.show();
    }

    @Override
    public void hidePlayback() {
        displayView.setVisibility(View.GONE);
        // Besides hiding displayView, release() is called on it. showRecognizedStrokes loads it
        // again before the next playback.
        displayView.release();
    }

    @Override
    public Bitmap getCanvasBitmap() {
        return drawingView.getBitmap();
    }

    @Override
    public void showRecognizedText(String text) {
        languageNameView.setText(text);
    }

    @Override
    public void showTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public Intent createResultIntent() {
        // Returns the launching Intent itself, so extras a caller adds go onto that same object.
        return getIntent();
    }

    @Override
    public void showUnsupported() {
        // Does nothing without hwrService. The dialog's button opens the "/web/service" route's
        // service when that route resolves to one.
        if (hwrService != null) {
            hwrService.showDownloadDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    WebService webService = (WebService)
                            ARouter.getInstance().build("/web/service").navigation();
                    if (webService != null) {
                        webService.start();
                    }
                }
            });
        }
    }

    @Override
    public void hideUnsupported() {
        writingRecognitionView.dismiss();
    }

    @Override
    public void showRecognizedStrokes(List<DrawingPath> paths) {
        // Swaps to playback: the drawing view, star and toolbar items are hidden. The tab branches
        // match setProgressVisible(false).
        drawingView.setVisibility(View.GONE);
        starIcon.setVisibility(View.GONE);
        setToolbarItemsVisible(false);

        if (drawingModel.isSelectionEmpty()) {
            onSaveStart();
        } else if (drawingModel.canUndo()) {
            paperTabView.hide();
        } else {
            refreshPaperTabs();
        }

        // The pen tab enters its playing state at 0%. onProgress moves it forward and returns to
        // display mode at 1.0.
        penTabView.showReplay();
        penTabView.setPlayingState();
        penTabView.setPlayBackProgress(0);
        // Input is turned off only around the canvas snapshot and turned back on right after it.
        drawingView.setInputEnabled(false);
        displayView.setSnapshot(drawingView.getBitmap());
        drawingView.setInputEnabled(true);
        // The paths play over that snapshot using the current page and file path, and then
        // playback starts.
        displayView.load(paths, drawingModel.getCurrentPage(), drawingModel.getFilePath());
        displayView.setVisibility(View.VISIBLE);
        displayView.startPlayback();
    }

    @Override
    public void setResultData(int resultCode, Intent data) {
        setResult(resultCode, data);
    }

    @Override
    public void setEditable(boolean editable) {
        if (editable) {
            redoButton.setVisibility(View.VISIBLE);
            undoButton.setVisibility(View.VISIBLE);
        } else {
            // Non-editable hides undo and redo with GONE, so they free their space.
            // setToolbarItemsVisible uses INVISIBLE instead.
            redoButton.setVisibility(View.GONE);
            undoButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void setButtonEnabled(boolean enabled) {
        // Enabled shows the reset button and the language title on a light toolbar. Disabled also
        // closes the language list and removes the toolbar background.
        if (enabled) {
            resetRecognitionButton.setVisibility(View.VISIBLE);
            titleLanguageLayout.setVisibility(View.VISIBLE);
            toolBar.setBackgroundColor(ContextCompat.getColor(this, R.color.color_ececec));
        } else {
            resetRecognitionButton.setVisibility(View.GONE);
            titleLanguageLayout.setVisibility(View.GONE);
            languageListView.setVisibility(View.GONE);
            toolBar.setBackground(null);
        }
    }

    @Override
    public void setRetryVisible(boolean visible) {
        if (visible) {
            languageListView.setVisibility(View.VISIBLE);
            languageTipArrow.setImageResource(R.drawable.recolang_open);
        } else {
            languageListView.setVisibility(View.GONE);
            languageTipArrow.setImageResource(R.drawable.recolang_take_up);
        }
    }

    @Override
    public void hideCancel() {
        // Calling hideCancel only refreshes the language list rows.
        languageAdapter.notifyDataSetChanged();
    }

    @Override
    public void hideRecognizing() {
        // Dismisses the photo picker sheet stored by showPathUri, if it is showing.
        if (actionSheet != null) {
            if (actionSheet.isShowing()) {
                actionSheet.dismiss();
            }
        }
    }

    @Override
    public void setSaveEnabled(boolean enabled) {
        // The sticky ImageEntry subscription also calls this. A later setToolbarItemsVisible(true)
        // puts back the visibility it saved earlier, which can override what is set here.
        if (enabled) {
            stampEditButton.setVisibility(View.VISIBLE);
        } else {
            stampEditButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void setUndoEnabled(boolean enabled) {
        drawingView.setInputEnabled(enabled);
    }

    @Override
    public void showLanguageDialog() {
        // The result comes back in onActivityResult under REQUEST_LANGUAGE.
        ARouter.getInstance().build("/hwr/language").navigation(this, REQUEST_LANGUAGE);
    }

    @Override
    public void dismissLanguageDialog() {
        // Hides the tips stub, or the tips layout once it has been inflated. The null check covers
        // calls made before findViews.
        if (hwrTipsStub != null) {
            hwrTipsStub.setVisibility(View.GONE);
        }
    }

    @Override
    public void showEmptyResult() {
        // Builds a new dialog on each call, and the field is set back to null on dismiss. OK
        // refreshes the languages, and Cancel only closes the dialog.
        resetDialog =
                new CommonDialog.Builder(this).setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                        .setMessage(R.string.drawboard_recognition_reset)
                        .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                recognitionPresenter.refreshLanguages();
                            }
                        })
                        .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
        resetDialog.setCancelable(false);
        resetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                resetDialog = null;
            }
        });
        resetDialog.setCanceledOnTouchOutside(false);
        resetDialog.show();
    }

    @Override
    public void showPens(int selection, List<Pen> pens) {
        // The pen tab selection always updates. The color panel gets the new pens only if it has
        // already been built.
        penTabView.selectPenType(selection);
        if (penColorPanel != null) {
            penColorPanel.setPens(pens);
        }
    }

    @Override
    public void showTip() {
        // The first setVisibility on a ViewStub inflates it. The close button and ll_hwr_tips
        // exist only after that, so they are looked up here. hideResultPanel and
        // clearRecognitionView use hwrTipsLayout and need this call first.
        hwrTipsStub.setVisibility(View.VISIBLE);
        findViewById(R.id.iv_close_tips).setOnClickListener(this);

        hwrTipsLayout = (LinearLayout) findViewById(R.id.ll_hwr_tips);
        // The tips start transparent and fade in over 800 ms through hideResultPanel.
        hwrTipsLayout.setAlpha(0);
        hideResultPanel();
    }

    @Override
    public void showPenPanel() {
        // Acts only when undo is possible: the paper tab is hidden through its listener and the
        // pen list slides up.
        if (drawingModel.canUndo()) {
            paperTabView.hideWithListener();
            penTabView.slidePenListUp();
        }
    }

    @Override
    public void hideEmptyResult() {
        // Slides the share view down by the x391 dimension over 300 ms after a 100 ms delay. When
        // the slide ends, the view is gone, input is back on and the presenter is made editable
        // again.
        ObjectAnimator animator = ObjectAnimator.ofFloat(verifyShareView, "TranslationY", 0, UiUtils.getDimension(this
                , R.dimen.x391));
        animator.setDuration(300);
        animator.setStartDelay(100);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                verifyShareView.setVisibility(View.GONE);
                drawingView.setInputEnabled(true);
                presenter.setEditable(true);
            }
        });
        animator.start();
    }

    @Override
    public void hideResultPanel() {
        // Calling hideResultPanel fades the tips layout in to full opacity over 800 ms.
        hwrTipsLayout.animate().alpha(1f).setDuration(800).start();
    }

    @Override
    public void clearRecognitionView() {
        // Calling clearRecognitionView fades the tips layout out over 500 ms; the view stays in
        // place, only transparent.
        hwrTipsLayout.animate().alpha(0f).setDuration(500).start();
    }

    @Override
    public void showIdle() {
        // Slides the share view up from the x285 dimension to 0. It becomes visible when the
        // animation actually starts, after the 100 ms delay.
        ObjectAnimator animator = ObjectAnimator.ofFloat(verifyShareView, "TranslationY",
                UiUtils.getDimension(this, R.dimen.x285), 0);
        animator.setDuration(300);
        animator.setStartDelay(100);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                verifyShareView.setVisibility(View.VISIBLE);
            }
        });
        animator.start();
    }

    @Override
    public void showLoading() {
        // Acts only when recognition is enabled. An empty selection hides the annotation tabs;
        // otherwise the pen tab is made invisible.
        if (recognitionPresenter.isEnabled()) {
            if (drawingModel.isSelectionEmpty()) {
                onSaveStart();
            } else {
                penTabView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void showEmptyState() {
        // Calling showEmptyState shows the "new page added" toast.
        ToastUtil.showToast(this, R.string.drawboard_alert_new_page_success, Toast.LENGTH_SHORT);
    }

    @Override
    public void finishView() {
        // Calling finishView shows the "already a new page" toast.
        ToastUtil.showToast(this, R.string.drawboard_already_new_page, Toast.LENGTH_SHORT);
    }

    @Override
    public void showToolbar() {
        // Resets the drawing layout, shows the paper tab for the current page, then hides the tab
        // that matches the page count.
        drawingView.updateLayout(true);
        paperTabView.showWithType(drawingModel.getCurrentPage());
        refreshPaperTabs();
    }

    @Override
    public void hidePenToolbar() {
        // Ignored while the recognition view is visible or playback strokes exist.
        if (isReady()) {
            return;
        }
        if (playbackController.hasStrokes()) {
            return;
        }
        // Sets page index 3. Then either an open color popup is closed, or the paper tab is hidden
        // with showPenTab running after the hide finishes, or the pen tab is shown directly.
        drawingModel.setPageIndex(3);
        if (penTabView.isColorPopupShowing()) {
            penTabView.dismissColorPopup();
        } else if (drawingModel.canUndo()) {
            paperTabView.hideWithCallback(new Runnable() {
                @Override
                public void run() {
                    showPenTab();
                }
            });
        } else {
            showPenTab();
        }
    }

    @Override
    public void hideLoading() {
        // The failure dialog can be closed only with its button, which also calls
        // recognitionPresenter.hideLanguagePicker().
        CommonDialog.Builder builder = new CommonDialog.Builder(this);
        builder.setMessage(R.string.drawboard_recognition_failure_toast)
                .setConfirmButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        recognitionPresenter.hideLanguagePicker();
                    }
                });
        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void setVerifyShareVisible(boolean visible) {
        verifyShareView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showNoPermission() {
        // Positive opens the default pen screen for REQUEST_DEFAULT_PEN, whose result resets the
        // drawing state, and then calls drawingModel.deletePage(). Negative calls copySelection.
        // The dialog cannot be cancelled any other way.
        Dialog dialog = new CommonDialog.Builder(this).setTitle(R.string.app_setting_default_pen_title)
                .setMessage(R.string.app_setting_default_pen_reset)
                .setPositiveButton(R.string.app_setting_default_pen_reset_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ARouter.getInstance().build("/note/pen/default")
                                .navigation(DrawingMvpActivity.this, REQUEST_DEFAULT_PEN);
                        drawingModel.deletePage();

                    }
                })
                .setNegativeButton(R.string.app_setting_default_pen_no_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        drawingModel.copySelection();
                    }
                }).create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void showThumbnail(Bitmap bitmap) {
        // Hands the bitmap to the drawing view as its pre-bitmap.
        drawingView.setPreBitmap(bitmap);
    }

    @Override
    public void showBitmap(Bitmap bitmap) {
        drawingView.setBackground(bitmap);
    }

    @Override
    public void setNoteTitle(String title) {
        // Calling setNoteTitle sets the drawing view's uuid to the given string.
        drawingView.setUuid(title);
    }

    @Override
    public void refreshResult() {
        writingRecognitionView.refresh();
    }

    @Override
    public void notifyChanged() {
        // Acts only while the pen list is open: the tab's color and category go to drawingModel
        // and the color popup closes.
        if (penTabView.isPenListOpen()) {
            drawingModel.setPenColor(penTabView.getColor(), penTabView.getColorCategory());
            penTabView.dismissColorPopup();
        }
    }

    @Override
    public List<DrawingPath> getStrokes() {
        return drawingView.getPaths();
    }

    @Override
    public void hideTip() {
    }

    @Override
    public void showPenToolbar() {
        // Clears the selected state that the undo and redo listeners in bindListeners set.
        redoButton.setSelected(false);
        undoButton.setSelected(false);
    }

    @Override
    public void setProgressVisible(boolean visible) {
        // Two mirrored three-way branches. Visible gives annotation tabs shown, paper tab shown or
        // pen tab shown. Hidden gives annotation tabs hidden, paper tab hidden or
        // refreshPaperTabs. The empty selection case is checked first, then canUndo.
        if (visible) {
            if (drawingModel.isSelectionEmpty()) {
                onSaveEnd();
            } else if (drawingModel.canUndo()) {
                paperTabView.show();
            } else {
                showPenTab();
            }
        } else {
            if (drawingModel.isSelectionEmpty()) {
                onSaveStart();
            } else if (drawingModel.canUndo()) {
                paperTabView.hide();
            } else {
                refreshPaperTabs();
            }
        }
    }

    @Override
    public void onSaveStart() {
        // Changes visibility only when it differs. onSaveEnd mirrors this by showing the
        // annotation tabs.
        if (annotationTabLayout.getVisibility() != View.GONE) {
            annotationTabLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveEnd() {
        if (annotationTabLayout.getVisibility() != View.VISIBLE) {
            annotationTabLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setLoading(boolean enabled) {
        // Turns touch handling on the drawing view on or off; setUndoEnabled is the call that
        // toggles drawing input.
        drawingView.setTouchEnabled(enabled);
    }

    @Override
    public void hideGuide() {
        // Calling hideGuide pauses playback in displayView.
        displayView.pausePlayback();
    }

    @Override
    public void showPreview(Bitmap bitmap) {
        drawingView.setStampLayer(bitmap);
    }

    @Override
    public void hideToolbar() {
        // Calling hideToolbar opens the stamp editor without an image path.
        openStampEditor(null);
    }

    @Override
    public void clearView() {
        // Hides progress and exits drawing first. An empty page finishes only after the pen tab
        // slides in; otherwise the activity finishes at once.
        hideProgress();
        drawingModel.exitDrawing();
        if (drawingModel.isPageEmpty()) {
            penTabView.animatePenTabIn(new AnimatorEndListener() {
                @Override
                public void onAnimationFinished(Animator animator) {
                    finish();
                }
            });
        } else {
            finish();
        }
    }

    @Override
    public void showPermissionDenied() {
        // Installs the recognition view's listener. Text changes, confirmations, shares and
        // language picks go to recognitionPresenter, and the guide request goes to showGuideUp.
        writingRecognitionView.setWritingRecognitionListener(new WritingRecognitionView.RecognitionListener() {
            @Override
            public void onTextChanged(String text) {
                recognitionPresenter.recognizeText(text);
            }

            @Override
            public void onTextConfirmed(String text) {
                recognitionPresenter.saveRecognizedText(text);
            }

            @Override
            public void onTextShared(String text) {
                recognitionPresenter.setDefaultLanguage(text);
            }

            @Override
            public void onShowGuide() {
                showGuideUp();
            }

            @Override
            public void onLanguageSelected(String text) {
                recognitionPresenter.selectLanguage(text);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.info(TAG, "requestCode = " + requestCode + ", resultCode = " + resultCode);
        // Every non-OK result turns drawing input back on, since openStampEditor and other flows
        // may have turned it off, and then stops.
        if (resultCode != RESULT_OK) {
            LogUtils.debug(TAG, "canceled or other exception!");
            drawingView.setInputEnabled(true);
            return;
        }

        Uri resultUri;
        PathUri pathUri;
        switch (requestCode) {
            case REQUEST_ALBUM:
            case REQUEST_CAMERA:
                // Camera and album share this branch. Both need the model's PathUri to be
                // non-null, even the album, whose URI then comes from data.getData() in place of
                // the PathUri's.
                pathUri = drawingModel.getPathUri();
                if (pathUri == null) {
                    return;
                }
                resultUri = pathUri.getUri();
                if (requestCode == REQUEST_ALBUM) {
                    resultUri = data.getData();
                }

                // The URI string is handed to the stamp editor DISPLAY_DELAY_MS later on the main
                // looper.
                final Handler handler = new Handler(getMainLooper());
                final String path = resultUri.toString();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openStampEditor(path);
                    }
                }, DISPLAY_DELAY_MS);
                break;
            case REQUEST_STAMP_EDIT:
                // The stamp editor's result Intent is passed to drawingModel.handleIntent.
                drawingModel.handleIntent(data);
                break;
            case REQUEST_DEFAULT_PEN:
                // Returning from the default pen screen resets the drawing state.
                drawingModel.resetDrawingState();
                break;
            case REQUEST_LANGUAGE:
                if (recognitionPresenter.isRecognitionReady()) {
                    recognitionPresenter.isEnabled();
                }
                break;
        }
    }

}
