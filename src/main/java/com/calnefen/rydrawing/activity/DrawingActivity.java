package com.calnefen.rydrawing.activity;

import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.f.b.j;
import com.bumptech.glide.l;
import com.calnefen.drawinglib.interfaces.IDrawingDataListener;
import com.calnefen.recokit.BindDeviceTip;
import com.calnefen.recokit.OnRecoResultListener;
import com.calnefen.recokit.RecoLanguageHelper;
import com.calnefen.recokit.RecoManager;
import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.base.DrawingApplication;
import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.account.util.NameFormatter;
import com.calnefen.rydrawing.adapter.RecoLanguageViewAdapter;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.base.LaunchGuard;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.ble.event.DeviceStateEvent;
import com.calnefen.rydrawing.ble.event.DeviceSyncEvent;
import com.calnefen.rydrawing.cloud.model.UserColors;
import com.calnefen.rydrawing.cloud.model.UserConfig;
import com.calnefen.rydrawing.db.CrashLogger;
import com.calnefen.rydrawing.db.FolderDao;
import com.calnefen.rydrawing.db.NoteDao;
import com.calnefen.rydrawing.db.PathStore;
import app.data.model.CachedBitmaps;
import app.data.model.LegacyRxBus;
import app.data.model.RxBus;
import app.data.model.BitmapHolder;
import app.data.model.StatusHolder;
import com.calnefen.rydrawing.event.SplitEvent;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.Pen;
import com.calnefen.rydrawing.model.RecoLanguage;
import com.calnefen.rydrawing.model.RecoResult;
import com.calnefen.rydrawing.permission.PermissionCallback;
import com.calnefen.rydrawing.utils.DeviceProfileUtils;
import com.calnefen.rydrawing.utils.FastClickUtils;
import com.calnefen.rydrawing.utils.FileUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.NetworkUtils;
import com.calnefen.rydrawing.utils.NoteUtils;
import com.calnefen.rydrawing.utils.PreferenceHelper;
import com.calnefen.rydrawing.utils.ResourceHelper;
import com.calnefen.rydrawing.utils.ShareHelper;
import com.calnefen.rydrawing.utils.StatusBarUtils;
import com.calnefen.rydrawing.util.UntitledCounter;
import com.calnefen.rydrawing.utils.helpers.ClipboardHelper;
import com.calnefen.rydrawing.widget.PaperTabView;
import com.calnefen.rydrawing.widget.ShareDialog;
import com.calnefen.rydrawing.widget.ToastUtil;
import com.calnefen.rydrawing.widget.actionsheet.ActionSheetDialog;
import com.calnefen.rydrawing.widget.actionsheet.ActionSheetListener;
import com.calnefen.rydrawing.widget.dialog.CustomDialog;
import com.calnefen.rydrawing.widget.dialog.MessageDialog;
import com.calnefen.rydrawing.widget.dialog.NoRemindDialog;
import com.calnefen.rydrawing.widget.dialog.VideoSaveDialog;
import com.calnefen.rydrawing.widget.display.DisplayView;
import com.calnefen.rydrawing.widget.drawingview.DrawingView;
import com.calnefen.rydrawing.widget.drawingview.PenSelectorDialog;
import com.calnefen.rydrawing.widget.drawingview.PenSizeDialog;
import com.calnefen.rydrawing.widget.guideview.GuideManager;
import com.calnefen.rydrawing.widget.guideview.GuideView;
import com.calnefen.rydrawing.widget.pentab.AnimatorEndListener;
import com.calnefen.rydrawing.widget.pentab.PenTabView;
import com.calnefen.rydrawing.widget.pentab.PenTypes;
import com.calnefen.rydrawing.widget.writing.VerifyShareView;
import com.calnefen.rydrawing.widget.writing.WritingRecognitionView;
import com.calnefen.videokit.listener.VideoSaveProgressListener;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the click listener for every toolbar button, as the board data listener handed to
 * BleManager in onStart, and as the playback progress listener registered on displayView in
 * bindListeners.
 */
public class DrawingActivity extends BaseActivity implements View.OnClickListener,IDrawingDataListener, DisplayView.OnProgressChangeListener {

    /**
     * Intent extra carrying TYPE_OPEN or TYPE_CREATE; initData falls back to TYPE_OPEN when the
     * extra is absent.
     */
    public static final String EXTRA_UUID_TYPE = "uuidType";
    /**
     * With TYPE_OPEN this uuid is looked up through NoteDao; with TYPE_CREATE it is not a note of
     * its own but becomes the new note's parent uuid.
     */
    public static final String EXTRA_UUID = "uuid";
    /**
     * When true, handwriting starts by itself once the note's paths are loaded, the pen tab stays
     * hidden, stopHandwriting keeps the edit buttons hidden, and back saves and leaves the page.
     */
    public static final String EXTRA_IS_HWR = "is_hwr";
    
    /**
     * TYPE_OPEN also picks the exit animation in finishWithResult, the absent pending transition
     * in onPause, and needNotify when saveNote saves.
     */
    public static final int TYPE_OPEN = 0;
    public static final int TYPE_CREATE = 1;
    /**
     * Preference key; once it holds true, changeRecoLanguage switches language without asking. The
     * dialog's checkbox only ever writes true, so unchecking it again never writes false back.
     */
    public static final String KEY_RECO_NO_REMIND = "reco_is_noremind";
    private static final String TAG = "DrawingActivity";
    private static final int REQUEST_CODE_DEFAULT = 100;
    /**
     * The camera result carries no image of its own here; onActivityResult crops from the saved
     * cameraUri instead.
     */
    private static final int REQUEST_CODE_CAMERA = 101;
    /**
     * The album result's data URI is passed straight to the crop screen.
     */
    private static final int REQUEST_CODE_ALBUM = 102;
    /**
     * The crop result's "ImgKey" extra becomes the note's background file name.
     */
    private static final int REQUEST_CODE_CROP = 103;

    private PaperTabView paperTabView;
    private View guideUpView, guideDownView;
    private RecoLanguageViewAdapter languageAdapter;
    private TextView languageNameView;
    private LinearLayout titleLanguageLayout;
    private Boolean languageListShown = false;
    private ImageView languageLogoView;
    private RelativeLayout languageListView;
    private RecyclerView languageRecyclerView;
    private NoRemindDialog languageDialog;
    private ImageView langListTipView;
    private PenTabView penTabView;
    private PenSizeDialog penSizeDialog;

    /**
     * Replaced by a new Note in saveAndNewPage, clearAllNotes and the create branch, so anything
     * that must keep the old note copies the reference first.
     */
    private Note note; // Current note
    private boolean isNewNote;
    /**
     * Paths already persisted for the note. Unsaved strokes live only in drawingView; getAllPaths
     * and getRecoCount count saved paths first and unsaved ones after them.
     */
    private List<DrawingPath> operationPaths; // Saved operation paths
    /**
     * Rebuilt from scratch on every startPlayback, so it only reflects the page at the moment
     * playback began.
     */
    private List<DrawingPath> playbackPaths; // for playback
    /**
     * Set by the pen tab's onCanShowGuide; until then a playback guide made in onProgressChange
     * waits in guidePending.
     */
    private boolean canShowGuide;
    private GuideView guideView;
    /**
     * True when onProgressChange built the step-3 guide before the pen tab allowed guides;
     * onCanShowGuide shows it and clears the flag.
     */
    private boolean guidePending;
    private Observable<DeviceSyncEvent> boardStateObservable;
    private Toast toastRealTimeBlocked, toastAlreadyNew, toastNewPageSuccess;
    /**
     * Read once in initData from EXTRA_UUID_TYPE and never changed afterwards.
     */
    private int openMode;
    /**
     * Set when a never-saved note gets its first paths saved, and after any split attempt.
     * finishWithResult treats it as a change, and notifyDataSaved gives it the highest priority.
     */
    private boolean hasNewSavedContent;
    /**
     * Besides real background changes, saveDrawingData also sets this when paths are added to a
     * note that was already saved, so finishWithResult reports a change in that case too.
     */
    private boolean backgroundChanged;
    /**
     * True only until the first saveAndNewPage. It lets the first new-page request on an opened
     * note start a fresh page even when nothing new was drawn.
     */
    private boolean firstSaveFlag = true;
    private String parentUuid;
    private String[] presetColorNames;
    private String[] colorCategoryNames;
    /**
     * Initial value 0 for a created note, the stored type for an opened one.
     * applyCroppedBackground and copyNoteForDate use -1 for a background taken from a user image
     * file.
     */
    private int bgImgType;
    private List<RecoLanguage> recoLanguages = new ArrayList<>();
    /**
     * Kept in step with the paper tab through its opened and closed callbacks. Many methods check
     * it to decide whether the paper tab or the pen tab is hidden or shown.
     */
    private boolean paperTabOpened;
    /**
     * Text recognized so far for the current RecoResult. A new engine result is appended to it
     * unless recognition is locked, and it replaces it after a reset or a language switch.
     */
    private String recoText = "";
    /**
     * Loaded from the "guid_real_time_HWR" preference and turned on when guide step 15 finishes.
     * While true, opening handwriting shows the tips stub and the step-14 guide is not offered.
     */
    private boolean realTimeHwrEnabled;
    private WritingRecognitionView writingRecognitionView;
    /**
     * True from the end of startHandwriting until stopHandwriting runs outside the gallery mode.
     * Back uses it to close recognition before anything else.
     */
    private boolean recognitionPanelShown;
    private boolean fromHwrGallery;
    /**
     * Set when a new stroke arrives while the panel has real-time recognition on. While set,
     * engine results replace the panel text instead of being appended to recoText.
     */
    private boolean recoLocked = false;
    /**
     * Set just before all paths are recognized again, by the reset dialog or a language switch.
     * The next engine result then replaces the whole text and is stored at once.
     */
    private boolean recoResetPending = false;
    /**
     * Set when a stroke is added while the engine is still busy. The next onResult consumes it and
     * calls resumeRecognize, so strokes are never fed in the middle of a pass.
     */
    private boolean recoStartPending = false;
    /**
     * Stored recognition record for the note. recoNum is how many paths of getAllPaths it covers;
     * lastRecoNum and lastRecoText are a snapshot that cancel and failure paths restore.
     */
    private RecoResult recoResult;
    private String currentLanguage;
    private List<Pen> pens;
    /**
     * Indexed by pen index 0 to 4 and used as the dialogs' maximum width and alpha step; for
     * example pen 1 gets a maximum width of 125 and a step of 1.
     */
    private float[] penMaxWidths;
    private float[] penAlphaSteps;
    /**
     * Pen index that drawingView paints with. It normally equals selectedPenIndex, but when a note
     * opens on index 4, selectedPenIndex keeps its previous value, 0 on a fresh activity.
     */
    private int currentPenType;
    private int selectedPenIndex;
    private boolean isPlayingBack;
    /**
     * Volatile because the save body in saveNote writes it inside an Observable run through
     * subscribeOn, while onPause reads it. Once true, onPause skips its own save; onStart resets
     * it.
     */
    private volatile boolean isSavingNote;
    /**
     * Set by clearAllNotes and consumed by the next save. It stops the cleared page being renamed
     * as untitled, and makes the save post StatusHolder(2) instead of the usual notification.
     */
    private boolean hasClearedPending;
    private String[] penTypeNames;//analysis
    private long saveStartTime;
    /**
     * Already true for a created note. For an opened note the loader sets it after all paths are
     * parsed; playback and the handwriting button wait for it.
     */
    private boolean noteLoaded;
    private boolean playbackRequested; // Play requested before loading note is complete
    /**
     * OR of boardDrawing and penDrawing, kept by onDrawingStateChanged. While true, the tools stay
     * disabled and the back button does nothing.
     */
    private boolean isDrawingInProgress; // Whether any drawing is in progress
    private boolean boardDrawing;
    private boolean penDrawing;
    private VideoSaveDialog videoSaveDialog;
    private Observable<DeviceStateEvent> bleStateObservable;
    /**
     * Exactly three entries. handlePermissionDenied treats a denied list of size three as all of
     * them denied.
     */
    private String[] storagePermissions = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"};
    private ActionSheetDialog videoExportSheet;
    private CustomDialog noSpaceDialog;

    /**
     * Both start true so that no guides appear for notes opened from the recognition gallery;
     * otherwise initData loads them from preferences.
     */
    private boolean hwrGuideShown = true, displayGuideShown = true;
    private GuideManager.OnGuideListener guideListener;
    /**
     * Current step of the guide chain that guideListener advances when a guide completes: 3 then
     * 4, 13 alone, 14 then 15.
     */
    private int guideStep;
    /**
     * While true, onBackPressed returns at once, so the system back key cannot leave the page
     * during a guide.
     */
    private boolean guideShowing;
    private MessageDialog splitDialog;
    private VerifyShareView shareView;
    private ViewStub hwrTipsStub;
    private View closeTipsView;
    private LinearLayout hwrTipsLayout;
    private MessageDialog redoDialog;
    /**
     * Kept so that stopHandwriting can dispose it and the tips fade-out does not run after the
     * panel has closed.
     */
    private io.reactivex.disposables.Disposable hwrTipsTimer;

    /**
     * Saved because the camera writes to this EXTRA_OUTPUT uri; onActivityResult crops from it
     * rather than reading the returned intent.
     */
    private Uri cameraUri;
    private UserColors userColors;
    private PenSelectorDialog penSelectorDialog;

    private ImageView backButton, playButton, hwrButton, redoButton, undoButton,
            saveVideoButton, splitButton, resetRecoButton;
    private DrawingView drawingView;
    private DisplayView displayView;
    private MessageDialog clearAllDialog;
    private MessageDialog.WaitDialog progressDialog;
    private View rootView;
    private RelativeLayout toolBarLayout;
    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, so posts
     * through it run there. refreshLanguageList and switchRecoLanguage rely on this.
     */
    private Handler uiHandler = new Handler();
    private boolean recoNoRemind = false;

    /**
     * Receives every pen tab event. Pen and color changes are pushed to drawingView here and into
     * the shared pens list, which fillNoteState later saves into the note.
     */
    private PenTabView.Listener penTabListener = new PenTabView.Listener() {
        @Override
        public void onColorSelected(int presetIndex, int color, int categoryIndex) {
            // presetIndex and categoryIndex index the string arrays loaded in initData, so both
            // must lie within the resource arrays.
            MobclickAgent.c(DrawingActivity.this,presetColorNames[presetIndex]);
            MobclickAgent.c(DrawingActivity.this,colorCategoryNames[categoryIndex]);
            drawingView.setPaintColor(color);
            // The color is written to every pen, so switching pens afterwards keeps the same
            // color.
            for(int i = 0; i < pens.size(); i ++){
               pens.get(i).setLineColor(color);
               pens.get(i).setColorCategory(categoryIndex);
            }
        }

        @Override
        public void onPenChanged(int penIndex) {
            MobclickAgent.c(DrawingActivity.this,penTypeNames[penIndex]);
            LogUtils.debug(TAG, "onPenChanged  -> " + penIndex);
            // Both fields get the same index here; width and alpha then come from that entry of
            // pens, so pens must hold an entry for each tab index.
            selectedPenIndex = penIndex;
            currentPenType = penIndex;
            drawingView.setPaintType(currentPenType);
            Pen pen = pens.get(selectedPenIndex);
            drawingView.setPaintWidth(pen.getLineWidth());
            drawingView.setPaintAlpha(pen.getAlpha());
        }

        @Override
        public void onPenTabClick(int penIndex) {
            // 101 is the paper style tab
            if(penIndex == 101) {
                enterPaperTab();
            } else if (PenTypes.isSelectorPen(penIndex)) {
                showPenSelector(penIndex);
            } else {
                showPenSizeDialog(penIndex);
            }
        }

        @Override
        public void onColorRoundStateChange(boolean isOpen) {
            LogUtils.debug(TAG,"onColorRoundStateChange"+isOpen);
            // Drawing is off while the color ring is open so that touches on it do not leave
            // strokes.
            drawingView.setDrawEnabled(!isOpen);
        }

        @Override
        public void onPlayClicked() {
            MobclickAgent.c(DrawingActivity.this,"tap_play");
            displayView.play();
            // splitButton's selected state mirrors a paused playback; splitNote refuses to run
            // unless it is selected.
            splitButton.setSelected(false);
        }

        @Override
        public void onPauseClicked() {
            MobclickAgent.c(DrawingActivity.this,"tap_pause");
            displayView.pause();
            // Marking the split button selected here is what lets a paused playback be split.
            splitButton.setSelected(true);
        }

        @Override
        public void onCanShowGuide() {
            LogUtils.debug(TAG, Thread.currentThread().getName());
            // A guide that onProgressChange created before this callback waits in guidePending and
            // is shown here once.
            canShowGuide = true;
            if (guidePending) {
                guideView.show();
                guideShowing = true;
                guidePending = false;
            }
        }
    };

    /**
     * Opens the page with a mode and a uuid; without EXTRA_IS_HWR the recognition gallery behavior
     * stays off.
     */
    public static void start2(Context context, String noteUuid, int type) {
        Intent intent = new Intent(context, DrawingActivity.class);
        intent.putExtra(EXTRA_UUID_TYPE, type);
        intent.putExtra(EXTRA_UUID, noteUuid);
        context.startActivity(intent);
    }

    /**
     * Same as start2, but with EXTRA_IS_HWR set, so handwriting opens once the note has loaded.
     */
    public static void startWithHwr(Context context, String noteUuid, int openMode) {
        Intent intent = new Intent(context, DrawingActivity.class);
        intent.putExtra(EXTRA_UUID_TYPE, openMode);
        intent.putExtra(EXTRA_UUID, noteUuid);
        intent.putExtra(EXTRA_IS_HWR, true);
        context.startActivity(intent);
    }

    /**
     * initViews must run before initData, which writes to the views, and initData before
     * bindListeners, which reads the guide flags initData loads. When LaunchGuard blocks, none of
     * them runs.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_drawing);
        if (!LaunchGuard.isBlocked()) {
            initViews();
            initData();
            bindListeners();
        }
    }

    @Override
    protected void setStatusBarColor(Activity activity) {
        StatusBarUtils.setStatusBarColor(this, R.color.color_ececec);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here routes board points to onDrawingDataChange while the activity is
        // started; onDestroy clears it with null.
        BleManager.getInstance().setDrawingDataListener(this);
        // Clears any flag left by an earlier save, so onPause saves again after the page returns
        // to the foreground.
        isSavingNote = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reselects the pen in the tab on every resume, since currentPenType may have changed
        // through the dialogs.
        penTabView.selectPen(currentPenType);
    }

    @Override
    protected int getTitleBarType() {
        return 3;
    }

    /**
     * Saves the unsaved strokes at once on every pause unless saveNote or a split already owns the
     * save. On success they move into operationPaths and drawingView is emptied, so the next pause
     * does not save them again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Opened notes leave without a transition animation; finishWithResult runs its own exit
        // animation for them.
        if (openMode == TYPE_OPEN) {
            overridePendingTransition(0, 0);
        }
        LogUtils.debug(TAG,"drawing activity onPause: ");
        displayView.pause();
        penTabView.pausePlayback();

        // The flag is set before saving and stays set, so a second pause before onStart does not
        // save twice.
        if (!isSavingNote) {
            isSavingNote = true;
            fillNoteState(note);
            drawingView.setDrawEnabled(false);
            ArrayList<DrawingPath> paths = getCurrentPaths();
            // needNotify is false here, so pausing posts no StatusHolder. For a new note with no
            // strokes the result is false, because saveDrawingData returns !isNewFlag when there
            // are no paths, and isNewNote stays true.
            boolean isSaved = saveDrawingData(note, getDrawingBitmap(), paths, isNewNote, false);
            if (isSaved) {
                // The paths must join operationPaths before drawingView is cleared, since this
                // list holds the only other reference to them.
                operationPaths.addAll(paths);
                drawingView.clearPaths();
                drawingView.clearHistory();
                redoButton.setSelected(false);
                undoButton.setSelected(false);
                isNewNote = false;
            }
            // Drawing is turned back on even when the save failed, so the user can keep working.
            drawingView.setDrawEnabled(true);
        }
        // Colors are saved on every pause, whether or not the note was saved.
        userColors.saveUserColors();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so BleManager no longer calls this destroyed activity.
        BleManager.getInstance().setDrawingDataListener((IDrawingDataListener) null);
        if(penTabView != null){
            penTabView.release();
        }
        RecoManager.getInstance().release();
        // Drops the drawing snapshot that cropBackground posted as a sticky event.
        RxBus.getInstance().removeStickyEvent(BitmapHolder.class);
        System.gc();
    }

    /**
     * Only looks up views; listeners are attached later in bindListeners.
     */
    private void initViews() {
        rootView = findViewById(R.id.rootview);
        toolBarLayout = (RelativeLayout) findViewById(R.id.rlyt_tool_bar);
        backButton = (ImageView) findViewById(R.id.iv_back);
        playButton = (ImageView) findViewById(R.id.iv_play);
        hwrButton = (ImageView) findViewById(R.id.iv_hrw);
        redoButton = (ImageView) findViewById(R.id.iv_redo);
        undoButton = (ImageView) findViewById(R.id.iv_undo);
        drawingView = (DrawingView) findViewById(R.id.drawing_view);
        displayView = (DisplayView) findViewById(R.id.diplay_view);
        penTabView = (PenTabView) findViewById(R.id.pen_tab_view);
        saveVideoButton = (ImageView) findViewById(R.id.iv_save_video);
        splitButton = (ImageView) findViewById(R.id.iv_split);
        paperTabView = (PaperTabView) findViewById(R.id.rv_replace_paper);
        shareView = (VerifyShareView) findViewById(R.id.writing_share_view);
        writingRecognitionView = (WritingRecognitionView) findViewById(R.id.writing_recognition_view);
        guideUpView = findViewById(R.id.view_guide_up);
        guideDownView = findViewById(R.id.view_guide_down);
        hwrTipsStub = (ViewStub) findViewById(R.id.vs_hwr_tips);
        resetRecoButton = (ImageView) findViewById(R.id.iv_reset_reco);
        languageNameView = (TextView) findViewById(R.id.tv_curlanguage_name);
        languageLogoView = (ImageView) findViewById(R.id.iv_language_logo_ontitle);
        languageListView = (RelativeLayout) findViewById(R.id.writing_languagelst_view);
        languageRecyclerView = (RecyclerView)findViewById(R.id.writing_languagelst_recycler_view);
        titleLanguageLayout = (LinearLayout)findViewById(R.id.ll_title_language);
        langListTipView = (ImageView)findViewById(R.id.iv_langlist_tip);
    }

    /**
     * Sets up the note, pens, languages and saved paths. For an opened note the paths load
     * asynchronously, so noteLoaded decides when playback and handwriting may use them.
     */
    private void initData() {
        operationPaths = new ArrayList<>();

        // Check note mode and type
        Intent intent = getIntent();
        // Without the extra the page opens an existing note.
        openMode = intent.getIntExtra(EXTRA_UUID_TYPE, TYPE_OPEN);
        String noteUuid = intent.getStringExtra(EXTRA_UUID);
        // Read before the guide flags are loaded below, because gallery mode keeps both guides
        // marked as shown.
        fromHwrGallery = intent.getBooleanExtra(EXTRA_IS_HWR, false);

        // Start language of the engine; onServiceConnected may replace it with the language stored
        // in the note's RecoResult.
        currentLanguage = new RecoLanguageHelper().getDefaultLanguage();

        languageNameView.setText(currentLanguage);
        // Must run before getLanguageLogo, which searches recoLanguages and returns 0 when nothing
        // matches.
        initRecoLanguages();

        languageLogoView.setImageResource(getLanguageLogo(currentLanguage));

        languageAdapter = new RecoLanguageViewAdapter(getApplicationContext(),recoLanguages);
        // Each item's tag holds the language name, which changeRecoLanguage compares with
        // currentLanguage.
        languageAdapter.setmOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() != null)
                    changeRecoLanguage(v.getTag().toString());
            }
        });
        languageRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        languageRecyclerView.setAdapter(languageAdapter);

        // These arrays are indexed by pen index, preset index and category index in the listeners.
        penTypeNames = getResources().getStringArray(R.array.pen_type);
        presetColorNames = getResources().getStringArray(R.array.preset_color_type);
        colorCategoryNames = getResources().getStringArray(R.array.color_category_type);

        // Load note by the specified note type
        if (openMode == TYPE_CREATE) {
            // A created note counts as new until its first successful save sets isNewNote to
            // false.
            isNewNote = true;
            note = new Note();
            parentUuid = noteUuid;
            note.setParentUuid(parentUuid);
            // The default pen replaces the list entry at its own type index, so that entry carries
            // the fresh interval timestamp.
            pens = NoteUtils.getDefaultPens();
            Pen defaultPen = NoteUtils.getDefaultPen();
            defaultPen.setInterval(System.currentTimeMillis());
            int penType = defaultPen.getType();
            // pens must have an entry at penType, or set throws IndexOutOfBoundsException.
            pens.set(penType, defaultPen);
            currentPenType = penType;
            // No stored paths to load, so playback and handwriting can start at once.
            noteLoaded = true;
            // bgImgType is not assigned in this branch, so the field's initial value picks the
            // background.
            Bitmap background = NoteUtils.getBackgroundBitmap(bgImgType,note.getBgFileName());
            drawingView.setBackground(background);
        } else {
            // Open existing notes
            note = NoteDao.queryByUuid(noteUuid);
            // A uuid with no stored note closes the page; the return skips the rest of the setup.
            if(note == null){
                finish();
                return;
            }
            parentUuid = note.getParentUuid();
            // Starts the NoteUtils session with the note's uuid and parent uuid before any bitmap
            // or path loading.
            NoteUtils.initSession(note.getUuid(), note.getParentUuid());
            bgImgType = note.getBgImgType();

            // Display the already prepared background and preview
            RxBus.getInstance().toObservableSticky(CachedBitmaps.class)
                    .compose(this.<CachedBitmaps>bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.a())
                    .subscribe(new io.reactivex.functions.Consumer<CachedBitmaps>() {
                        @Override
                        public void accept(CachedBitmaps bitmapEvent) throws Exception {
                            // The sticky subscription also receives an event posted before it
                            // subscribed. Missing bitmaps fall back to the background resource and
                            // to decoding the note's image file.
                            Bitmap background = bitmapEvent.background;
                            if (background == null) {
                                background = NoteUtils.getBackgroundBitmap(note.getBgImgType(),note.getBgFileName());
                            }
                            drawingView.setBackground(background);
                            Bitmap preview = bitmapEvent.preview;
                            if (preview == null) {
                                preview = BitmapFactory.decodeFile(FileUtils.getFilePath(note.getImageFileName()));
                            }
                            drawingView.setPreBitmap(preview);
                            // Removing the sticky event stops a later page from receiving these
                            // bitmaps again.
                            RxBus.getInstance().removeStickyEvent(CachedBitmaps.class);
                        }
                    });
            // Load the operation paths in the background
            Observable<Boolean> pathsObservable = Observable.create(new ObservableOnSubscribe<Boolean>() {
                @Override
                public void subscribe(@io.reactivex.annotations.NonNull ObservableEmitter<Boolean> e) throws Exception {
                    // operationPaths is replaced by the note's stored list, so anything added to
                    // the old list before this point is dropped.
                    operationPaths = note.getOperationArray();
                    int pathCount = operationPaths.size();
                    // An operation number of 0 is set to the stored path count and written back.
                    // For example, 12 stored paths make it 12, and saveDrawingData numbers the
                    // next new stroke 13.
                    if(note.getCurOprNo()==0){
                        note.setCurOprNo(pathCount);
                        note.update();
                    }
                    // Every path is parsed here, before playback or recognition can read it.
                    for (int index = 0; index < pathCount; index++) {
                        operationPaths.get(index).parse();
                    }

                    // A missing size is computed from the paths and kept on this note object;
                    // NoteDao.save in a later save writes it.
                    if (note.getSize() == 0L) {
                        long value = NoteUtils.calcPathsSize(operationPaths);
                        note.setSize(value);
                    }

                    // noteLoaded is set before playbackRequested is read, so a play tap either
                    // sees the loaded note or has already set the flag that is emitted here.
                    noteLoaded = true;
                    e.onNext(playbackRequested);
                    e.onComplete();
                }
            });
            // Bound to DESTROY, so the result is dropped if the activity is destroyed before
            // loading ends; errors are only logged.
            pathsObservable.compose(this.<Boolean>bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.b())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.a())
                    .subscribe(new io.reactivex.functions.Consumer<Boolean>() {
                        @Override
                        public void accept(@io.reactivex.annotations.NonNull Boolean playNow) throws Exception {
                            // Runs the playback requested while loading; startPlayback also
                            // dismisses the loading dialog it had shown.
                            if (playNow) {
                                startPlayback();
                                playbackRequested = false;
                            }
                            // Handwriting waits for the loaded paths, because recognition sends
                            // getAllPaths to the engine.
                            if (fromHwrGallery) {
                                penTabView.setVisibility(View.INVISIBLE);
                                startHandwriting();
                            }
                        }
                    }, new io.reactivex.functions.Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            throwable.printStackTrace();
                            LogUtils.error(TAG, "accept: " + throwable.getMessage());
                        }
                    });

            // For an opened note the pens and selected type come from the stored note.
            pens = note.getPens();
            currentPenType = note.getCurrentPenType();
        }

        // Init user colors
        userColors = UserConfig.getInstance().getUserColors();
        // The drawing mark stays on until finishWithResult clears it.
        userColors.setDrawing(true);

        // Init pen list and user colors, for showing pen tab and color tab
        penTabView.setPenList(PenTypes.buildPenList(pens, currentPenType));
        penTabView.setUserColors(userColors);
        penTabView.setTabListener(penTabListener);
        penTabView.setColorPanelType(0);

        // Sync drawing view and pen status
        Pen selectedPen;
        // For index 4 the on-screen width, alpha and color are taken from pens.get(0), and
        // selectedPenIndex is left unchanged.
        if (currentPenType == 4) {
            selectedPen = pens.get(0);
        } else {
            selectedPen = pens.get(currentPenType);
            selectedPenIndex = currentPenType;
        }
        // Paint width, alpha, color and type are all pushed to drawingView so that the first
        // stroke matches the selected pen.
        drawingView.setPaintWidth(selectedPen.getLineWidth());
        drawingView.setPaintAlpha(selectedPen.getAlpha());
        penTabView.selectColor(selectedPen.getLineColor(),selectedPen.getColorCategory());
        drawingView.setPaintColor(selectedPen.getLineColor());
        drawingView.setPaintType(currentPenType);
        // Index order matches the pen indexes: 40, 125, 100, 100 and 100 as maximum widths; 1, 1,
        // 10, 5 and 5 as alpha steps.
        penMaxWidths = new float[]{40f, 125f, 100f, 100f, 100f};
        penAlphaSteps = new float[]{1f, 1f, 10f, 5f, 5f};

        drawingView.setUuid(note.getUuid());
        // The play button starts disabled; the timer set in bindListeners enables it after 700 ms.
        playButton.setSelected(true);
        penTabView.setToolsEnabled(true);
        penTabView.setPlayEnabled(true);

        playbackPaths = new ArrayList<>();
        // Outside gallery mode the guides show only until their preference has been written once.
        if (!fromHwrGallery) {
            hwrGuideShown = PreferenceHelper.getDefault().getBooleanOrDefault("guid_HWR", false);
            displayGuideShown = PreferenceHelper.getDefault().getBooleanOrDefault("guid_diplay", false);
        }
        // Loaded in every mode; showHwrTips and the step-14 guide depend on it.
        realTimeHwrEnabled = PreferenceHelper.getDefault().getBooleanOrDefault("guid_real_time_HWR", false);
        // Devices reporting 256 MB or less take one extra call here.
        if (DeviceProfileUtils.getMemoryMb() <= 256) {
            l.b(this).k();
        }
    }

    /**
     * Rebuilds the language list. The first three languages are always added; the others are added
     * only when the helper has a resource for their code, and state 1 marks the current language.
     */
    private void initRecoLanguages() {
        RecoLanguageHelper helper = new RecoLanguageHelper();
        // The current name is turned into a code once, and each entry compares its fixed code with
        // it.
        String currentLanguageCode = helper.getLanguageCode(currentLanguage);

        // Clearing first lets this method be called again without duplicate entries.
        recoLanguages.clear();
        recoLanguages.add(new RecoLanguage("zh_CN", RecoLanguageHelper.NAME_ZH_CN,
                currentLanguageCode.equals("zh_CN")?1:0, R.drawable.chinese_language_logo));
        recoLanguages.add(new RecoLanguage("en_US", RecoLanguageHelper.NAME_EN_US,
                currentLanguageCode.equals("en_US")?1:0, R.drawable.american_language_logo));
        recoLanguages.add(new RecoLanguage("en_GB", RecoLanguageHelper.NAME_EN_GB,
                currentLanguageCode.equals("en_GB")?1:0, R.drawable.british_language_logo));
        if (helper.getLanguageResource("de_DE") != "") {
            recoLanguages.add(new RecoLanguage("de_DE", RecoLanguageHelper.NAME_DE_DE,
                    currentLanguageCode.equals("de_DE")?1:0, R.drawable.deutsch_language_logo));
        }
        if (helper.getLanguageResource("zh_HK") != "") {
            recoLanguages.add(new RecoLanguage("zh_HK", RecoLanguageHelper.NAME_ZH_HK,
                    currentLanguageCode.equals("zh_HK")?1:0, R.drawable.chinese_language_logo));
        }
        if (helper.getLanguageResource("fr_FR") != "") {
            recoLanguages.add(new RecoLanguage("fr_FR", RecoLanguageHelper.NAME_FR_FR,
                    currentLanguageCode.equals("fr_FR")?1:0, R.drawable.francais_language_logo));
        }
        if (helper.getLanguageResource("nl_NL") != "") {
            recoLanguages.add(new RecoLanguage("nl_NL", RecoLanguageHelper.NAME_NL_NL,
                    currentLanguageCode.equals("nl_NL")?1:0, R.drawable.nederlands_language_logo));
        }
        if (helper.getLanguageResource("it_IT") != "") {
            recoLanguages.add(new RecoLanguage("it_IT", RecoLanguageHelper.NAME_IT_IT,
                    currentLanguageCode.equals("it_IT")?1:0, R.drawable.italiano_language_logo));
        }
        if (helper.getLanguageResource("es_ES") != "") {
            recoLanguages.add(new RecoLanguage("es_ES", RecoLanguageHelper.NAME_ES_ES,
                    currentLanguageCode.equals("es_ES")?1:0, R.drawable.espanol_language_logo));
        }
    }

    /**
     * Update the currently used identification language tag state
     */
    private void updateLanguageStates() {
        // Matches by display name, ignoring case, so exactly the entries whose name equals
        // currentLanguage get state 1, and all of them stay 0 when none matches.
        for (RecoLanguage language : recoLanguages) {
            if (currentLanguage.equalsIgnoreCase(language.name)) {
                language.state = 1;
            } else {
                language.state = 0;
            }
        }
    }

    /**
     * Attaches the click handlers, the drawingView callbacks, the device event subjects, the guide
     * chain, the paper tab and the share panel.
     */
    private void bindListeners() {
        backButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        undoButton.setOnClickListener(this);
        redoButton.setOnClickListener(this);
        saveVideoButton.setOnClickListener(this);
        splitButton.setOnClickListener(this);
        displayView.setOnProgerssChangeListener(this);
        hwrButton.setOnClickListener(this);
        resetRecoButton.setOnClickListener(this);
        titleLanguageLayout.setOnClickListener(this);

        // undoButton's selected state shows whether undo is possible; onPause and clearAllNotes
        // reset it after clearing history.
        drawingView.setUndoListener(new DrawingView.OnUndoListener() {
            @Override
            public void onUndoStateChanged(boolean isUndoable) {
                undoButton.setSelected(isUndoable);
            }
        });

        drawingView.setRedoListener(new DrawingView.OnRedoListener() {
            @Override
            public void onRedoStateChanged(boolean isRedoable) {
                redoButton.setSelected(isRedoable);
            }
        });

        // Tracks pen types 4 and 3 separately. For example, a type 4 stroke that starts and then a
        // type 3 stroke that ends still leave isDrawingInProgress true, because boardDrawing stays
        // set.
        drawingView.setOnDrawingListener(new DrawingView.OnDrawingListener() {
            @Override
            public void onDrawingStateChanged(boolean isDrawing, int penType) {
                // Types other than 4 and 3 change neither flag; only the recomputed OR below is
                // used.
                if (penType == 4) {
                    boardDrawing = isDrawing;
                } else if (penType == 3) {
                    penDrawing = isDrawing;
                }

                isDrawingInProgress = boardDrawing || penDrawing;
                // When the painting starts, the paper tab is collapsed
                if (isDrawing) {
                    // Starting to draw collapses an open paper tab and brings the pen tab back.
                    if(paperTabOpened){
                        paperTabView.collapsePaperTab();
                        penTabView.showPenTab();
                    } else{
                        LogUtils.debug(TAG,"doHideColorRound()");
                    }
                }

                LogUtils.debug(TAG, "OnDrawingListener ->" + isDrawingInProgress + "  drawingType ->" + penType +"  isDrawing ->"+isDrawing);
                // The tools are disabled while any stroke is in progress and enabled again when
                // both types have finished.
                setToolsVisible(!isDrawingInProgress);
                // When canvas paints, hide the color panel
                if (isDrawing && penTabView.isColorPanelShown()) {
                    // The panel's current color is applied before the panel hides, so the stroke
                    // in progress uses it.
                    drawingView.setPaintColor(penTabView.getColor());
                    penTabView.hideColorPanel();
                }
            }

            @Override
            public void onPathDrawn(DrawingPath path) {
                if (writingRecognitionView.getVisibility() == View.VISIBLE) {
                    // The first stroke after real-time recognition was on resets the engine and
                    // pauses real time; results then replace the panel text.
                    if (!recoLocked && writingRecognitionView.isRealtimeEnabled()) {
                        RecoManager.getInstance().reset();
                        writingRecognitionView.pauseRealtime();
                        recoLocked = true;
                    } else if (recoLocked && !writingRecognitionView.isRealtimeEnabled()) {
                        RecoManager.getInstance().reset();
                        writingRecognitionView.resumeRealtime();
                        recoLocked = false;
                    }
                    RecoManager.getInstance().addPath(path);
                    // While a pass is running the resume waits in recoStartPending until the next
                    // onResult.
                    if (writingRecognitionView.isRecognizing()) {
                        recoStartPending = true;
                    } else {
                        RecoManager.getInstance().resumeRecognize();
                    }
                }
            }
        });

        // The play button becomes available 0.7s after the page opens
        playButton.setEnabled(false);
        Observable.timer(700L, TimeUnit.MILLISECONDS)
                .compose(this.<Long>bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.a())
                .subscribe(new io.reactivex.functions.Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        // If a stroke is in progress when the 700 ms delay ends, the button stays
                        // disabled until onDrawingStateChanged enables the tools.
                        playButton.setEnabled(!isDrawingInProgress);
                    }
                });

        // Created here and registered with LegacyRxBus in registerEventListeners.
        bleStateObservable = LegacyRxBus.getInstance().createSubject(DeviceStateEvent.class);
        bleStateObservable.subscribe(new io.reactivex.functions.Consumer<DeviceStateEvent>() {
            @Override
            public void accept(DeviceStateEvent boardDrawingEvent) throws Exception {
                LogUtils.debug(TAG,"mIsBoardDrawing"+boardDrawing+ boardDrawingEvent.state);
                // A device state of 0 arriving during a type 4 stroke cancels that stroke.
                if(boardDrawingEvent.state == 0 && boardDrawing){
                    drawingView.cancelStroke();
                }
            }
        });

        // Board sync events: type 1 shows a reused toast, type 2 requests a new page, and any
        // other type is ignored.
        boardStateObservable = LegacyRxBus.getInstance().createSubject(DeviceSyncEvent.class);
        boardStateObservable.subscribe(new io.reactivex.functions.Consumer<DeviceSyncEvent>() {
            @Override
            public void accept(DeviceSyncEvent event) throws Exception {
                switch (event.type) {
                    case 1:
                        // The toast is built once and reused, so repeated events do not stack new
                        // toasts.
                        if (toastRealTimeBlocked == null) {
                            toastRealTimeBlocked = ToastUtil.makeToastFromResource(AppGlobals.getAppContext(),
                                    R.string.write_board_state_cannot_sync_in_real_time_mode, Toast.LENGTH_SHORT);
                        }
                        toastRealTimeBlocked.show();
                        break;
                    // A new page is refused while recognition is still running, so the text never
                    // falls between two pages.
                    case 2:
                        if (writingRecognitionView.isRecognizing()) {
                            ToastUtil
                                    .makeToastFromResource(AppGlobals.getAppContext(), R.string.drawboard_recognition_loading_toast, Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            // The count is taken before saveAndNewPage, which empties both
                            // operationPaths and drawingView. For example, 5 saved and 3 unsaved
                            // strokes store 8 into the committed result.
                            int recoNum = getRecoCount();
                            saveAndNewPage();
                            commitRecognition(recoNum);
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        // Guide steps: 3 and 4 for playback, 13 for the handwriting button, 14 and 15 for real-time recognition
        guideListener = new GuideManager.OnGuideListener() {
            // Nothing happens when a guide starts; only completion moves the chain forward.
            @Override
            public void onGuideStart() {
            }

            @Override
            public void onGuideComplete() {
                // Each completed step either shows the next guide, with the same listener, or ends
                // the chain and writes its preference.
                switch (guideStep) {
                    case 3:
                        guideStep = 4;
                        new GuideView(splitButton, guideStep, DrawingActivity.this, true, guideListener).show();
                        break;
                    case 4:
                        guideShowing = false;
                        PreferenceHelper.getDefault().putBoolean("guid_diplay", true);
                        break;
                    // The step-13 preference was already written when that guide was posted in
                    // bindListeners.
                    case 13:
                        guideShowing = false;
                        break;
                    case 14:
                        guideStep = 15;
                        new GuideView(guideDownView,guideStep,DrawingActivity.this,true,guideListener).show();
                        break;
                    // Finishing the last real-time step turns real-time recognition on and shows
                    // the tips right away.
                    case 15:
                        guideShowing = false;
                        realTimeHwrEnabled = true;
                        showHwrTips();
                        PreferenceHelper.getDefault().putBoolean("guid_real_time_HWR", true);
                        break;
                    default:
                        break;
                }
            }
        };

        // Tracks whether the paper tab is open and applies the selected paper styles.
        paperTabView.setPaperTabListener(new PaperTabView.Listener() {
            @Override
            public void onPaperTabOpened() {
                paperTabOpened = true;
            }

            @Override
            public void onPaperSelected(int style) {
                // Style -1 opens a sheet to take a photo (item 0) or pick one from the album (item
                // 1); both end in the crop screen.
                if (style == -1) {
                    new ActionSheetDialog(null, null, getString(R.string.common_cancel), null,
                            new String[]{
                                    getString(R.string.drawboard_paper_style_take_photo),
                                    getString(R.string.drawboard_paper_style_photo_album)
                            },
                            DrawingActivity.this,
                            ActionSheetDialog.Style.ActionSheet,
                            new ActionSheetListener() {
                                @Override
                                public void onItemClick(Object item, int which) {
                                    if (which == 0) {
                                        takePhoto();
                                    } else if (which == 1) {
                                        pickPhoto();
                                    }
                                }
                            }).show();
                } else if (bgImgType != style) {
                    // Change background
                    bgImgType = style;
                    // A preset style clears the background file name; choosing the current style
                    // again does nothing.
                    note.updateBackground(bgImgType, "");
                    backgroundChanged = true;

                    // The bitmap loads asynchronously and is applied in onResourceReady, so
                    // drawingView keeps the old background for a short time.
                    NoteUtils.loadBackground(DrawingActivity.this,bgImgType,note.getBgFileName(),new j<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, com.bumptech.glide.f.a.c_2<? super Bitmap> glideAnimation) {
                            drawingView.setBackground(resource);
                        }
                    });

                    // Keyed by the style number; for example style 2 gives the map {"2":
                    // "paper2"}.
                    HashMap<String,String> map = new HashMap<String,String>(1);
                    String value = "paper"+bgImgType;
                    map.put(String.valueOf(bgImgType),value);
                    MobclickAgent.a(DrawingActivity.this,"tap_save_background",map);
                }
            }

            @Override
            public void onPaperTabClosed() {
                paperTabOpened = false;
            }
        });

        if (!hwrGuideShown) {
            // The step-13 guide needs the "has_bind_device" preference to be true.
            if (!PreferenceHelper.getDefault().getBooleanOrDefault("has_bind_device", false)) {
                return;
            }
            // Show HWR guide
            hwrButton.post(new Runnable() {
                // Posting to the button postpones building the guide until the button's queued
                // run, instead of doing it during bindListeners.
                @Override
                public void run() {
                    new GuideView(hwrButton, 13, DrawingActivity.this, true, guideListener).show();
                }
            });
            // The step and the preference are set before the guide appears, so it is shown only
            // once even if the user leaves at once.
            guideStep = 13;
            guideShowing = true;
            PreferenceHelper.getDefault().putBoolean("guid_HWR", true);
        }

        // Share actions run only with a network and a non-empty recognized text; without a network
        // the user is sent through requestHwrPermission.
        shareView.setOnShareViewListener(new VerifyShareView.Listener() {
            @Override
            public void onShareItemClick(int index) {
                // Runs before any text check, so without a network no share action happens at all.
                if (NetworkUtils.isNetworkAvailable(DrawingActivity.this)) {
                    shareView.setVisibility(View.VISIBLE);
                    String text = writingRecognitionView.getPanelText();
                    // hasRecognizedText also refuses while a pass is running, so a partial text is
                    // never shared.
                    if (hasRecognizedText()) {
                        switch (index) {
                            case 0:// Copy all the contents directly to the clipboard
                                // Item 0 copies the whole panel text and then clears the panel.
                                reportRecognitionAction(0);
                                ClipboardHelper.copy(text);
                                // Clears only the panel view; the stored recoResult keeps its
                                // text.
                                writingRecognitionView.clearPanel();
                                ToastUtil.makeToastFromResource(AppGlobals.getAppContext(),
                                        R.string.drawboard_recognition_copy_succeed, Toast.LENGTH_SHORT).show();
                                break;
                            case 1:// Wechat
                                // Items 1 and 4 pass the text to ShareHelper with a share target
                                // constant; each item first goes through reportRecognitionAction.
                                reportRecognitionAction(1);
                                ShareHelper.share(DrawingActivity.this, text, com.umeng.socialize.bean.SHARE_MEDIA.WEIXIN);
                                break;
                            case 2:// Save as PDF file
                                reportRecognitionAction(2);
                                // For file items the wait dialog appears on onShow and goes on
                                // onDismiss. Setting it to null there makes showSavingDialog build
                                // a new one next time.
                                ShareHelper.share(DrawingActivity.this, text, new ShareDialog.Listener() {
                                    @Override
                                    public void onShow() {
                                        showSavingDialog();
                                        progressDialog.setMessage(getString(R.string.drawboard_saving_note_android));
                                        progressDialog.show();
                                        saveStartTime = System.currentTimeMillis();
                                    }

                                    @Override
                                    public void onDismiss() {
                                        if (progressDialog != null
                                                && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                            progressDialog = null;
                                        }
                                    }

                                    @Override
                                    public void onResult(boolean success, String message) {

                                    }

                                    @Override
                                    public void OnCopyLined(boolean success, String message, String lined) {

                                    }
                                });
                                break;
                            case 3:// Save as txt file
                                reportRecognitionAction(3);
                                // The text file item also passes the note name to ShareHelper.
                                ShareHelper.share(DrawingActivity.this, text,
                                        note.getNoteName(), new ShareDialog.Listener() {
                                            @Override
                                            public void onShow() {
                                                showSavingDialog();
                                                progressDialog.setMessage(getString(R.string.drawboard_saving_note_android));
                                                progressDialog.show();
                                                saveStartTime = System.currentTimeMillis();
                                            }

                                            @Override
                                            public void onDismiss() {
                                                if (progressDialog != null
                                                        && progressDialog.isShowing()) {
                                                    progressDialog.dismiss();
                                                    progressDialog = null;
                                                }
                                            }

                                            @Override
                                            public void onResult(boolean success, String message) {

                                            }

                                            @Override
                                            public void OnCopyLined(boolean success, String message, String lined) {

                                            }
                                        });
                                break;
                            case 4:// Facebook
                                reportRecognitionAction(4);
                                ShareHelper.share(DrawingActivity.this, text, com.umeng.socialize.bean.SHARE_MEDIA.FACEBOOK_MESSAGER);
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    requestHwrPermission();
                }
            }
        });
    }

    /**
     * Board samples arrive here. With index 4 selected, a pressed sample (pressure above 0) only
     * tells the pen tab about eraser touch, and every other sample, including zero pressure, is
     * added to drawingView.
     */
    @Override
    public void onDrawingDataChange(int x, int y, int pressure, long t) {
        LogUtils.debug(TAG,"onDrawingDataChange x:"+x+" y:"+y+"p"+ pressure+"t"+t);
        if(currentPenType == 4 && pressure > 0){
            penTabView.onEraserTouch();
        } else{
            drawingView.addPoint(x, y, pressure, t);
        }
    }

    @Override
    public void onClick(View v) {
        // Rapid repeated taps on any button are dropped here.
        if (FastClickUtils.isFastClick()) {
            return;
        }
        // Each case handles one toolbar button; ids with no case do nothing.
        switch (v.getId()) {
            case R.id.iv_back:
                // Handwriting recognition status: recognitionPanelShown is true, and notes are not loaded from handwriting recognition
                if (recognitionPanelShown && !fromHwrGallery) {
                    // If identification is in progress, the identification is terminated
                    if (writingRecognitionView.isRecognizing()) {
                        // An unfinished pass is abandoned, the record is rolled back to its
                        // snapshot and stored, and the listener is removed so no late result
                        // reaches the panel.
                        RecoManager.getInstance().release();
                        if (recoResult != null) {
                            recoResult.setRecoNum(recoResult.lastRecoNum);
                            recoResult.setRecoText(recoResult.lastRecoText);
                            RecoManager.getInstance().updateResult(recoResult);
                            RecoManager.getInstance().registerOnResultListener(null);
                        }
                    }
                    stopHandwriting();
                } else {
                    // Back ends playback first. It is ignored while a stroke is in progress, and
                    // otherwise saves and leaves.
                    if (isPlayingBack) {
                        exitPlayback();
                    } else if (!isDrawingInProgress && fromHwrGallery) {
                        // In gallery mode back also closes recognition with the same rollback
                        // before saving.
                        if (writingRecognitionView.isRecognizing()) {
                            RecoManager.getInstance().release();
                            if (recoResult != null) {
                                recoResult.setRecoNum(recoResult.lastRecoNum);
                                recoResult.setRecoText(recoResult.lastRecoText);
                                RecoManager.getInstance().updateResult(recoResult);
                                RecoManager.getInstance().registerOnResultListener(null);
                            }
                        }
                        stopHandwriting();
                        saveNote();
                    } else if (!isDrawingInProgress) {
                        // Reached only when no stroke is in progress and the page is not in
                        // playback.
                        saveNote();
                    }
                }
                break;
            case R.id.iv_play:
                // Any playback start also passes the memory check and the loaded-note check inside
                // startPlayback.
                startPlayback();
                break;
            case R.id.iv_reset_reco:
                // Reset is offered only with the panel shown, no pass running and no reset already
                // pending.
                if (writingRecognitionView.isShown() && !writingRecognitionView.isRecognizing() && !recoResetPending) {
                    showRecoResetDialog();
                }
                break;
            case R.id.ll_title_language:

                // The language list cannot be toggled while a pass is running.
                if (!writingRecognitionView.isRecognizing()) {
                    if (!languageListShown) {
                        languageListView.setVisibility(View.VISIBLE);
                        languageListShown = true;
                        langListTipView.setImageResource(R.drawable.recolang_open);
                    } else {
                        languageListView.setVisibility(View.GONE);
                        languageListShown = false;
                        langListTipView.setImageResource(R.drawable.recolang_take_up);
                    }
                }
                break;
            case R.id.iv_save_video:
                MobclickAgent.c(DrawingActivity.this,"tap_export_video");
                exportVideo();
                break;
            case R.id.iv_split:
                MobclickAgent.c(DrawingActivity.this,"tap_split");
                splitNote();
                break;
            case R.id.iv_hrw:
                // Ignored until the stored paths are loaded, since recognition needs all of them.
                if (noteLoaded) {
                    if (NetworkUtils.isNetworkAvailable(DrawingActivity.this)) {
                        startHandwriting();
                    } else {
                        // Without a network the permission request comes first, and
                        // startHandwriting runs 300 ms after it is granted.
                        requestHwrPermission();
                    }
                }
                break;
            case R.id.iv_redo:
                MobclickAgent.c(DrawingActivity.this,"tap_redo");
                drawingView.redo();
                break;
            case R.id.iv_undo:
                MobclickAgent.c(DrawingActivity.this,"tap_undo");
                drawingView.undo();
                break;
            // Writing false to "hwr_tips" stops showHwrTips from showing the tips again.
            case R.id.iv_close_tips:
                hwrTipsStub.setVisibility(View.GONE);
                PreferenceHelper.getDefault().putBoolean("hwr_tips",false);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the paper style tab
     */
    private void enterPaperTab() {
        // Puts drawingView into paper mode and preselects the note's current style before the pen
        // tab hides.
        drawingView.setPaperMode(true);
        paperTabView.selectPaperStyle(bgImgType);
        penTabView.hidePenTab();
    }

    /**
     * Enable handwriting function
     */
    private void startHandwriting() {
        // Needs a live board connection and the "has_bind_device" key to exist; the key's value is
        // not checked here. Otherwise only the bind tip is shown.
        if (BleManager.getInstance().isConnected() && PreferenceHelper.getDefault().contains("has_bind_device")) {
            titleLanguageLayout.setVisibility(View.VISIBLE);
            // Open the engine using the user's previously selected language
            if (!RecoManager.getInstance().isEngineReady()) {
                // The engine is built only once, with the code of the current language.
                RecoManager.getInstance().createEngine(new RecoLanguageHelper().getLanguageCode(currentLanguage));
            }
            // Each engine callback re-posts to the UI thread through runOnUiThread, because it
            // changes views and shared fields.
            RecoManager.getInstance().registerOnResultListener(new OnRecoResultListener() {
                @Override
                public void onResult(final String s) {
                   // Results may arrive on any thread; runOnUiThread keeps all recoText and panel
                   // changes on one thread.
                   runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.debug(TAG, "onReconResultGet : " + s);

                            // Creates and records the recognition result for the first time
                            if (recoResult == null) {
                                // The first result creates and stores a record covering every path
                                // now on the page.
                                recoResult = new RecoResult();
                                recoResult.setNoteUuid(note.getUuid());
                                recoResult.setRecoText(s);
                                recoResult.setLanguage(currentLanguage);
                                recoResult.setRecoNum(getRecoCount());
                                RecoManager.getInstance().insertResult(recoResult);
                            }

                            // After a reset or a language switch the result replaces the whole text
                            if (recoResetPending) {
                                // The pending reset is consumed: the whole text is replaced,
                                // stored with the current count and language, and the engine is
                                // reset for the next pass.
                                recoResetPending = false;
                                recoText = s;
                                writingRecognitionView.hideLoading();
                                writingRecognitionView.setPanelText(recoText);
                                RecoManager.getInstance().reset();
                                if (recoResult != null) {
                                    recoResult.setRecoNum(getRecoCount());
                                    recoResult.setRecoText(recoText);
                                    recoResult.setLanguage(currentLanguage);
                                    RecoManager.getInstance().updateResult(recoResult);
                                }
                            } else {
                                // Locked results replace the panel text. Otherwise they are
                                // appended: for example recoText "hello " and result "world" show
                                // "hello world". recoText itself is not changed here.
                                if (recoLocked) {
                                    writingRecognitionView.setPanelText(s);
                                } else {
                                    writingRecognitionView.setPanelText(recoText + s);
                               }

                                // Continue recognition of unrecognized content
                                if (recoStartPending) {
                                    // Strokes added during the pass are now handed to the engine.
                                    recoStartPending = false;
                                    RecoManager.getInstance().resumeRecognize();
                                }
                            }
                        }
                    });
                }

                @Override
                public void onCreateEngineError(final String error) {
                   // Engine creation failed: the user is told, recognition closes and the engine
                   // is released.
                   runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.debug(TAG, "onCreateEngineError : " + error);
                            ToastUtil.makeToastFromResource(AppGlobals.getAppContext(),
                                    R.string.drawboard_recognition_no_network, Toast.LENGTH_SHORT).show();
                            // stopHandwriting runs before release, so the panel hides even though
                            // the engine is already unusable.
                            stopHandwriting();
                            RecoManager.getInstance().release();
                        }
                    });

                }

                @Override
                public void onRecognizeFailed() {
                   // On a failed pass the record is rolled back, stored and detached, and the
                   // engine released. The failure dialog appears only when a record exists.
                   runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Recognition failed
                            ToastUtil.makeToastFromResource(AppGlobals.getAppContext(), R.string.drawboard_recognition_failure_toast,
                                    Toast.LENGTH_SHORT).show();
                            writingRecognitionView.showFailure();
                            if (recoResult != null) {
                                recoResult.setRecoNum(recoResult.lastRecoNum);
                                recoResult.setRecoText(recoResult.lastRecoText);
                                RecoManager.getInstance().updateResult(recoResult);
                                RecoManager.getInstance().registerOnResultListener(null);
                                RecoManager.getInstance().release();
                                showRecognitionFailedDialog();
                            }
                        }
                    });
                }

                @Override
                public void onException(final Exception e) {
                    // The exception text is passed on before the same rollback as a failed pass.
                    MobclickAgent.a(AppGlobals.getAppContext(),"transaction_too_large",e.toString());
                   runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Recognition failed
                            ToastUtil.makeToastFromResource(AppGlobals.getAppContext(), R.string.drawboard_recognition_failure_toast,
                                    Toast.LENGTH_SHORT).show();
                            writingRecognitionView.showFailure();
                            if (recoResult != null) {
                                recoResult.setRecoNum(recoResult.lastRecoNum);
                                recoResult.setRecoText(recoResult.lastRecoText);
                                RecoManager.getInstance().updateResult(recoResult);
                                RecoManager.getInstance().registerOnResultListener(null);
                                RecoManager.getInstance().release();
                                showRecognitionFailedDialog();
                            }
                        }
                    });
                }

                @Override
                public void onServiceConnected() {
                    // Looks up the stored record first to decide between a full first pass and
                    // continuing from recoNum.
                    recoResult = RecoManager.getInstance().queryResult(note.getUuid());
                    final List<DrawingPath> allPaths = getAllPaths();
                    // With no stored record an empty page shows the failure view, and a non-empty
                    // one is recognized in full.
                    if (recoResult == null) {
                        // Start identification for the first time
                        if (allPaths == null || allPaths.size() <= 0) {
                            RecoManager.getInstance().reset();
                            writingRecognitionView.showFailure();
                        } else {
                            writingRecognitionView.showLoading();
                            RecoManager.getInstance().recognizePaths(allPaths,true);
                        }
                    } else {
                        // For the non-first identification, check the language. If it is inconsistent, update the language first
                        int recoNumber = recoResult.getRecoNum();
                        // The stored text and count are copied into the snapshot that cancel and
                        // failure paths roll back to.
                        recoText = recoResult.getRecoText();
                        recoResult.lastRecoNum = recoNumber;
                        recoResult.lastRecoText = recoText;
                        // A record stored in another language switches currentLanguage to it even
                        // when the helper has no resource; only the engine, title and list updates
                        // wait for the resource check.
                        if (recoResult.getLanguage() != null && !currentLanguage.equals(recoResult.getLanguage())) {
                            currentLanguage = recoResult.getLanguage();
                            RecoLanguageHelper helper = new RecoLanguageHelper();
                            String languageString = helper.getLanguageResource(helper.getLanguageCode(currentLanguage));
                            if (!languageString.isEmpty()) {
                                LogUtils.info(TAG, "onHWRServiceConnected :" + helper.getLanguageCode(currentLanguage));
                                RecoManager.getInstance().setLanguage(helper.getLanguageCode(currentLanguage));
                                languageNameView.setText(currentLanguage);
                                languageLogoView.setImageResource(getLanguageLogo(currentLanguage));
                                refreshLanguageList();
                            }
                        }
                        // Continue with the drawing paths that are not recognized yet
                        if (recoNumber >= allPaths.size()) {
                            // Everything is already recognized, so the stored text is shown
                            // without a new pass.
                            writingRecognitionView.setPanelText(recoText);
                        } else {
                            // Only the unrecognized tail is sent. For example, recoNum 5 with 8
                            // paths sends paths 5 to 7, and recoNum becomes 8.
                            final List<DrawingPath> pendingPaths = new ArrayList<>(allPaths.size() - recoNumber);
                            // With recoNum 0 the whole list is taken, which matches subList from
                            // 0.
                            if (recoNumber == 0) {
                                pendingPaths.addAll(allPaths);
                            } else {
                                pendingPaths.addAll(allPaths.subList(recoNumber, allPaths.size()));
                            }
                            recoResult.setRecoNum(allPaths.size());
                            writingRecognitionView.showLoading();
                            // The new count is stored and the tail sent 500 ms later, from
                            // DrawingApplication's main handler.
                            DrawingApplication.mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    RecoManager.getInstance().updateResult(recoResult);
                                    RecoManager.getInstance().recognizePaths(pendingPaths,true);
                                }
                            },500L);
                        }
                    }
                }

                @Override
                public void onServiceDisconnected() {
                }
            });

            // Handles text edits in the panel: edits only update memory until onTextFinished or
            // onTextRecognized stores them.
            writingRecognitionView.setWritingRecognitionListener(new WritingRecognitionView.Listener() {
                @Override
                public void onTextEdited(String string) {
                    // Editing keeps the text in memory only; the engine is reset so it starts
                    // fresh on the next stroke.
                    if (recoResult != null) {
                        recoText = string;
                        recoResult.setRecoText(recoText);
                        if (recoLocked) {
                            writingRecognitionView.pauseRealtime();
                        }
                        RecoManager.getInstance().reset();
                    }
                }

                @Override
                public void onTextFinished(String string) {
                    // Finishing the edit stores the text with the current path count, then
                    // releases the engine.
                    if (recoResult != null) {
                        recoResult.setRecoText(string);
                        recoResult.setRecoNum(getRecoCount());
                        RecoManager.getInstance().updateResult(recoResult);
                    }
                    RecoManager.getInstance().release();
                }

                @Override
                public void onGuideRequested() {
                    // The step-14 guide is offered only while real-time recognition has never been
                    // turned on.
                    if (!realTimeHwrEnabled) {
                        new GuideView(guideUpView, 14, DrawingActivity.this, true, guideListener).show();
                        guideStep = 14;
                        guideShowing= true;
                    }
                }

                @Override
                public void onTextPreview(String result) {
                    // A preview only changes memory; nothing is stored here.
                    if (recoResult != null) {
                        recoText = result;
                        recoResult.setRecoText(recoText);
                    }
                }

                @Override
                public void onTextRecognized(String result) {
                    // Ignored during a pass; otherwise the text and count are stored, the engine
                    // is reset and a lock from onPathDrawn is lifted.
                    if (!writingRecognitionView.isRecognizing() && recoResult != null) {
                        recoText = result;
                        recoResult.setRecoText(result);
                        recoResult.setRecoNum(getRecoCount());
                        RecoManager.getInstance().updateResult(recoResult);
                        RecoManager.getInstance().reset();
                        if (recoLocked) {
                            recoLocked = false;
                            writingRecognitionView.resumeRealtime();
                        }
                    }
                }
            });

            // Hides whichever tab is open so the recognition panel can take its place.
            if (paperTabOpened) {
                paperTabView.hidePaperTab();
            } else {
                penTabView.hidePenTab();
            }

            // Slides the share panel from a y285 offset to 0 over 300 ms after a 100 ms delay.
            ObjectAnimator animator = ObjectAnimator.ofFloat(shareView, "TranslationY",
                    ResourceHelper.getDimen(R.dimen.y285), 0f);
            animator.setDuration(300L);
            animator.setStartDelay(100L);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // Made visible only when the animation starts, so it does not appear in place
                    // during the delay.
                    shareView.setVisibility(View.VISIBLE);
                }
            });
            animator.start();
            writingRecognitionView.prepareView();
            // The edit buttons are hidden and the reset button shown for as long as the panel is
            // open.
            playButton.setVisibility(View.GONE);
            redoButton.setVisibility(View.GONE);
            undoButton.setVisibility(View.GONE);
            hwrButton.setVisibility(View.GONE);
            resetRecoButton.setVisibility(View.VISIBLE);

            // Tips appear each time the panel opens while real time is on, unless the user closed
            // them for good.
            if (realTimeHwrEnabled) {
                showHwrTips();
            }

            // The canvas stops taking touch input while the recognition panel is shown
            drawingView.setTouchEnabled(false);
            // Whether to display recognition information
            recognitionPanelShown = true;
        } else {
            // No connected, bound board: only the bind tip is shown and no recognition state
            // changes.
            BindDeviceTip.show(this);
        }
    }

    private void showHwrTips() {
        // The "hwr_tips" preference is true when it has never been written; closing the tips
        // writes false.
        if (PreferenceHelper.getDefault().getBooleanOrDefault("hwr_tips", true)) {
            // Making the ViewStub visible inflates its layout on first use, which is why the ids
            // inside it are looked up only after this.
            hwrTipsStub.setVisibility(View.VISIBLE);
            closeTipsView = findViewById(R.id.iv_close_tips);
            closeTipsView.setOnClickListener(this);
            hwrTipsLayout = (LinearLayout) findViewById(R.id.ll_hwr_tips);
            // Fades in from 0 to 1 over 800 ms.
            hwrTipsLayout.setAlpha(0f);
            hwrTipsLayout.animate().alpha(1f).setDuration(800L).start();
            // The subscription is kept in hwrTipsTimer and bound to DESTROY; its callback fades
            // the tips out over 500 ms.
            hwrTipsTimer = y
                    .timer(6L, TimeUnit.SECONDS)
                    .compose(this.<Long>bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.a())
                    .subscribe(new io.reactivex.functions.Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            hwrTipsLayout.animate().alpha(0f).setDuration(500L).start();
                        }
                    });
        }
    }

    /**
     * Submit the currently identified text
     */
    private void commitRecognition(int recoNumber) {
        // Only while the recognition panel is shown
        if (recognitionPanelShown && recoResult != null) {
            // Stores the panel text with the given count on the current record, then starts an
            // empty record for note. After saveAndNewPage, note is already the new page, so the
            // new record carries its uuid.
            recoResult.setRecoText(writingRecognitionView.getPanelText());
            recoResult.setRecoNum(recoNumber);
            RecoManager.getInstance().updateResult(recoResult);
            recoResult = new RecoResult();
            recoResult.setNoteUuid(note.getUuid());
            RecoManager.getInstance().reset();
            RecoManager.getInstance().insertResult(recoResult);
            // The panel and recoText start empty for the next page.
            writingRecognitionView.setPanelText("");
            recoText = "";
        }
    }

    /**
     * Turn off handwriting recognition.
     * When the note was opened for handwriting recognition, the edit tools stay hidden
     */
    private void stopHandwriting() {
        // Outside gallery mode this restores the edit buttons, forgets the record and re-enables
        // touch; in gallery mode those stay as they are, since the page is about to be saved.
        writingRecognitionView.hidePanel();
        if (!fromHwrGallery) {
            playButton.setVisibility(View.VISIBLE);
            redoButton.setVisibility(View.VISIBLE);
            undoButton.setVisibility(View.VISIBLE);
            hwrButton.setVisibility(View.VISIBLE);
            resetRecoButton.setVisibility(View.GONE);
            titleLanguageLayout.setVisibility(View.GONE);
            languageListView.setVisibility(View.GONE);
            recognitionPanelShown = false;
            recoText = "";
            recoResult = null;
            // Touch is enabled at once, but drawing only when the slide-out animation ends.
            drawingView.setTouchEnabled(true);
        }

        // Hides the tips stub when it is present.
        if (hwrTipsStub != null) {
            hwrTipsStub.setVisibility(View.GONE);
        }

        // Slides the share panel out to a y391 offset over 300 ms after a 100 ms delay, then hides
        // it and re-enables drawing.
        ObjectAnimator animator = ObjectAnimator.ofFloat(shareView, "TranslationY", 0f,
        ResourceHelper.getDimen(R.dimen.y391));
        animator.setDuration(300L);
        animator.setStartDelay(100L);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                shareView.setVisibility(View.GONE);
                drawingView.setDrawEnabled(true);
            }
        });
        animator.start();
        // Brings back the tab that startHandwriting hid.
        if (paperTabOpened) {
            paperTabView.showPaperTab();
        } else {
            penTabView.showPenTab();
        }
        // Cancels a pending fade-out, so it cannot run after the panel has closed.
        if (hwrTipsTimer != null) {
            hwrTipsTimer.dispose();
        }
    }

    private void requestHwrPermission() {
        requestPermission(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"},
                new PermissionCallback() {
            @Override
            public void onGranted() {
                // After the grant, startHandwriting runs 300 ms later and does not check the
                // network again.
                DrawingApplication.mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startHandwriting();
                    }
                }, 300L);
            }

            // A denial only shows the storage permission toast.
            @Override
            public void onDenied(List<String> permission) {
                ToastUtil.makeToastFromResource(AppGlobals.getAppContext(),
                        R.string.system_msg_open_storage_permission_android,Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Enables or disables the tool buttons
     */
    private void setToolsVisible(boolean isVisible) {
        // Changes enabled state only; visibility is handled by setPlaybackToolsShown and the
        // handwriting methods.
        redoButton.setEnabled(isVisible);
        undoButton.setEnabled(isVisible);
        hwrButton.setEnabled(isVisible);
        playButton.setEnabled(isVisible);
        penTabView.setEnabledState(isVisible);
    }

    private boolean hasRecognizedText() {
        // True only for a non-empty panel text while no pass is running.
        return !TextUtils.isEmpty(writingRecognitionView.getPanelText()) && !writingRecognitionView.isRecognizing();
    }

    /**
     * Save drawing data and start a new page
     */
    private void saveAndNewPage() {
        // Not during playback
        if (isPlayingBack) {
            // A new page is never started during playback.
            return;
        }

        // Save note in background
        drawingView.setDrawEnabled(false);

        // The pen state is written into the old note before the note reference is replaced below.
        fillNoteState(note);
        // The note, snapshot, paths and new flag are all captured now, because the fields change
        // right after the save is started.
        final Note oldNote = note;
        final Bitmap bitmap = getDrawingBitmap();
        final ArrayList<DrawingPath> paths = getCurrentPaths();
        final boolean isNewFlag = isNewNote;

        // The old page is saved inside an Observable run through subscribeOn, while this method
        // goes on to build the new page.
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(@io.reactivex.annotations.NonNull ObservableEmitter<Boolean> e) throws Exception {
                // needNotify is false, so the save posts no StatusHolder on its own.
                saveDrawingData(oldNote, bitmap, paths, isNewFlag, false);
                e.onNext(true);
                e.onComplete();
            }
        })
                .subscribeOn(io.reactivex.schedulers.Schedulers.b())
                .compose(this.<Boolean>bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.a())
                .subscribe(new io.reactivex.functions.Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean saved) throws Exception {

                        // A save with paths clears hasClearedPending itself; a save without paths
                        // leaves it set, and this posts StatusHolder(2) for it.
                        if (hasClearedPending) {
                            LegacyRxBus.getInstance().post(new StatusHolder(2));
                            hasClearedPending = false;
                        }
                    }
                });

        // Create new notes
        if (paths.size() > 0 || (firstSaveFlag && openMode == TYPE_OPEN && !hasClearedPending)) {
            // A new page needs unsaved strokes, or the first request on an opened note with no
            // clear pending. Otherwise the page is already new and only a toast shows.
            String parentUuid = note.getParentUuid();
            note = new Note();
            note.setBgImgType(bgImgType);
            note.setParentUuid(parentUuid);

            // The fresh note starts as new with no saved paths, and drawingView is fully cleared
            // for it.
            isNewNote = true;
            operationPaths.clear();
            drawingView.clearAll();
            drawingView.setUuid(note.getUuid());
            if (toastNewPageSuccess == null) {
                toastNewPageSuccess = ToastUtil.makeToastFromResource(AppGlobals.getAppContext(),
                        R.string.drawboard_alert_new_page_success, Toast.LENGTH_SHORT);
            }
            // Both toasts are built once and reused.
            toastNewPageSuccess.show();
        } else {
            if (toastAlreadyNew == null) {
                toastAlreadyNew = ToastUtil.makeToastFromResource(AppGlobals.getAppContext(),
                        R.string.drawboard_already_new_page, Toast.LENGTH_SHORT);
            }
            toastAlreadyNew.show();
        }
        // Cleared after any request, so later requests with no strokes only show the already-new
        // toast.
        firstSaveFlag = false;

        drawingView.setDrawEnabled(true);

        // Temporary files are released after each new-page request.
        NoteUtils.releaseTempFiles();
    }

    /**
     * Remove all notes, a sure dialog box will pop up
     */
    private void showClearAllDialog() {
        // Drawing stays off until a button is pressed; the dialog is not cancelable, so one of the
        // two buttons always turns it back on.
        drawingView.setDrawEnabled(false);
        // Built once and reused.
        if (clearAllDialog == null) {
            clearAllDialog = new MessageDialog.Builder(DrawingActivity.this)
                    .title(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                    .message(getString(R.string.drawboard_alert_clear_all_warning))
                    .negativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            drawingView.setDrawEnabled(true);
                            dialog.dismiss();
                        }
                    })
                    .positiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clearAllNotes();
                            drawingView.setDrawEnabled(true);
                            dialog.dismiss();
                        }
                    })
                    .create();
            clearAllDialog.setCancelable(false);
        }
        clearAllDialog.show();
    }

    private void clearAllNotes() {
        MobclickAgent.c(DrawingActivity.this,"tap_era ser_clear_all_ok");
        // The page is replaced by a new note that keeps the old note's name and creation date;
        // hasClearedPending marks this for the next save.
        drawingView.clearAll();
        hasClearedPending = true;
        operationPaths.clear();
        // Create new note
        final Note clearedOldNote = note;
        // A new uuid is given to drawingView so strokes drawn next belong to the new note.
        note = new Note();
        note.setNoteName(clearedOldNote.getNoteName());
        note.setCreateDate(clearedOldNote.getCreateDate());
        note.setBgImgType(bgImgType);
        note.setParentUuid(parentUuid);

        drawingView.setUuid(note.getUuid());

        // Take over the background of the old note
        if (TextUtils.isEmpty(clearedOldNote.getServiceId())) {
            // With no service id, the background file passes to the new note and the old note's
            // file name is cleared, so only the new note refers to the file.
            note.updateBackground(bgImgType, clearedOldNote.getBgFileName());
            clearedOldNote.setBgFileName("");
        } else {
            // With a service id, a user image background is copied under a new random name with
            // the same extension, for example "abc.jpg" becomes "<random uuid>.jpg".
            if (note.getBgImgType() == -1) {
                String realName = FileUtils.getFilePath(clearedOldNote.getBgFileName());
                String fileName = UUID.randomUUID() + clearedOldNote.getBgFileName()
                        .substring(clearedOldNote.getBgFileName().lastIndexOf("."));
                boolean copyResult = FileUtils.copyFile(realName, FileUtils.getFilePath(fileName));
                if (copyResult) {
                    note.setBgFileName(fileName);
                }
            }
        }

        // Delete the old note in the background
        y
                .create(new ObservableOnSubscribe<Boolean>() {
                    // Deletes the old note only when it was stored (it has an id), refreshes its
                    // folder and moves its recognition results to the new uuid.
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                        if (clearedOldNote.getId() != null) {
                            NoteDao.delete(clearedOldNote);
                            NoteDao.flushCache();
                            if (parentUuid != null) {
                                FolderDao.refresh(parentUuid);
                            }
                        }
                        // Results are moved even for an unstored note, as long as it has a uuid.
                        if (!TextUtils.isEmpty(clearedOldNote.getUuid())) {
                            RecoManager.getInstance().moveResult(clearedOldNote.getUuid(), note.getUuid());
                        }
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.b())
                .compose(this.<Boolean>bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                .subscribe();
        // History was cleared with the page, so undo and redo show as unavailable.
        redoButton.setSelected(false);
        undoButton.setSelected(false);
    }

    /**
     * Display a popup window for selecting the pen
     */
    private void showPenSelector(int penIndex) {
        // Built once with the shared pens list, so changes made in the dialog are the ones
        // fillNoteState saves.
        if (penSelectorDialog == null) {
            penSelectorDialog = new PenSelectorDialog(DrawingActivity.this);
            penSelectorDialog.setMaxWidths(penMaxWidths);
            penSelectorDialog.setAlphaSteps(penAlphaSteps);
            penSelectorDialog.setPens(pens);
            penSelectorDialog.setOnPenChangeListener(new PenSelectorDialog.OnPenChangeListener() {
                @Override
                public void onPenChange(int index) {
                    // A pen picked in the dialog becomes both the selected index and the paint
                    // type, and the tab is synced to it.
                    selectedPenIndex = index;
                    currentPenType = index;
                    penTabView.syncPen(index);
                    // The interval stamp marks when this pen was chosen.
                    Pen pen = penSelectorDialog.getPen(index);
                    pen.setInterval(System.currentTimeMillis());
                    drawingView.setPaintType(currentPenType);
                    drawingView.setPaintWidth(pen.getLineWidth());
                    drawingView.setPaintAlpha(pen.getAlpha());
                }
            });
            penSelectorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Dismissing reports the selected pen's width and alpha under an event name
                    // for its index; index 4 reports width only.
                    Pen pen = pens.get(selectedPenIndex);
                    MobclickAgent.c(DrawingActivity.this,penTypeNames[selectedPenIndex]);
                    switch (selectedPenIndex) {
                        case 0:
                            MobclickAgent.a(DrawingActivity.this,"pen_size",null,(int)pen.getLineWidth());
                            MobclickAgent.a(DrawingActivity.this,"pen_alpha",null,pen.getAlpha());
                            break;
                        case 1:
                            MobclickAgent.a(DrawingActivity.this,"pencil_size",null,(int)pen.getLineWidth());
                            MobclickAgent.a(DrawingActivity.this,"pencil_alpha",null,pen.getAlpha());
                            break;
                        case 2:
                            MobclickAgent.a(DrawingActivity.this,"markerpen_size",null,(int)pen.getLineWidth());
                            MobclickAgent.a(DrawingActivity.this,"markerpen_alpha",null,pen.getAlpha());
                            break;
                        case 3:
                            MobclickAgent.a(DrawingActivity.this,"writing_brush_size",null,(int)pen.getLineWidth());
                            MobclickAgent.a(DrawingActivity.this,"writing_brush_alpha",null,pen.getAlpha());
                            break;
                        case 4:
                            MobclickAgent.a(DrawingActivity.this,"eraser_brush_size",null,(int)pen.getLineWidth());
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        // Run on every tap, so the dialog always opens on the tapped pen, with eraser mode set for
        // index 4.
        penSelectorDialog.selectPen(penIndex);
        penSelectorDialog.setEraser(penIndex == 4);
    }

    /**
     * Display the pop-up window of the pen size
     */
    private void showPenSizeDialog(int penIndex) {
        // Built once; its dismiss and clear listeners are attached only then.
        if (penSizeDialog == null) {
            penSizeDialog = new PenSizeDialog(DrawingActivity.this);
            penSizeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // On dismiss the dialog's width and alpha are written into
                    // pens.get(selectedPenIndex) and drawingView.
                    Pen pen = pens.get(selectedPenIndex);
                    pen.setLineWidth(penSizeDialog.getLineWidth());
                    pen.setAlpha(penSizeDialog.getAlpha());
                    drawingView.setPaintWidth(pen.getLineWidth());
                    drawingView.setPaintAlpha(pen.getAlpha());
                    switch (selectedPenIndex) {
                        case 0:
                            MobclickAgent.a(DrawingActivity.this,"pen_size",null,(int)pen.getLineWidth());
                            MobclickAgent.a(DrawingActivity.this,"pen_alpha",null,pen.getAlpha());
                            break;
                        case 1:
                            MobclickAgent.a(DrawingActivity.this,"pencil_size",null,(int)pen.getLineWidth());
                            MobclickAgent.a(DrawingActivity.this,"pencil_alpha",null,pen.getAlpha());
                            break;
                        case 2:
                            MobclickAgent.a(DrawingActivity.this,"markerpen_size",null,(int)pen.getLineWidth());
                            MobclickAgent.a(DrawingActivity.this,"markerpen_alpha",null,pen.getAlpha());
                            break;
                        case 3:
                            MobclickAgent.a(DrawingActivity.this,"writing_brush_size",null,(int)pen.getLineWidth());
                            MobclickAgent.a(DrawingActivity.this,"writing_brush_alpha",null,pen.getAlpha());
                            break;
                        case 4:
                            MobclickAgent.a(DrawingActivity.this,"eraser_brush_size",null,(int)pen.getLineWidth());
                            break;
                        default:
                            break;
                    }

                }
            });
            // The dialog's clear action goes through the clear-all confirmation.
            penSizeDialog.setOnClearListener(new PenSizeDialog.OnClearListener() {
                @Override
                public void onClear() {
                    showClearAllDialog();
                }
            });
        }
        // Index 4 opens the dialog in eraser mode.
        penSizeDialog.setEraser(penIndex == 4);
        Pen pen = pens.get(penIndex);

        penSizeDialog.setColor(pen.getLineColor());
        penSizeDialog.setAlpha(pen.getAlpha());
        // The range comes from the arrays set in initData; for example pen 2 gets a maximum of 100
        // and an alpha step of 10.
        penSizeDialog.setSizeRange(pen.getLineWidth(),(int)penMaxWidths[penIndex],(int)(penAlphaSteps[penIndex]));
    }

    /**
     * Save the current note in the background and leave the page
     */
    private void saveNote() {
        // An open paper tab is only collapsed; the next back press saves.
        if (paperTabOpened) {
            paperTabView.collapsePaperTab();
            penTabView.showPenTab();
        } else {
            LogUtils.debug(TAG, "save time start counting" + System.currentTimeMillis());
            // Drawing stays off for the rest of the page's life, because the page finishes after
            // saving.
            drawingView.setDrawEnabled(false);
            // Show the saving dialog only when saving takes longer than 300 ms
            final io.reactivex.disposables.Disposable savingDialogTimer = Observable.timer(300L, TimeUnit.MILLISECONDS)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.a())
                    .compose(this.<Long>bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                    .subscribe(new io.reactivex.functions.Consumer<Long>() {
                        // Fires only if the save has not finished after 300 ms, so fast saves show
                        // no dialog.
                        @Override
                        public void accept(@io.reactivex.annotations.NonNull Long aLong) throws Exception {
                            showSavingDialog();
                            progressDialog.setMessage(getString(R.string.drawboard_saving_note_android));
                            progressDialog.show();
                            saveStartTime = System.currentTimeMillis();
                        }
                    });
            // The save runs inside an Observable through subscribeOn; needNotify is true only for
            // an opened note.
            Observable.create(new ObservableOnSubscribe<Boolean>() {
                @Override
                public void subscribe(@io.reactivex.annotations.NonNull ObservableEmitter<Boolean> e) throws Exception {
                    // Set inside the save, so an onPause caused by finish does not save the page
                    // again.
                    isSavingNote = true;
                    fillNoteState(note);
                    // isNewNote is cleared only when saveDrawingData returns true.
                    if (saveDrawingData(note, getDrawingBitmap(), getCurrentPaths(), isNewNote, openMode == TYPE_OPEN)) {
                        isNewNote = false;
                    }
                    e.onNext(true);
                    e.onComplete();
                }
            })
                    .subscribeOn(io.reactivex.schedulers.Schedulers.b())
                    .compose(this.<Boolean>bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.a())
                    .subscribe(new io.reactivex.functions.Consumer<Boolean>() {
                        @Override
                        public void accept(@io.reactivex.annotations.NonNull Boolean saved) throws Exception {
                            // Disposing the timer prevents the dialog from appearing after the
                            // save has finished.
                            savingDialogTimer.dispose();
                            if (progressDialog != null && progressDialog.isShowing()) {
                                // Time the dialog has been on screen. For example, shown at 300 ms
                                // and saved at 420 ms gives 120 ms, and finishing waits another
                                // 380 ms.
                                long period = System.currentTimeMillis() - saveStartTime;
                                LogUtils.debug(TAG, "save time priod " + period);
                                // Keep the saving dialog visible for at least 500 ms
                                if (period < 500L) {
                                    Observable.timer(500L - period, TimeUnit.MILLISECONDS)
                                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.a())
                                            .compose(DrawingActivity.this.<Long>bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                                            .subscribe(new io.reactivex.functions.Consumer<Long>() {
                                                @Override
                                                public void accept(@io.reactivex.annotations.NonNull Long aLong) throws Exception {
                                                    finishWithResult();
                                                }
                                            });
                                    return;
                                }
                            }
                            // Reached when no dialog appeared or it has been shown for 500 ms or
                            // more.
                            finishWithResult();
                        }
                    }, new io.reactivex.functions.Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // A failed save is logged through CrashLogger, and the page still
                            // finishes.
                            throwable.printStackTrace();
                            CrashLogger.log(TAG, throwable.getMessage());
                            finishWithResult();
                        }
                    });
        }
    }

    /**
     * Only builds the dialog; callers set its message and show it.
     */
    private void showSavingDialog() {
        if (progressDialog == null) {
            progressDialog = new MessageDialog.WaitDialog(this, true);
            progressDialog.setCancelable(false);
        }
    }

    private void finishWithResult() {
        // Dismisses the wait dialog if it is showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Result 500 needs no new saved content, no strokes in drawingView and no background
        // change. saveNote does not clear drawingView, so strokes just saved still count as a
        // change here.
        if (!hasNewSavedContent && drawingView.getPaths().size() <= 0 && !backgroundChanged) {
            setResult(500);
        } else {
            // The parent folder is refreshed before result 400 is set.
            if (parentUuid != null) {
                FolderDao.refresh(parentUuid);
            }
            setResult(400);
        }
        // Temporary files are released and the drawing mark cleared before the page closes.
        NoteUtils.releaseTempFiles();
        userColors.setDrawing(false);
        // Opened notes finish only after the pen tab's exit animation ends.
        if (openMode == TYPE_OPEN) {
            penTabView.startExitAnimation(new AnimatorEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    finish();
                }
            });
        } else {
            finish();
        }
    }

    private void exitPlayback() {
        isPlayingBack = false;
        displayView.setVisibility(View.GONE);
        // The display is hidden and stopped, and the edit view and buttons return.
        displayView.stop();
        drawingView.setVisibility(View.VISIBLE);
        setPlaybackToolsShown(false);
        splitButton.setSelected(false);
        titleLanguageLayout.setVisibility(View.GONE);
        // The pen tab leaves playback in the mode that matches the paper tab.
        if (paperTabOpened) {
            penTabView.exitPlaybackModeOverPaper();
            paperTabView.showPaperTab();
        } else {
            penTabView.exitPlaybackMode();
        }
    }

    private void startPlayback() {
        // Devices reporting 180 MB or less never play back.
        if (DeviceProfileUtils.getMemoryMb() <= 180) {
            ToastUtil.makeToastFromResource(AppGlobals.getAppContext(),
                    R.string.drawboard_unsupport_playback, Toast.LENGTH_SHORT).show();
        } else if (!isPlayingBack) {
            // A tap before loading ends shows a wait dialog and sets playbackRequested; the
            // loader's callback calls this method again.
            if (!noteLoaded) {
                // Playback starts once the note paths are loaded
                showSavingDialog();
                progressDialog.setMessage(getString(R.string.drawboard_loading_note_android));
                progressDialog.show();
                playbackRequested = true;
            } else {
                // Closes the loading dialog left by a request made during loading.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                MobclickAgent.c(this, "tap_replay");
                // Saved paths first, then unsaved ones, the same order getAllPaths uses.
                playbackPaths.clear();
                if (operationPaths != null && operationPaths.size() > 0) {
                    playbackPaths.addAll(operationPaths);
                }
                ArrayList<DrawingPath> paths = drawingView.getPaths();
                playbackPaths.addAll(paths);
                // Nothing to play: only a toast shows and the mode does not change.
                if (playbackPaths.size() == 0) {
                    ToastUtil.makeToastFromResource(this, R.string.drawboard_tip_no_write, Toast.LENGTH_SHORT).show();
                } else {
                    isPlayingBack = true;
                    if (paperTabOpened) {
                        paperTabView.hidePaperTab();
                        penTabView.enterPlaybackModeOverPaper();
                    } else {
                        penTabView.enterPlaybackMode();
                    }
                    // drawingView is hidden but keeps its strokes, so they survive the playback.
                    drawingView.setVisibility(View.GONE);
                    displayView.setVisibility(View.VISIBLE);
                    setPlaybackToolsShown(true);
                    penTabView.resetPlayback();
                    penTabView.setPlayBackProgress(0);
                    // Drawing is off while the cover snapshot is taken and turned on again right
                    // after.
                    drawingView.setDrawEnabled(false);
                    displayView.setCoverBitmap(drawingView.getBitmap());
                    drawingView.setDrawEnabled(true);
                    // The display gets the paths and the note's background, then starts from 0
                    // progress.
                    displayView.setPlaybackData(playbackPaths, bgImgType, note.getBgFileName());
                    displayView.play();
                }
            }
        }
    }

    /**
     * Swaps the edit buttons with the playback buttons
     */
    private void setPlaybackToolsShown(boolean showPlayback) {
        // Edit buttons use INVISIBLE, not GONE, so the toolbar layout does not shift.
        int playbackVisibility = View.VISIBLE;
        int editVisibility;
        if (showPlayback) {
            editVisibility = View.INVISIBLE;
        } else {
            editVisibility = View.VISIBLE;
        }
        redoButton.setVisibility(editVisibility);
        undoButton.setVisibility(editVisibility);
        hwrButton.setVisibility(editVisibility);
        playButton.setVisibility(editVisibility);
        // The playback buttons are shown only during playback.
        if (!showPlayback) {
            playbackVisibility = View.INVISIBLE;
        }
        splitButton.setVisibility(playbackVisibility);
        saveVideoButton.setVisibility(playbackVisibility);
    }

    private void exportVideo() {
        // Needs all three storage and camera permissions.
        requestPermission(storagePermissions, new PermissionCallback() {
            @Override
            public void onGranted() {
                // Free space in MB
                if (Environment.getExternalStorageDirectory().getFreeSpace() / 1024L / 1024L < 100L) {
                    // Less than 100 MB of free external space shows a reused warning dialog; for
                    // example 80 MB is refused.
                    if (noSpaceDialog == null) {
                        noSpaceDialog = new CustomDialog.Builder(DrawingActivity.this).style(4)
                                .message(getResources().getString(R.string.export_video_no_space)).create();
                    }
                    noSpaceDialog.show();
                } else {
                    // The video directory is a named folder under the public Pictures directory;
                    // nothing is exported if it cannot be created.
                    final File videoDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            "RoWrite");
                    if (FileUtils.ensureDirectory(videoDir)) {
                        // Playback is paused before exporting.
                        displayView.pause();
                        penTabView.pausePlayback();
                        // Playbacks longer than 10 offer two choices, and the first item calls
                        // saveVideo with true; shorter ones go straight to saveVideo with false.
                        if (displayView.getVideoTime() > 10) {
                            if (videoExportSheet == null) {
                                videoExportSheet = new ActionSheetDialog(null, null,
                                        getString(R.string.common_cancel), null,
                                        new String[]{getString(R.string.export_video_10s_video),
                                                getString(R.string.export_video_normal_video)},
                                        DrawingActivity.this, ActionSheetDialog.Style.ActionSheet,
                                        new ActionSheetListener() {
                                            @Override
                                            public void onItemClick(Object item, int which) {
                                                if (which == 0) {
                                                    showVideoSaveDialog();
                                                    displayView.saveVideo(videoDir, true);
                                                } else if (which == 1) {
                                                    showVideoSaveDialog();
                                                    displayView.saveVideo(videoDir, false);
                                                }
                                            }
                                        });
                            }
                            videoExportSheet.show();
                        } else {
                            // The progress dialog is shown before saving starts.
                            showVideoSaveDialog();
                            displayView.saveVideo(videoDir, false);
                        }
                    }
                }
            }

            @Override
            public void onDenied(List<String> permission) {
                handlePermissionDenied(permission);
            }
        });
    }

    private void handlePermissionDenied(List<String> permission) {
        // All three denied shows the combined toast; otherwise only the first denied permission
        // picks the message.
        if (permission.size() == 3) {
            ToastUtil.makeToastFromResource(this,
                    R.string.system_msg_open_storage_camera_permission_android, Toast.LENGTH_LONG).show();
        } else if ("android.permission.READ_EXTERNAL_STORAGE".equals(permission.get(0))) {
            // A first denial of READ_EXTERNAL_STORAGE shows the storage message.
            ToastUtil.makeToastFromResource(this,
                    R.string.system_msg_open_storage_permission_android, Toast.LENGTH_LONG).show();
        } else if ("android.permission.CAMERA".equals(permission.get(0))) {
            ToastUtil.makeToastFromResource(this,
                    R.string.system_msg_open_camera_permission_android, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On first use wires cancel to displayView.cancelSave and hooks up the progress listener;
     * later uses reset the progress to 1 of 100.
     */
    private void showVideoSaveDialog() {
        if (videoSaveDialog == null) {
            videoSaveDialog = new VideoSaveDialog(this);
            videoSaveDialog.setOnCancelListener(new VideoSaveDialog.OnCancelClickListener() {
                @Override
                public void onCancel() {
                    displayView.cancelSave();
                }
            });
            displayView.setVideoSaveProgressListener(new VideoSaveProgressListener() {
                @Override
                public void onProgress(int total, int current) {
                    videoSaveDialog.setProgress(total, current);
                    // The dialog closes when current reaches a positive total, or when the save
                    // stops.
                    if (total > 0 && current == total) {
                        videoSaveDialog.dismiss();
                    }
                }

                @Override
                public void onStopped() {
                    videoSaveDialog.dismiss();
                }
            });
        } else {
            // Resets the progress left by an earlier export.
            videoSaveDialog.setProgress(100, 1);
        }
        videoSaveDialog.show();
    }

    /**
     * Builds a dialog each time; it cannot be cancelled, so OK is the only way out.
     */
    private void showRecognitionFailedDialog() {
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.message(R.string.drawboard_recognition_failure_toast)
                .neutralButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // In gallery mode OK also saves and leaves; otherwise it only closes
                        // recognition.
                        if (fromHwrGallery) {
                            stopHandwriting();
                            saveNote();
                        } else {
                            stopHandwriting();
                        }
                    }
                });
        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Asks before recognizing the whole page again
     */
    private void showRecoResetDialog() {
        // A new dialog per request; dismissing it sets redoDialog back to null.
        redoDialog = new MessageDialog.Builder(this)
                .title(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                .message(R.string.drawboard_recognition_reset)
                .positiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is set before the pass, so its result replaces the whole text.
                        recoResetPending = true;
                        dialog.dismiss();
                        writingRecognitionView.showLoading();
                        // The snapshot is taken before the pass so that cancel or failure can roll
                        // back to it.
                        if (recoResult != null) {
                            recoResult.lastRecoText = recoText;
                            recoResult.lastRecoNum = getRecoCount();
                        }
                        MobclickAgent.c(DrawingActivity.this,"tap_edit_recognition_redo");
                        // All paths of the page are sent again.
                        RecoManager.getInstance().recognizePaths(getAllPaths(),true);
                    }
                })
                .negativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        // Neither back nor a touch outside can close it.
        redoDialog.setCancelable(false);
        redoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                redoDialog = null;
            }
        });
        redoDialog.setCanceledOnTouchOutside(false);
        redoDialog.show();
    }
    
    private void changeRecoLanguage(final String language) {
        // Choosing the current language does nothing.
        if (!language.equals(currentLanguage)) {
            // The preference is read again on every call, so a choice made in an earlier dialog
            // applies.
            recoNoRemind = PreferenceHelper.getDefault().getBooleanOrDefault(KEY_RECO_NO_REMIND, false);
            if (recoNoRemind) {
                switchRecoLanguage(language);
            } else {
                // Without the preference the user must confirm; cancel keeps the current language.
                languageDialog = new NoRemindDialog.Builder(this).title("")
                        .message(R.string.drawboard_recognition_change_language)
                        .negativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .positiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switchRecoLanguage(language);
                                dialog.dismiss();
                            }
                        })
                        .checkBox(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The checkbox toggles the field, but only true is written to
                                // preferences.
                                recoNoRemind = !recoNoRemind;
                                if (recoNoRemind) {
                                    PreferenceHelper.getDefault().putBoolean(KEY_RECO_NO_REMIND, recoNoRemind);
                                }
                            }
                        }).create();
                languageDialog.show();
            }
        }
    }

    private void refreshLanguageList() {
        // Posted through uiHandler so that callers off the UI thread, such as onServiceConnected,
        // can use it.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                updateLanguageStates();
                languageAdapter.notifyDataSetChanged();
            }
        });
    }

    private void switchRecoLanguage(final String language) {
        // Switches the engine first, then the title, logo and list, and closes the list.
        RecoManager.getInstance().setLanguage(new RecoLanguageHelper().getLanguageCode(language));
        languageNameView.setText(language);
        languageLogoView.setImageResource(getLanguageLogo(language));
        logLanguageChange(new RecoLanguageHelper().getLanguageCode(language));
        languageListView.setVisibility(View.GONE);
        languageListShown = false;
        langListTipView.setImageResource(R.drawable.recolang_take_up);
        // Refresh recognition results
        currentLanguage = language;
        // currentLanguage is updated before the list refresh, so the new entry gets state 1.
        refreshLanguageList();

        // After 300 ms the whole page is recognized again with recoResetPending set, so the result
        // replaces the text in the new language.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The snapshot is taken before the pass so that a failure rolls back to the old
                // text.
                recoResetPending = true;
                writingRecognitionView.showLoading();
               if (recoResult != null) {
                   recoResult.lastRecoText = recoText;
                   recoResult.lastRecoNum = getRecoCount();
               }
                RecoManager.getInstance().recognizePaths(getAllPaths(),true);
            }
        },300L);
    }

    private void logLanguageChange(String language) {
        // Language codes map to fixed event names; any other code is ignored.
        switch (language) {
            case "zh_CN":
                MobclickAgent.c(DrawingActivity.this,"tap_edit_recognition_chinese");
                break;
            case "en_US":
                MobclickAgent.c(DrawingActivity.this,"tap_edit_recognition_us");
                break;
            case "en_GB":
                MobclickAgent.c(DrawingActivity.this,"tap_edit_recognition_uk");
                break;
            case "es_ES":
                MobclickAgent.c(DrawingActivity.this,"tap_edit_recognition_spanish");
                break;
            case "fr_FR":
                MobclickAgent.c(DrawingActivity.this,"tap_edit_recognition_french");
                break;
            case "it_IT":
                MobclickAgent.c(DrawingActivity.this,"tap_edit_recognition_italian");
                break;
            case "nl_NL":
                MobclickAgent.c(DrawingActivity.this,"tap_edit_recognition_dutch");
                break;
            case "zh_HK":
                MobclickAgent.c(DrawingActivity.this,"tap_edit_recognition_traditional");
                break;
            case "de_DE":
                MobclickAgent.c(DrawingActivity.this,"tap_edit_recognition_german");
                break;
            default:
                break;
        }
    }

    private int getLanguageLogo(String langname) {
        // Matches by name, ignoring case, and returns 0 when the language is not in the list.
        for (RecoLanguage language : recoLanguages) {
            if (language.name.equalsIgnoreCase(langname)) {
                return language.logoID;
            }
        }
        return 0;
    }

    private void ignoreLanguage(String language) {}

    /**
     * Notes to split
     */
    private void splitNote() {
        // Splitting needs a paused playback (split button selected); otherwise a toast explains
        // whether to stop or to pause.
        if (!splitButton.isSelected()) {
            if (displayView.isPlaying()) {
                ToastUtil.makeToastFromText(AppGlobals.getAppContext(), getString(R.string.drawboard_split_stop_tips), Toast.LENGTH_SHORT).show();
            } else {
                ToastUtil.makeToastFromText(AppGlobals.getAppContext(), getString(R.string.drawboard_split_pause_tips), Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // The confirmation dialog is built once and reused.
        if (splitDialog == null) {
            splitDialog = new MessageDialog.Builder(this)
                    .title(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                    .message(getString(R.string.drawboard_split_alert_split))
                    .negativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .positiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            doSplitNote();
                        }
                    })
                    .create();
        }
        splitDialog.show();
    }

    private void doSplitNote() {
        final long startTime = System.currentTimeMillis();
        // The wait dialog cannot be cancelled and stays until the split ends.
        final MessageDialog.WaitDialog splitProgressDialog = new MessageDialog.WaitDialog(this, true);
        splitProgressDialog.setCancelable(false);
        splitProgressDialog.setMessage(getString(R.string.split_drawing_generating));
        splitProgressDialog.show();

        // Create new notes
        final Note newNote1 = copyNoteForDate(note.getCreateDate());
        // The second copy is dated one millisecond after the first. For example, creation date T
        // gives T and T + 1, and the second name gets a "-2" suffix through NameFormatter.
        final Note newNote2 = copyNoteForDate(note.getCreateDate() + 1L);
        newNote2.setNoteName(NameFormatter.format(note.getNoteName() + "-2"));

        // Unsaved strokes are dropped from drawingView; they already reached displayView in
        // playbackPaths when playback started.
        drawingView.clearPaths();
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(@io.reactivex.annotations.NonNull ObservableEmitter<Boolean> e) throws Exception {
                // displayView.splitNote fills the two new notes and emits whether it succeeded.
                e.onNext(displayView.splitNote(newNote1, newNote2));
                e.onComplete();
            }
        })
                .compose(this.<Boolean>bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                .subscribeOn(io.reactivex.schedulers.Schedulers.b())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.a())
                .subscribe(new io.reactivex.functions.Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean done) throws Exception {
                        if (done) {
                            // On success a stored original is deleted. One that was never stored
                            // only moves the untitled counter. Both copies are then saved.
                            if (note.getId() != null) {
                                NoteDao.delete(note);
                            } else {
                                UntitledCounter.increment();
                            }
                            NoteDao.save(newNote1);
                            NoteDao.save(newNote2);
                            clearDataCaches();
                            // Stops onPause from saving the replaced original when the page
                            // finishes.
                            isSavingNote = true;
                        }

                        // Set whether or not the split succeeded, so finishWithResult reports a
                        // change.
                        hasNewSavedContent = true;
                        SplitEvent event = new SplitEvent();
                        // The event carries 10000 on success and -10000 on failure.
                        event.resultCode = done.booleanValue() ? 10000 : -10000;
                        LegacyRxBus.getInstance().post(event);

                        // Elapsed whole seconds, for example 2.7 s gives 2.
                        long seconds = (System.currentTimeMillis() - startTime) / 1000L;
                        MobclickAgent.a(DrawingActivity.this,"split_time",null,(int) seconds);

                        // Back is blocked while the page finishes.
                        backButton.setClickable(false);
                        splitProgressDialog.dismiss();
                        finishWithResult();
                    }
                });
    }

    private Note copyNoteForDate(long date) {
        // Copies the name, parent, paint type, pens and background, with the given creation date.
        Note newNote = new Note();
        newNote.setNoteName(note.getNoteName());
        newNote.setParentUuid(note.getParentUuid());
        newNote.setCurrentPenType(drawingView.getPaintType());
        newNote.setPenArray(new com.google.gson.Gson().b(pens));

        newNote.setCreateDate(date);
        newNote.setBgImgType(note.getBgImgType());
        // A user background image is copied to a file of its own
        if (note.getBgImgType() == -1) {
            // A user image background is copied under a new random name with the same extension.
            // An empty file name is only logged, and the copy then keeps type -1 without a file.
            String realName = FileUtils.getFilePath(note.getBgFileName());
            if (TextUtils.isEmpty(note.getBgFileName())) {
                LogUtils.error(TAG,"copyNotePenInfo: USER_CUSTOMIZE_BG_IMG BgFileName" + note.getBgFileName());
            } else {
                String fileName = UUID.randomUUID() + note.getBgFileName()
                        .substring(note.getBgFileName().lastIndexOf("."));
                boolean copyResult = FileUtils.copyFile(realName, FileUtils.getFilePath(fileName));
                if (copyResult) {
                    // The copy gets the file only if the copy succeeded.
                    newNote.updateBackground(-1, fileName);
                }
            }
        }
        return newNote;
    }

    /**
     * Save paths, bitmap, and operation record
     */
    private boolean saveDrawingData(Note targetNote, Bitmap bitmap, ArrayList<DrawingPath> paths, boolean isNewFlag, boolean needNotify) {
        // Returns whether the target now matches the page. With no paths that is !isNewFlag; with
        // paths it is whether the folder was available and the snapshot was written.
        boolean isSaved;
        // No strokes: a stored note is saved again only to keep its pen state, and no image is
        // written.
        if (paths.size() == 0) {
            try {
                if (!isNewFlag && targetNote.getId() != null) {
                    NoteDao.save(targetNote);
                }
                // A pending clear with notify on posts StatusHolder(2) instead of the usual
                // notification.
                if (hasClearedPending && needNotify) {
                    LegacyRxBus.getInstance().post(new StatusHolder(2));
                    hasClearedPending = false;
                } else {
                    notifyDataSaved(needNotify);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Caches are flushed in both branches so that later reads see the saved note.
            clearDataCaches();
            isSaved = !isNewFlag;
        } else {
            // Each save writes its snapshot under a new random name, so the old image must be
            // removed separately.
            String fileName = UUID.randomUUID().toString() + ".png";
            // The folder lies in the app's internal files directory; the save fails if it cannot
            // be created.
            File pathDir = new File(getFilesDir(), "RoWrite");
            isSaved = FileUtils.ensureDirectory(pathDir);
            // Ensure there is file director for saving content
            if (isSaved) {
                // New note
                if (isNewFlag && !hasClearedPending) {
                    // A new, uncleared note is named from the counter: 0 gives the plain default
                    // name, 2 gives "name(2)", and the counter then goes up by one.
                    if (UntitledCounter.current() == 0) {
                        targetNote.setNoteName(getString(R.string.notelist_default_painting_name));
                    } else {
                        targetNote.setNoteName(getString(R.string.notelist_default_painting_name) + "(" + UntitledCounter.current() + ")");
                    }
                    UntitledCounter.increment();
                } else if(isNewFlag) {
                    // A new note after a clear keeps its copied name but still moves the counter.
                    UntitledCounter.increment();
                }
                // Save the screenshot to Png.
                File imageFile = new File(pathDir, fileName);
                // A failed write returns false before the note or paths are changed.
                try {
                    FileOutputStream fileStream = new FileOutputStream(imageFile);
                    // PNG is lossless, so the quality of 80 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 80, fileStream);
                    fileStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
                // The old image is removed only after the new one has been written.
                removeOldImage(targetNote.getImageFileName());

                // Number the new paths after the last operation of the note
                int totalCount = paths.size();
                // New paths are numbered after the note's last operation: current number 12 and 3
                // paths give 13, 14 and 15, and the note's number becomes 15.
                int operateNumber = targetNote.getCurOprNo();
                for (int index = 0; index < totalCount; index++) {
                    DrawingPath drawPath = paths.get(index);
                    operateNumber += 1;
                    drawPath.setOperationNo(operateNumber);
                }

                targetNote.setCurOprNo(operateNumber);
                targetNote.setImageFileName(fileName);
                // The new paths' size is added to the stored size.
                targetNote.setSize(NoteUtils.calcPathsSize(paths) + targetNote.getSize());
                // A first save of a new note marks new content; any other save with paths marks
                // backgroundChanged.
                if (isNewFlag && !hasClearedPending) {
                    hasNewSavedContent = true;
                } else {
                    backgroundChanged = true;
                }
                // A pending clear is consumed by any save with paths.
                hasClearedPending = false;
                // The note is saved before its paths, and the caches are flushed before notifying.
                NoteDao.save(targetNote);
                PathStore.save(paths);
                clearDataCaches();
                notifyDataSaved(needNotify);
            }
        }
        return isSaved;
    }

    /**
     * Notification to save the note content
     */
    private void notifyDataSaved(boolean needNotify) {
        // Does nothing unless needNotify is set.
        if (needNotify) {
            StatusHolder event = new StatusHolder();
            // New content wins over a background change, which wins over a pending clear. With
            // none of them set, the event keeps the state its no-argument constructor gives.
            if (hasNewSavedContent) {
                event.setState(1);
            } else if (backgroundChanged) {
                event.setState(3);
            } else if (hasClearedPending) {
                event.setState(2);
            }
            // Posted on LegacyRxBus for other screens.
            LegacyRxBus.getInstance().post(event);
        }
    }

    /**
     * Get the current page of the screenshot
     */
    private Bitmap getDrawingBitmap() {
        // Snapshot from drawingView, saved as the note's PNG.
        return drawingView.getBitmap();
    }

    /**
     * Get the paths drawn on the current page that are not saved yet
     */
    private ArrayList<DrawingPath> getCurrentPaths() {
        // A new list, so the caller's list is separate from the one drawingView returns; the path
        // objects are shared.
        ArrayList<DrawingPath> paths = new ArrayList<>();
        paths.addAll(drawingView.getPaths());
        return paths;
    }

    private ArrayList<DrawingPath> getAllPaths() {
        // Saved paths come first, so a recoNum count indexes into this order.
        ArrayList<DrawingPath> paths = new ArrayList<>();
        paths.addAll(operationPaths);
        paths.addAll(drawingView.getPaths());
        return paths;
    }

    private int getRecoCount() {
        // Same count as getAllPaths().size() without building a list.
        return operationPaths.size() + drawingView.getPaths().size();
    }

    private String getCurrentLanguageCode() {
        return new RecoLanguageHelper().getDefaultLanguage();
    }

    /**
     * Store the current pen state in the note
     */
    private void fillNoteState(Note newNote) {
        // Writes the paint type and the shared pens into the note; the list was changed by the tab
        // and the dialogs.
        newNote.setCurrentPenType(drawingView.getPaintType());
        newNote.setPenArray(new com.google.gson.Gson().b(pens));
    }

    private void removeOldImage(String oldImagePath) {
        // An empty name is skipped, as is a file that does not exist.
        String oldImageRealPath = FileUtils.getFilePath(oldImagePath);
        if (!TextUtils.isEmpty(oldImagePath) && FileUtils.exists(oldImageRealPath)) {
            new File(oldImageRealPath).delete();
        }
    }

    @Override
    public void onProgressChange(float progress) {
        LogUtils.debug(TAG, "onProgressChange: " + progress);
        // Progress from 0 to 1 becomes a percentage; 0.375 shows 37.
        penTabView.setPlayBackProgress((int) (100.0F * progress));
        // The first time progress reaches 0.1 with the guide not yet shown, playback pauses and
        // guide step 3 starts, or waits until the pen tab allows it.
        if (!displayGuideShown && progress >= 0.1) {
            displayGuideShown = true;
            LogUtils.debug(TAG,"drawing activity onProgressChange onPause: ");
            displayView.pause();
            penTabView.pausePlayback();
            // Pausing here also marks the split button, so a split is possible while the guide
            // shows.
            splitButton.setSelected(true);
            guideStep = 3;
            guideView = new GuideView(penTabView.getIvPlayBack(), guideStep,
                    this, true, guideListener);
            // Shown at once if the pen tab already allowed guides; otherwise kept pending.
            if (canShowGuide) {
                guideView.show();
                guideShowing = true;
            } else {
                guidePending = true;
            }
        }else if(progress == 1.0F){
            // At the end of playback only the tab's play state is paused; the display stays
            // visible.
            LogUtils.debug(TAG,"drawing activity Progress = 1 onPause: ");
            penTabView.pausePlayback();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a guide shows.
        if (guideShowing) {
            return;
        }

        // Order: gallery mode saves and leaves; an open panel closes; playback exits; otherwise
        // the page saves. Unlike the back button, a stroke in progress does not block this.
        if (fromHwrGallery) {
            // An unfinished pass is rolled back and detached before leaving.
            if (writingRecognitionView.isRecognizing()) {
                RecoManager.getInstance().release();
                if (recoResult != null) {
                    recoResult.setRecoNum(recoResult.lastRecoNum);
                    recoResult.setRecoText(recoResult.lastRecoText);
                    RecoManager.getInstance().updateResult(recoResult);
                    RecoManager.getInstance().registerOnResultListener(null);
                }
            }
            stopHandwriting();
            saveNote();
        } else if (recognitionPanelShown) {
            // The same rollback applies when the panel is closed outside gallery mode.
            if (writingRecognitionView.isRecognizing()) {
                RecoManager.getInstance().release();
                if (recoResult != null) {
                    recoResult.setRecoNum(recoResult.lastRecoNum);
                    recoResult.setRecoText(recoResult.lastRecoText);
                    RecoManager.getInstance().updateResult(recoResult);
                    RecoManager.getInstance().registerOnResultListener(null);
                }
            }
            stopHandwriting();
        } else if (isPlayingBack) {
            // Only playback ends; the page stays open.
            exitPlayback();
        } else {
            // The default back press saves the page and finishes.
            saveNote();
        }
    }

    @Override
    protected void registerEventListeners() {
        super.registerEventListeners();
        // Both subjects must already exist, so bindListeners has to have run before this is
        // called.
        LegacyRxBus.getInstance().register(DeviceStateEvent.class, bleStateObservable);
        LegacyRxBus.getInstance().register(DeviceSyncEvent.class, boardStateObservable);
    }

    @Override
    protected void unregisterEventListeners() {
        // Unregisters the same subjects that were registered.
        super.unregisterEventListeners();
        LegacyRxBus.getInstance().unregister(DeviceStateEvent.class, bleStateObservable);
        LegacyRxBus.getInstance().unregister(DeviceSyncEvent.class, boardStateObservable);
    }

    /**
     * Flushes the note cache and clears the path store after each save.
     */
    private void clearDataCaches() {
        NoteDao.flushCache();
        PathStore.clear();
    }

    private void reportRecognitionAction(int type) {
        // Indexes match the share panel items, with separate event names for gallery mode and edit
        // mode.
        switch (type) {
            case 0:
                if (fromHwrGallery) {
                    MobclickAgent.c(DrawingActivity.this,"tap_gallery_recognition_copyall");
                } else {
                    MobclickAgent.c(DrawingActivity.this,"tap_edit_recognition_copyall");
                }
                break;
            case 1:
                if (fromHwrGallery) {
                    MobclickAgent.c(DrawingActivity.this,"tap_gallery_recognition_copy_wechat");
                } else {
                    MobclickAgent.c(DrawingActivity.this,"tap_edit_recognition_copy_wechat");
                }
                break;
            case 2:
                if (fromHwrGallery) {
                    MobclickAgent.c(DrawingActivity.this,"tap_gallery_recognition_pdf");
                } else {
                    MobclickAgent.c(DrawingActivity.this,"tap_edit_recognition_pdf");
                }
                break;
            case 3:
                if (fromHwrGallery) {
                    MobclickAgent.c(DrawingActivity.this,"tap_gallery_recognition_txt");
                } else {
                    MobclickAgent.c(DrawingActivity.this,"tap_edit_recognition_txt");
                }
                break;
            case 4:
                if (fromHwrGallery) {
                    MobclickAgent.c(DrawingActivity.this,"tap_gallery_recognition_copy_messenger");
                } else {
                    MobclickAgent.c(DrawingActivity.this,"tap_edit_recognition_copy_messenger");
                }
                break;
            default:
                break;
        }
    }

    private void takePhoto() {
        requestPermission(storagePermissions, new PermissionCallback() {
            @Override
            public void onGranted() {
                MobclickAgent.c(DrawingActivity.this,"tap_save_background_camera");
                // The photo goes to a named folder under external storage, in a file named from
                // the current time in milliseconds.
                File restDir = new File(Environment.getExternalStorageDirectory(), "RoWrite");
                FileUtils.ensureDirectory(restDir);
                File photoFile = new File(restDir, System.currentTimeMillis() + ".jpg");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    cameraUri = FileProvider.getUriForFile(DrawingActivity.this,
                            "com.calnefen.rydrawing.fileprovider", photoFile);
                } else {
                    cameraUri = Uri.fromFile(photoFile);
                }
                LogUtils.info(TAG, "startCameraForResult: uri = " + String.valueOf(cameraUri));
                // The camera writes into cameraUri; the crop step reads from it later.
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                startActivityForResult(cameraIntent, REQUEST_CODE_CAMERA);
            }

            @Override
            public void onDenied(List<String> permission) {
                // A denial shows the toast chosen by handlePermissionDenied.
                handlePermissionDenied(permission);
            }
        });
    }

    private void pickPhoto() {
        MobclickAgent.c(DrawingActivity.this,"tap_save_background_photo_album");
        // Album picking asks for no permission here.
        Intent photoIntent = new Intent(Intent.ACTION_PICK, null);
        photoIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(photoIntent, REQUEST_CODE_ALBUM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.info(TAG, "requestCode = " + requestCode + ", resultCode = " + resultCode);
        // Any result other than RESULT_OK is only logged and ignored.
        if (resultCode != Activity.RESULT_OK) {
            LogUtils.debug(TAG, "canceled or other exception!");
            return;
        }
        // Camera and album results go to cropping; the crop result is applied as the background.
        if (requestCode == REQUEST_CODE_CAMERA) {
            cropBackground(cameraUri);
        } else if (requestCode == REQUEST_CODE_ALBUM) {
            // The album's returned data URI is cropped directly.
            cropBackground(data.getData());
        } else if (requestCode == REQUEST_CODE_CROP) {
            applyCroppedBackground(data);
        }
    }

    private void cropBackground(Uri uri) {
        Intent intent = new Intent(this, ImageCropActivity.class);
        intent.setData(uri);
        drawingView.setDrawEnabled(false);
        // The current drawing is posted as a sticky event for the crop screen; onDestroy removes
        // it.
        BitmapHolder event = new BitmapHolder(drawingView.getBitmap());
        RxBus.getInstance().postSticky(event);
        // Drawing stays off until applyCroppedBackground turns it back on.
        startActivityForResult(intent, REQUEST_CODE_CROP);
    }

    private void applyCroppedBackground(Intent data) {
        // The crop screen returns the stored image's key, which becomes the background file name.
        String imageKey = data.getStringExtra("ImgKey");
        // Type -1 marks a background taken from a user image.
        bgImgType = -1;
        backgroundChanged = true;
        note.updateBackground(bgImgType, imageKey);
        // The bitmap is applied asynchronously in onResourceReady.
        NoteUtils.loadBackground(this,bgImgType,note.getBgFileName(),new j<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, com.bumptech.glide.f.a.c_2<? super Bitmap> glideAnimation) {
                drawingView.setBackground(resource);
            }
        });
        drawingView.setDrawEnabled(true);
        // An open paper tab collapses and the pen tab returns once the new background is set.
        if(paperTabOpened){
            paperTabView.collapsePaperTab();
            penTabView.showPenTab();
        }
    }
}
