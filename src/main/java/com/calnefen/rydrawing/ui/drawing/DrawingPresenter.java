/*
 * Runs a drawing screen: it opens or creates a Note, keeps the pen list and current pen type,
 * saves new strokes with a rendered PNG, and tells the view and the caller what changed.
 * isDrawing() must run before the other methods, and setOnChangeListener must run before
 * isDrawing(). isDrawing() reads the view's result intent, creates or fetches the note, sets up
 * pens and subscribes to sticky CachedBitmaps; most other methods then use note, pens and
 * drawingCallback directly. Saves go through saveNote, reached from redo, executeAfterSave and
 * pasteSelection, usually on io or caller-supplied schedulers. The flags isNewNote, isNoteCreated,
 * isNoteDirty and pendingClear are shared by these paths and decide both the ModeData event posted
 * on LegacyRxBus and the result code set in exitDrawing.
 */
package com.calnefen.rydrawing.ui.drawing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.calnefen.mvp.base.LifecycleEvent;
import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.base.BaseViewModel;
import com.calnefen.rydrawing.cloud.model.UserColors;
import com.calnefen.rydrawing.cloud.model.UserConfig;
import com.calnefen.rydrawing.db.CategoryDBHelper;
import com.calnefen.rydrawing.db.DrawingPathDbHelper;
import com.calnefen.rydrawing.db.NoteDbHelper;
import com.calnefen.rydrawing.model.DefaultPenUtils;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.PathUri;
import com.calnefen.rydrawing.model.Pen;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.FileUtils;
import com.calnefen.rydrawing.utils.ListUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.MediaStoreUtils;
import com.calnefen.rydrawing.utils.NoteOrderHelper;
import com.calnefen.rydrawing.utils.NoteUtils;
import com.calnefen.rydrawing.utils.PreferenceHelper;
import com.calnefen.rydrawing.utils.helpers.Analytics;
import com.calnefen.rydrawing.widget.pentab.PenTabUtils;
import com.umeng.analytics.MobclickAgent;

import app.db.DbHelper;
import com.calnefen.rydrawing.ble.event.DeviceStateEvent;
import app.data.model.CachedBitmaps;
import app.data.model.LegacyRxBus;
import app.data.model.ModeData;
import app.data.model.RxBus;
import com.calnefen.rydrawing.model.DefaultColors;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Mutable state here is touched by the main thread and by io-scheduler saves; of the flags, only
 * isSaving is declared volatile.
 */
public class DrawingPresenter extends BaseViewModel<DrawingContract.DrawingPresenter, DrawingContract.DrawingView> implements DrawingContract.DrawingPresenter {
    private static final String TAG = "DrawingPresenter";

    /**
     * Preference flag written once trackPenChange sees the same pen settings twice; isDrawing
     * reads it back into penTipShown, after which trackPenChange returns at once.
     */
    public static final String KEY_DEFAULT_PEN_TIP_SHOWN = "default_pen_tip_shown";
    /**
     * This key and the next two hold the type, rounded width and alpha that trackPenChange last
     * recorded; a read with no stored value yields -1.
     */
    public static final String KEY_NEW_NOTE_CHANGE_NOTE_TYPE = "new_note_change_note_type";
    public static final String KEY_NEW_NOTE_CHANGE_NOTE_WIDTH = "new_note_change_note_width";
    public static final String KEY_NEW_NOTE_CHANGE_NOTE_ALPHA = "new_note_change_note_alpha";

    /**
     * Indexed by pen type 0 to 4 in applyPenSize and cast to int before reaching the view, so type
     * 2 gives width 100 and alpha 10.
     */
    public static final float[] DEFAULT_PEN_WIDTHS = {40f, 125f, 100f, 100f, 100f};
    public static final float[] DEFAULT_PEN_ALPHAS = {1f, 1f, 10f, 5f, 5f};

    /**
     * Strokes already stored for this note. loadOperations fills it from the note, a successful
     * executeAfterSave appends the paths it saved, and pauseDrawing and pasteSelection empty it
     * when they switch to a new note.
     */
    private List<DrawingPath> operations = new ArrayList<>();

    private Note note;
    private PathUri pathUri;

    /**
     * For a new note this is the uuid extra from the intent; it is copied into replacement notes
     * and used to bump the category create date.
     */
    private String parentUuid;

    /**
     * Set from the intent in isDrawing; when true, pen queries and color, width and line-color
     * setters act on annotationPen instead of pens.
     */
    private boolean isAnnotationMode;

    // 批注模式下的笔
    private Pen annotationPen;

    /**
     * True until a save reports success; passed to saveNote, where it chooses default naming and
     * makes an empty save return false.
     */
    private boolean isNewNote;
    /**
     * Set by the first non-empty save of a new note; it gives mode 1 in postSaveEvent and result
     * 400 on exit.
     */
    private boolean isNoteCreated;
    /**
     * Set by background, importance and custom-background edits and by saves of existing notes; it
     * triggers an upsert on empty saves and mode 3 events.
     */
    private boolean isNoteDirty;

    // 笔数据
    private List<Pen> pens;
    /**
     * Index into pens. Type 4 is special: resolveCurrentPen falls back to pens[0], trackPenChange
     * skips, and recordStroke with positive pressure hides the toolbar instead of drawing.
     */
    private int currentPenType;

    // 笔颜色分类名
    private String[] colorCategoryNames;
    /**
     * Loaded in initData and indexed by pen type for analytics event ids, so it needs an entry for
     * each type that can be current.
     */
    private String[] penTypeNames;
    /**
     * Its drawing flag is set true in isDrawing and false in exitDrawing; startRecognition saves
     * it.
     */
    private UserColors userColors;
    /**
     * Current background type; setEraserSize returns early when asked for the same value.
     */
    private int bgImgType;
    /**
     * Snapshot taken by clearCanvas; toggleFullscreen logs an event only if the type differs from
     * it.
     */
    private int bgImgTypeBeforeChange;
    private boolean penTipShown;
    /**
     * Time the saving progress appeared, used in stopRecognition to keep that progress visible for
     * at least 500 ms.
     */
    private long lastSaveTime;
    /**
     * Background type at load; saveNote logs a background event when the note's type no longer
     * matches it.
     */
    private int originalBgImgType;
    private DrawingBoardPresenter drawingCallback;
    /**
     * Read from the intent: 1 starts a fresh note, while 0 turns on save events in redo and feeds
     * isPageEmpty and pasteSelection.
     */
    private int uuidType;

    /**
     * Snapshot of the default pen taken in deletePage; resetDrawingState swaps pens only if the
     * default has changed since.
     */
    private Pen originalDefaultPen;
    private String cachedFileName;

    /**
     * True once loadOperations has finished, or at once for a new note; hasUnsavedChanges returns
     * it.
     */
    private boolean operationsLoaded;
    private boolean isBackgroundChanging;
    /**
     * Set by pauseDrawing when the note is swapped out. Whichever later path sees it posts
     * ModeData(2) and resets it: the save paths of saveNote, or the pasteSelection callback.
     */
    private boolean pendingClear;

    /**
     * isDrawing is the OR of the two flags below, which setPageVisible sets for drawing types 4
     * and 3.
     */
    private boolean isDrawing;
    private boolean isOtherDrawing;
    private boolean isBoardDrawing;

    /**
     * True until the first pasteSelection, which then lets an existing note that has no new
     * strokes count as having content.
     */
    private boolean isFirstLoad = true;

    /**
     * Only ever set to true in this class, so stopRecognition starts its save sequence once and
     * returns early on later calls.
     */
    private boolean isSaveScheduled;

    /**
     * Written by redo on an io thread and read by executeAfterSave elsewhere; while true,
     * executeAfterSave skips its save. Only handleIntent and resumeDrawing reset it.
     */
    private volatile boolean isSaving;
    /**
     * trackPenChange acts only while this is true; trackPenChange itself and setPageVisible clear
     * it.
     */
    private boolean isFirstState = true;

    // 第一次为0
    private int toolbarState = 0;

    public DrawingPresenter(@NonNull Application application) {
        super(application);
    }


    /**
     * Loads the two string arrays that later serve as analytics event ids for pen types and color
     * categories.
     */
    @Override
    protected void initData() {
        super.initData();
        Resources resources = getAppContext().getResources();
        penTypeNames = resources.getStringArray(R.array.pen_type);
        colorCategoryNames = resources.getStringArray(R.array.color_category_type);
    }

    /**
     * Clears both DAO caches; saveNote calls this after each save, whether or not it had paths.
     */
    private void clearDbCaches() {
        NoteDbHelper.clearDao();
        DrawingPathDbHelper.clearDao();
    }

    /**
     * Resolves the stored name to a path through MediaStoreUtils and deletes the file only if it
     * exists, so a missing file is a no-op.
     */
    private void deleteImageFile(String fileName) {
        String oldRoWriteFilePath = MediaStoreUtils.getRoWritePath(fileName);
        if (!FileUtils.isExists(oldRoWriteFilePath)) {
            return;
        }
        FileUtils.deleteFile(oldRoWriteFilePath);

    }


    /**
     * Total of stored operations plus strokes still held by the view.
     */
    private int countOperations() {
        return ListUtils.sizeOf(operations) + ListUtils.sizeOf(view.getStrokes());
    }

    /**
     * Copies only the view's current strokes, not the stored operations, into a new list; saves
     * number and store just these.
     */
    private ArrayList<DrawingPath> getOperationsCopy() {
        ArrayList<DrawingPath> drawingPaths = new ArrayList<>();
        List<DrawingPath> strokes = view.getStrokes();
        drawingPaths.addAll(strokes);
        return drawingPaths;
    }

    /**
     * In annotation mode every call resets annotationPen to type 2, alpha 128 and entry 1 of the
     * DefaultColors color and width tables, overwriting anything the setters applied earlier.
     * Otherwise it returns the current pen, or pens[0] when the current type is 4.
     */
    private Pen resolveCurrentPen() {
        if (isAnnotationMode) {

            annotationPen.setType(2);
            annotationPen.setAlpha(128);
            annotationPen.setLineColor(DefaultColors.LINE_COLORS[1]);
            annotationPen.setLineWidth(DefaultColors.LINE_WIDTHS[1]);


            return annotationPen;
        }
        return currentPenType != 4 ? pens.get(currentPenType) : pens.get(0);
    }

    private Bitmap getCanvasBitmap() {
        return view.getCanvasBitmap();
    }

    /**
     * Runs on the io scheduler from isDrawing. A curOprNo of 0 is replaced by the operation count
     * and persisted, so with 12 stored paths the next saved path is numbered 13. A stored size of
     * 0 is rebuilt from the operations.
     */
    private void loadOperations() {
        operations = note.getOperationArray();
        int size = operations.size();

        if (note.getCurOprNo() == 0) {
            note.setCurOprNo(size);
            note.update();
        }

        // Calls getPoints on every path while still on the io thread, before the main thread uses
        // the list.
        for (int i = 0; i < size; i++) {
            operations.get(i).getPoints();
        }

        if (note.getSize() == 0) {
            long sumOperationSize = NoteUtils.sumOperationSize(operations);
            note.setSize(sumOperationSize);
        }
        operationsLoaded = true;

    }

    /**
     * Returns whether the caller may treat the note as saved. The parameter isNewNote hides the
     * field, while pendingClear, isNoteDirty and isNoteCreated are the fields themselves. An empty
     * path list writes no image: it upserts only an existing dirty note and returns !isNewNote.
     * Otherwise it writes a PNG under filesDir/RoWrite, then updates and stores the note and
     * paths, returning false if the write throws. It returns the directory result when the RoWrite
     * folder cannot be made.
     */
    private boolean saveNote(final Note note, final Bitmap bgBitmap, final ArrayList<DrawingPath> drawingPaths, boolean isNewNote, boolean postSaveEvent) {

        if (note.getBgImgType() != originalBgImgType) {
            Map<String, String> params = new HashMap<>();
            params.put("paper_id", "paper" + note.getBgImgType());
            MobclickAgent.onEvent(getAppContext(), "tap_save_background", params);
        }

        // Empty save path: no image is written and no paths are numbered, so a new note with
        // nothing drawn returns false.
        if (drawingPaths.size() == 0) {
            try {
                if (!isNewNote && note.getId() != null) {
                    if (isNoteDirty) {
                        NoteDbHelper.upsertNote(note);
                    }
                }

                // A pending clear posts ModeData(2) in place of the normal event, but only when
                // the caller asked for events.
                if (pendingClear && postSaveEvent) {
                    LegacyRxBus.getInstance().post(new ModeData(2));
                    pendingClear = false;
                } else {
                    postSaveEvent(postSaveEvent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            clearDbCaches();

            return !isNewNote;
        }

        // A random name keeps the new image apart from the old one, which is deleted only after
        // the new write succeeds.
        String fileName = UUID.randomUUID().toString() + ".png";

        File rootDir = new File(getAppContext().getFilesDir(), "RoWrite");
        boolean ret = FileUtils.createOrExistsDir(rootDir);
        if (ret) {
            // Naming: when the order counter is 0 the note gets the plain default name, otherwise
            // the counter is appended, so order 3 gives "name(3)". After pauseDrawing the name is
            // kept from the old note, but the counter is still advanced.
            if (isNewNote && !pendingClear) {
                if (NoteOrderHelper.getNoteOrder() == 0) {
                    note.setNoteName(getAppContext().getString(R.string.notelist_default_painting_name));
                } else {
                    note.setNoteName(getAppContext().getString(R.string.notelist_default_painting_name) + "(" + NoteOrderHelper.getNoteOrder() + ")");
                }

                NoteOrderHelper.incrementNoteOrder();
            } else if (isNewNote) {
                NoteOrderHelper.incrementNoteOrder();
            }

            File imagePath = new File(rootDir, fileName);
            try {
                FileOutputStream fos = new FileOutputStream(imagePath);
                // PNG is lossless, so Bitmap.compress ignores the quality value 80.
                bgBitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                // Returning here leaves the old image, numbering and size unchanged.
                return false;
            }
            deleteImageFile(note.getImageFileName());
            int paths = drawingPaths.size();
            int curOprNo = note.getCurOprNo();
            // Numbers continue from the note's counter: with curOprNo 12 and three paths they
            // become 13, 14 and 15, and curOprNo becomes 15.
            for (int i = 0; i < paths; i++) {
                DrawingPath path = drawingPaths.get(i);
                path.setNumber(++curOprNo);
            }

            note.setCurOprNo(curOprNo);
            note.setImageFileName(fileName);
            long sumOperationSize = NoteUtils.sumOperationSize(drawingPaths);
            long size = note.getSize();
            // Size accumulates across saves, since only the newly saved paths are summed here.
            note.setSize(size + sumOperationSize);

            // The first real save of a new note marks it created; saves of existing or replaced
            // notes mark it dirty instead.
            if (isNewNote && !pendingClear) {
                isNoteCreated = true;
            } else {
                isNoteDirty = true;
            }

            // Reset before the event is posted, so postSaveEvent never chooses mode 2 on this
            // path.
            pendingClear = false;
            NoteDbHelper.upsertNote(note);
            DrawingPathDbHelper.saveDrawingPaths(drawingPaths);

            clearDbCaches();

            postSaveEvent(postSaveEvent);
        }
        return ret;
    }

    /**
     * Mode is picked in priority order: created is 1, dirty is 3, pending clear is 2; if none
     * applies, the event is posted with no mode set.
     */
    private void postSaveEvent(boolean postSaveEvent) {
        if (postSaveEvent) {
            ModeData data = new ModeData();
            data.setLabel(note.getUuid());
            if (isNoteCreated) {
                data.setMode(1);
            } else if (isNoteDirty) {
                data.setMode(3);
            } else if (pendingClear) {
                data.setMode(2);
            }
            LegacyRxBus.getInstance().post(data);
        }
    }

    /**
     * Writes the current pen type and the whole pen list as JSON onto the note; every save path
     * calls this first so pen state is stored with the note.
     */
    private void savePens(Note note) {
        note.setCurrentPenType(currentPenType);
        note.setPenArray(new Gson().toJson(pens));
    }

    /**
     * Sends the view the pen at this type with the default width and alpha for that type; type
     * must be 0 to 4 to index both arrays.
     */
    private void applyPenSize(int type) {
        Pen pen = pens.get(type);
        view.updatePenStyle(pen, (int) DEFAULT_PEN_WIDTHS[type], (int) DEFAULT_PEN_ALPHAS[type]);
    }

    /**
     * Proceeds only for a new note (uuidType 1), when the tip has not been shown, the current type
     * is not 4, the current pen differs from the default pen, isFirstState still holds, and type
     * equals the default pen's type. Then it compares the current pen's type, rounded width and
     * alpha with the stored values. Example: type 1, width 40.6, alpha 255 is stored as 1/41/255,
     * and the same pen in a later new note matches and calls showNoPermission.
     */
    private void trackPenChange(int type, int currentPenType) {
        if (penTipShown) {
            return;
        }

        if (currentPenType == 4) {
            return;
        }

        if (uuidType != 1) {
            return;
        }

        Pen p = pens.get(currentPenType);

        if (DefaultPenUtils.getDefaultPen().equals(p)) {
            return;
        }

        if (!isFirstState) {
            return;
        }

        // Cleared before the type check, so a call whose type does not match still ends the check
        // for this session.
        isFirstState = false;

        if (type != DefaultPenUtils.getDefaultPen().getType()) {
            return;
        }

        Pen toChange = pens.get(currentPenType);

        int newNoteChangeNoteType = PreferenceHelper.getDefault().getIntOrDefault(KEY_NEW_NOTE_CHANGE_NOTE_TYPE, -1);
        int newNoteChangeNoteWidth = PreferenceHelper.getDefault().getIntOrDefault(KEY_NEW_NOTE_CHANGE_NOTE_WIDTH, -1);
        int newNoteChangeNoteAlpha = PreferenceHelper.getDefault().getIntOrDefault(KEY_NEW_NOTE_CHANGE_NOTE_ALPHA, -1);

        if (newNoteChangeNoteType == toChange.getType()
                && newNoteChangeNoteWidth == Math.round(toChange.getLineWidth())
                && newNoteChangeNoteAlpha == toChange.getAlpha()) {
            PreferenceHelper.getDefault().putBoolean(KEY_DEFAULT_PEN_TIP_SHOWN, true);
            penTipShown = true;

            view.showNoPermission();
        } else {
            PreferenceHelper.getDefault().putInt(KEY_NEW_NOTE_CHANGE_NOTE_TYPE, toChange.getType());
            PreferenceHelper.getDefault().putInt(KEY_NEW_NOTE_CHANGE_NOTE_WIDTH, Math.round(toChange.getLineWidth()));
            PreferenceHelper.getDefault().putInt(KEY_NEW_NOTE_CHANGE_NOTE_ALPHA, toChange.getAlpha());
        }
    }


    /**
     * Stamps the pen with the current time, places it in the slot given by its own type and makes
     * that type current.
     */
    private void updateDefaultPen(Pen newDefault) {
        final Pen newDrawingPen = newDefault;
        newDrawingPen.setInterval(System.currentTimeMillis());

        currentPenType = newDrawingPen.getType();

        pens.set(currentPenType, newDrawingPen);
        view.selectPen(newDrawingPen);

        view.showPens(currentPenType, pens);
    }

    /**
     * Changes the annotation pen only; annotationPen exists only when isDrawing found annotation
     * mode on.
     */
    @Override
    public void setScale(float lineWidth) {
        annotationPen.setLineWidth(lineWidth);
        view.selectPen(annotationPen);
    }

    /**
     * Logs the color name and category, then sets both on annotationPen or on the current pen.
     * colorCategory must index colorCategoryNames.
     */
    @Override
    public void scrollTo(int lineColor, int colorCategory) {
        MobclickAgent.onEvent(getAppContext(), "tap_color_" + PenTabUtils.colorName(lineColor));
        MobclickAgent.onEvent(getAppContext(), colorCategoryNames[colorCategory]);

        if (isAnnotationMode) {
            annotationPen.setLineColor(lineColor);
            annotationPen.setColorCategory(colorCategory);
            view.selectPen(annotationPen);
        } else {
            Pen pen = pens.get(currentPenType);
            pen.setLineColor(lineColor);
            pen.setColorCategory(colorCategory);
            view.selectPen(pen);
        }

    }

    /**
     * Performs setup and returns false only when an existing note's uuid is not in the database.
     * With uuidType 1 it builds a fresh note with default pens and background 5; otherwise it
     * loads operations in the background and takes pens from the note. Both paths then show the
     * title, record the background type and pull bitmaps from the sticky CachedBitmaps event.
     */
    @Override
    public boolean isDrawing() {
        uuidType = view.createResultIntent().getIntExtra("uuidType", 0);

        String uuid = view.createResultIntent().getStringExtra("uuid");

        isAnnotationMode = view.createResultIntent().getBooleanExtra("key_is_annotation_mode", false);
        if (isAnnotationMode) {
            annotationPen = new Pen();
        }

        if (uuidType == 1) {
            note = new Note();
        } else {
            note = NoteDbHelper.getNoteByUuid(uuid);
        }

        userColors = UserConfig.getInstance().getUserColors();
        userColors.setDrawing(true);

        if (uuidType == 1) {
            isNewNote = true;
            parentUuid = uuid;
            note.setParentUuid(uuid);

            // The default pen replaces the slot at its own type, and that type becomes current.
            pens = DefaultPenUtils.setUpDefaultPens();
            Pen pen = DefaultPenUtils.getDefaultPen();
            pen.setInterval(System.currentTimeMillis());
            int type = pen.getType();
            pens.set(type, pen);
            currentPenType = type;
            operationsLoaded = true;

            // Background 5 is set on the note and its bitmap is shown right away, since a new note
            // has no cached bitmaps to wait for.
            note.updateBackgroundType(5);

            Bitmap result = NoteUtils.loadBackgroundBitmap(5);
            view.showBitmap(result);
        } else {
            if (note == null) {
                LogUtils.error(TAG, "initData: Note is null !!!");
                return false;
            }
            parentUuid = note.getParentUuid();

            // Records this note as the last one saved; exitDrawing and pasteSelection clear the
            // record.
            NoteUtils.setLastSaved(note.getUuid(), note.getParentUuid());

            // Bound to CLEAR, so the callback is dropped if the presenter is cleared before
            // loading ends.
            Completable.create(new io.reactivex.CompletableOnSubscribe() {
                @Override
                public void subscribe(io.reactivex.CompletableEmitter emitter) throws Exception {
                    loadOperations();
                    emitter.onComplete();
                }
            }).compose(bindUntilEvent(LifecycleEvent.CLEAR))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action() {
                        @Override
                        public void run() throws Exception {
                            // Runs on the main thread only after loadOperations completes, so
                            // drawingCallback sees loaded operations.
                            drawingCallback.flushPending();
                            drawingCallback.clearDrawing();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            LogUtils.error(TAG, "accept: " + throwable.getMessage());
                        }
                    });
            // Read straight away on the calling thread and not after the async load, since pens
            // come from the note itself.
            pens = note.getPens();
            currentPenType = note.getCurrentPenType();

        }

        view.setNoteTitle(note.getUuid());

        if (!drawingCallback.isGalleryMode()) {
            view.showTitle(note.getNoteName());
        }

        originalBgImgType = bgImgType = note.getBgImgType();

        // Being sticky, a bundle posted before this subscription is still delivered; removing it
        // afterwards stops it being delivered again. Each missing bitmap is rebuilt from the note:
        // background by type, preview from bgFileName, thumbnail from the stored image file.
        RxBus.getInstance().toObservableSticky(CachedBitmaps.class)
                .compose(bindUntilEvent(LifecycleEvent.CLEAR))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<CachedBitmaps>() {
                    @Override
                    public void accept(CachedBitmaps bitmapBundle) throws Exception {
                        LogUtils.info(TAG, "receive note bitmap event");
                        Bitmap bigBmp = bitmapBundle.background;
                        if (bigBmp == null) {
                            bigBmp = NoteUtils.loadBackgroundBitmap(note.getBgImgType());
                        }

                        view.showBitmap(bigBmp);

                        Bitmap bitmap = bitmapBundle.preview;
                        if (bitmap == null) {
                            bitmap = NoteUtils.decodeBitmapSimple(note.getBgFileName());
                        }

                        view.showPreview(bitmap);
                        // Save is enabled only when a preview bitmap exists.
                        view.setSaveEnabled(bitmap != null);

                        Bitmap bmp = bitmapBundle.thumbnail;
                        if (bmp == null) {
                            bmp = BitmapFactory.decodeFile(
                                    MediaStoreUtils.getRoWritePath(note.getImageFileName()));
                        }
                        view.showThumbnail(bmp);
                        RxBus.getInstance().removeStickyEvent(CachedBitmaps.class);
                    }
                });

        view.setPageNumber(currentPenType);
        view.selectPen(resolveCurrentPen());
        // Read last, after the pen is selected; trackPenChange honours it from here on.
        penTipShown = PreferenceHelper.getDefault().getBooleanOrDefault(KEY_DEFAULT_PEN_TIP_SHOWN, false);
        return true;
    }

    @Override
    public String getFileName() {
        return note.getNoteName();
    }

    /**
     * Starts a background change: records the type in use so toggleFullscreen can tell whether it
     * changed; canUndo reports the flag.
     */
    @Override
    public void clearCanvas() {
        isBackgroundChanging = true;
        bgImgTypeBeforeChange = note.getBgImgType();
    }

    @Override
    public boolean isSelectionEmpty() {
        return isAnnotationMode;
    }

    /**
     * Runs the save synchronously on the calling thread; stopRecognition calls it on io. Events
     * are posted only when uuidType is 0. isSaving is left true, so executeAfterSave skips saving
     * until handleIntent or resumeDrawing resets it. If a new note fails to save, its background
     * is deleted.
     */
    @Override
    public void redo() {
        isSaving = true;

        savePens(note);
        if (saveNote(note, getCanvasBitmap(), getOperationsCopy(), isNewNote, uuidType == 0)) {
            isNewNote = false;
        } else {
            if (isNewNote) {
                NoteUtils.deleteBackground(note);
            }
        }

    }

    @Override
    public void saveDrawing() {
        MobclickAgent.onEvent(getAppContext(), "tap_redo");
        view.hideKeyboard();
    }

    @Override
    public PathUri getPathUri() {
        return pathUri;
    }

    @Override
    public String getFilePath() {
        return note.getBgFileName();
    }

    /**
     * Logs the name and the size and alpha of the pen current before any switch, then runs
     * trackPenChange with the requested type; currentPenType itself is not changed.
     */
    @Override
    public void setPenType(int type) {
        Pen pen = pens.get(currentPenType);

        MobclickAgent.onEvent(getAppContext(), penTypeNames[currentPenType]);

        switch (currentPenType) {
            case 0:
                MobclickAgent.onEventValue(getAppContext(), "pen_size", null, (int) pen.getLineWidth());
                MobclickAgent.onEventValue(getAppContext(), "pen_alpha", null, pen.getAlpha());
                break;
            case 1:
                MobclickAgent.onEventValue(getAppContext(), "pencil_size", null, (int) pen.getLineWidth());
                MobclickAgent.onEventValue(getAppContext(), "pencil_alpha", null, pen.getAlpha());
                break;
            case 2:
                MobclickAgent.onEventValue(getAppContext(), "markerpen_size", null, (int) pen.getLineWidth());
                MobclickAgent.onEventValue(getAppContext(), "markerpen_alpha", null, pen.getAlpha());
                break;
            case 3:
                MobclickAgent.onEventValue(getAppContext(), "writing_brush_size", null, (int) pen.getLineWidth());
                MobclickAgent.onEventValue(getAppContext(), "writing_brush_alpha", null, pen.getAlpha());
                break;
            case 4:
                MobclickAgent.onEventValue(getAppContext(), "eraser_brush_size", null, (int) pen.getLineWidth());
                break;
            default:
                break;
        }

        trackPenChange(type, currentPenType);
    }

    /**
     * Changes the background type despite the name: it marks the note dirty and loads the resource
     * through Glide. Returning true from onResourceReady stops Glide updating the target after the
     * bitmap is shown; returning false on failure lets Glide handle the failure.
     */
    @Override
    public void setEraserSize(final int type) {
        if (bgImgType == type) {
            return;
        }
        Analytics.getInstance().trackBackgroundChanged(type);
        bgImgType = type;
        note.updateBackgroundType(type);
        isNoteDirty = true;

        NoteUtils.loadBackgroundResource(getAppContext(), bgImgType, new RequestListener<Bitmap>() {
            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                view.showBitmap(resource);
                return true;
            }

            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                return false;
            }
        });
    }

    /**
     * trackPenChange gets the old type as its type argument and the new one as the pen to check,
     * and it runs before the switch.
     */
    @Override
    public void setBackground(int currentPenType) {
        MobclickAgent.onEvent(getAppContext(), penTypeNames[currentPenType]);

        trackPenChange(this.currentPenType, currentPenType);

        this.currentPenType = currentPenType;
        Pen pen = pens.get(currentPenType);
        view.selectPen(pen);
    }

    @Override
    public boolean isRecognizing() {
        return isDrawing;
    }

    /**
     * Result 400, with the note id and uuidType, when the note was created, is dirty or the view
     * still holds strokes; otherwise 500 with no data. Both cases clear the last-saved record and
     * the drawing flag.
     */
    @Override
    public void exitDrawing() {
        if (isNoteCreated || !ListUtils.isEmpty(view.getStrokes()) || isNoteDirty) {
            if (parentUuid != null) {
                CategoryDBHelper.updateCategoryCreateDate(parentUuid);
            }

            Intent data = new Intent();
            data.putExtra("KEY_NOTE_ID", note.getId());
            data.putExtra("uuidType", uuidType);
            view.setResultData(400, data);
        } else {
            view.setResultData(500, null);
        }
        NoteUtils.clearLastSaved();
        userColors.setDrawing(false);
    }

    /**
     * Shows the exit dialog when the device state becomes 0 while drawing type 4 is active.
     */
    @Override
    public void handleDeviceState(DeviceStateEvent event) {
        LogUtils.debug(TAG, "mIsBoardDrawing" + isBoardDrawing + event.state);
        if (event.state == 0 && isBoardDrawing) {
            view.showExitDialog();
        }
    }

    @Override
    public void setPenColor(int lineColor, int colorCategory) {
        Pen pen = pens.get(currentPenType);
        pen.setLineColor(lineColor);
        pen.setColorCategory(colorCategory);
        view.selectPen(pen);
    }

    /**
     * Types 4 and 3 keep their own visibility; other types only recompute isDrawing from the
     * stored pair. Recognition is enabled only when neither type is active.
     */
    @Override
    public void setPageVisible(boolean visible, int drawingType) {

        isFirstState = false;

        if (drawingType == 4) {
            isBoardDrawing = visible;
        } else if (drawingType == 3) {
            isOtherDrawing = visible;
        }

        isDrawing = isBoardDrawing || isOtherDrawing;

        if (visible) {
            if (view.isToolbarVisible()) {
                view.showPenPanel();
            } else {
                view.showRecognizing();
            }

            view.notifyChanged();
            view.hideRecognizing();
        }

        LogUtils.debug(TAG, "OnDrawingListener ->" + isDrawing + "  drawingType ->" + drawingType + "  isDrawing ->" + visible);
        view.setRecognizeEnabled(!isDrawing);
    }

    /**
     * Returns true only for uuidType 0.
     */
    @Override
    public boolean isPageEmpty() {
        return uuidType == 0;
    }

    /**
     * Marks the note important once; an already important note is not made dirty again.
     */
    @Override
    public void addPage() {
        Analytics.getInstance().logEvent("check_rowrite2_important_note");
        Analytics.getInstance().flush();
        if (note != null && !note.isImportant()) {
            note.setImportanceType(1);
            isNoteDirty = true;
        }
    }

    /**
     * Sets width and alpha on the current pen and logs them under per-type names; type 4 logs size
     * only.
     */
    @Override
    public void setZoomAt(float lineWidth, int currentAlpha) {
        Pen pen = pens.get(currentPenType);
        pen.setLineWidth(lineWidth);
        pen.setAlpha(currentAlpha);
        view.selectPen(pen);

        switch (currentPenType) {
            case 0:
                MobclickAgent.onEventValue(getAppContext(), "pen_size", null, (int) pen.getLineWidth());
                MobclickAgent.onEventValue(getAppContext(), "pen_alpha", null, pen.getAlpha());
                break;
            case 1:
                MobclickAgent.onEventValue(getAppContext(), "pencil_size", null, (int) pen.getLineWidth());
                MobclickAgent.onEventValue(getAppContext(), "pencil_alpha", null, pen.getAlpha());
                break;
            case 2:
                MobclickAgent.onEventValue(getAppContext(), "markerpen_size", null, (int) pen.getLineWidth());
                MobclickAgent.onEventValue(getAppContext(), "markerpen_alpha", null, pen.getAlpha());
                break;
            case 3:
                MobclickAgent.onEventValue(getAppContext(), "writing_brush_size", null, (int) pen.getLineWidth());
                MobclickAgent.onEventValue(getAppContext(), "writing_brush_alpha", null, pen.getAlpha());
                break;
            case 4:
                MobclickAgent.onEventValue(getAppContext(), "eraser_brush_size", null, (int) pen.getLineWidth());
                break;
            default:
                break;
        }
    }

    /**
     * Stores the default pen as it is now, for resetDrawingState to compare later.
     */
    @Override
    public void deletePage() {
        originalDefaultPen = DefaultPenUtils.getDefaultPen();
        MobclickAgent.onEvent(getAppContext(), "tap_modify");
    }

    @Override
    public int getPageCount() {
        return toolbarState;
    }

    @Override
    public void startRecognition() {
        userColors.saveUserColors();
    }

    @Override
    public void commitChanges() {
        MobclickAgent.onEvent(getAppContext(), "tap_undo");
        view.showSaving();
    }

    @Override
    public void setOnChangeListener(DrawingBoardPresenter drawingCallback) {
        this.drawingCallback = drawingCallback;
    }

    /**
     * Applies a background result: -1 keeps the type, and a missing extra defaults to the current
     * type. An empty file name deletes the custom background, otherwise it is set. This also
     * clears isSaving, so executeAfterSave can save again.
     */
    @Override
    public void handleIntent(Intent data) {
        String bgFileName = data.getStringExtra("KEY_RESULT_IMG_FILE_NAME");

        long bgUpdateTime = data.getLongExtra("KEY_RESULT_UPDATE_TIME", 0);
        note.setBgUpdateTime(bgUpdateTime);

        int bgImgType = data.getIntExtra("KEY_RESULT_BG_IMG_TYPE", note.getBgImgType());
        if (bgImgType != -1) {
            note.updateBackgroundType(bgImgType);
        }

        if (TextUtils.isEmpty(bgFileName)) {
            NoteUtils.deleteBackground(note);
        } else {
            note.updateCustomBackground(bgFileName);
        }
        view.setUndoEnabled(true);
        isNoteDirty = true;
        isSaving = false;
    }

    /**
     * Swaps in the default pen only when it no longer equals the snapshot from deletePage.
     */
    @Override
    public void resetDrawingState() {
        Pen newDefault = DefaultPenUtils.getDefaultPen();

        if (!newDefault.equals(originalDefaultPen)) {
            updateDefaultPen(newDefault);
        }
    }

    @Override
    public boolean canUndo() {
        return isBackgroundChanging;
    }

    @Override
    public void toggleFullscreen() {
        isBackgroundChanging = false;
        if (bgImgTypeBeforeChange != bgImgType) {
            MobclickAgent.onEvent(getAppContext(), "tap_background_paper" + bgImgType);
        }
    }

    @Override
    public String getNoteTitle() {
        return note.getUuid();
    }

    @Override
    public void setPageIndex(int state) {
        toolbarState = state;
    }

    @Override
    public Note getNote() {
        return note;
    }

    /**
     * Switches the current type without analytics or trackPenChange, stamping the chosen pen with
     * the current time.
     */
    @Override
    public void setColorIndex(int position) {
        currentPenType = position;
        Pen newDefault = pens.get(position);
        newDefault.setInterval(System.currentTimeMillis());
        view.selectPen(newDefault);
    }

    /**
     * New list with stored operations first, then the strokes still on the view.
     */
    @Override
    public List<DrawingPath> getDrawingPaths() {
        List<DrawingPath> result = new ArrayList<>();
        result.addAll(operations);
        result.addAll(view.getStrokes());
        return result;
    }

    @Override
    public boolean hasUnsavedChanges() {
        return operationsLoaded;
    }

    /**
     * Tabs that are not special and not supported pens go to applyPenSize, which indexes by tab,
     * so they must be 0 to 4.
     */
    @Override
    public void setPenSize(int tab) {
        // Tabs 101 and 102 are not pen tabs
        if (tab == 101) {
            view.showToolbar();
        } else if (tab == 102) {
            view.hideToolbar();
        } else if (PenTabUtils.isSupportedPen(tab)) {
            view.showPageNumber(tab);
        } else {
            applyPenSize(tab);
        }
    }

    /**
     * If a save is running, the callback runs at once and nothing is saved. A null scheduler means
     * trampoline, so the save runs on the calling thread during subscribe. On success the saved
     * paths, now numbered, join operations and isNewNote is cleared. isSaving is not reset here,
     * and on error the callback is not run.
     */
    @Override
    public void executeAfterSave(Scheduler scheduler, Runnable callback) {
        if (!isSaving) {
            Scheduler runScheduler;

            if (scheduler == null) {
                runScheduler = Schedulers.trampoline();
            } else {
                runScheduler = scheduler;
            }
            isSaving = true;
            savePens(note);
            view.setUndoEnabled(false);

            // Copied before the async work, so the list saved is the same list later added to
            // operations.
            final ArrayList<DrawingPath> paths = getOperationsCopy();

            Observable.create(new ObservableOnSubscribe<Boolean>() {
                @Override
                public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                    boolean success = saveNote(note, getCanvasBitmap(), paths, isNewNote, false);
                    emitter.onNext(success);
                    emitter.onComplete();
                }
            }).compose(DrawingPresenter.this.bindUntilEvent(LifecycleEvent.CLEAR))
                    .subscribeOn(runScheduler)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean success) throws Exception {
                            if (success) {
                                operations.addAll(paths);
                                view.showOverwriteDialog();
                                view.showPenToolbar();
                                isNewNote = false;
                            }
                            view.setUndoEnabled(true);

                            if (callback != null) {
                                callback.run();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable t) throws Exception {
                            view.setUndoEnabled(true);
                        }
                    });
        } else if (callback != null) {
            callback.run();
        }
    }

    /**
     * Replaces the note with a fresh one that keeps name, create date, background and parent,
     * copying the background file and then deleting the old one. The old database record is
     * removed on io only if it had an id. pendingClear makes the next save or paste post
     * ModeData(2).
     */
    @Override
    public void pauseDrawing() {
        MobclickAgent.onEvent(getAppContext(), "tap_eraser_clear_all_ok");
        view.showRecognitionPanel();

        pendingClear = true;
        operations.clear();

        final Note oldNote = note;

        note = new Note();
        note.setNoteName(oldNote.getNoteName());
        note.setCreateDate(oldNote.getCreateDate());
        note.updateBackgroundType(bgImgType);
        note.setParentUuid(parentUuid);
        view.setNoteTitle(note.getUuid());

        NoteUtils.copyBackground(oldNote, note);
        NoteUtils.deleteBackground(oldNote);

        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                if (oldNote.getId() != null) {
                    NoteDbHelper.removeNote(oldNote);
                    NoteDbHelper.clearDao();
                    if (parentUuid != null) {
                        CategoryDBHelper.updateCategoryCreateDate(parentUuid);
                    }
                }

                // Runs on the io thread after removal, so drawingCallback receives both notes off
                // the main thread.
                drawingCallback.onNoteReplaced(oldNote, note);
            }
        }).subscribeOn(Schedulers.io())
                .compose(bindUntilEvent(LifecycleEvent.CLEAR))
                .subscribe();
        view.showPenToolbar();
    }

    @Override
    public void resumeDrawing() {
        isSaving = false;
    }

    /**
     * Type 4 with positive pressure hides the pen toolbar instead of drawing the point; all other
     * input is drawn.
     */
    @Override
    public void recordStroke(int x, int y, int p, long t) {
        LogUtils.debug(TAG, "onDrawingDataChange x:" + x +
                " y:" + y +
                "p" + p +
                "t" + t);
        if (currentPenType == 4 && p > 0) {
            view.hidePenToolbar();
        } else {
            view.drawStroke(x, y, p, t);
        }
    }

    /**
     * Progress appears only if the save takes longer than 300 ms; finishing first disposes the
     * timer. Once shown, it stays at least 500 ms: shown at t=300 and done at t=450 gives priod
     * 150, so clearView waits 350 ms more. Errors are reported to DbHelper and also end in
     * clearView.
     */
    @Override
    public void stopRecognition() {
        if (isSaveScheduled) {
            return;
        }
        isSaveScheduled = true;
        LogUtils.debug(TAG, "save time start counting" + System.currentTimeMillis());
        view.setUndoEnabled(false);

        final Disposable disposable = Observable.timer(300L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindUntilEvent(LifecycleEvent.CLEAR))
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull Long aLong) throws Exception {
                        view.showProgress(getAppContext().getString(R.string.drawboard_saving_note_android));
                        lastSaveTime = System.currentTimeMillis();
                    }
                });


        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(@io.reactivex.annotations.NonNull ObservableEmitter<Boolean> emitter) throws Exception {
                redo();
                emitter.onNext(true);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .compose(bindUntilEvent(LifecycleEvent.CLEAR))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull Boolean aBooleanValue) throws Exception {
                        disposable.dispose();
                        if (view.isProgressShowing()) {
                            long currentTimeMillis = System.currentTimeMillis();

                            long priod = currentTimeMillis - lastSaveTime;

                            LogUtils.debug(TAG, "save time priod " + priod);

                            if (priod < 500L) {
                                Observable.timer(500L - priod, TimeUnit.MILLISECONDS)
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .compose(bindUntilEvent(LifecycleEvent.CLEAR))
                                        .subscribe(new Consumer<Long>() {
                                            @Override
                                            public void accept(@io.reactivex.annotations.NonNull Long aLong) throws Exception {
                                                view.clearView();
                                            }
                                        });
                                return;
                            }

                        }

                        view.clearView();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        DbHelper.getInstance().reportDbError("DrawingActivity", throwable.getMessage());
                        view.clearView();
                    }
                });
    }

    /**
     * Annotation mode ends the save and stores toolbar state 4; otherwise it shows the page for
     * the current pen type and stores state 1, which getPageCount returns.
     */
    @Override
    public void eraseSelection() {
        if (isAnnotationMode) {
            view.onSaveEnd();
            setPageIndex(4);
        } else {
            view.showPageAt(currentPenType);
            setPageIndex(1);
        }
    }

    @Override
    public void copySelection() {
        MobclickAgent.onEvent(getAppContext(), "tap_not_modify");
    }

    @Override
    public int getCurrentPage() {
        return bgImgType;
    }

    @Override
    public boolean isPageLocked(int index) {
        return index == 4;
    }

    /**
     * Same as executeAfterSave with no callback.
     */
    @Override
    public void importImage(Scheduler scheduler) {
        executeAfterSave(scheduler, null);
    }

    /**
     * Changes only the annotation pen's line color; annotationPen must exist, which holds only in
     * annotation mode.
     */
    @Override
    public void loadNote(long number) {
        annotationPen.setLineColor(number);
        view.selectPen(annotationPen);
    }

    /**
     * Saves the current note in the background, then on the main thread either closes the view or
     * starts a blank note. Content counts as present when strokes exist, or on the first call for
     * an existing note with no pending clear. Example: an existing note opened and left empty gets
     * a blank note on the first call and closes on the second.
     */
    @Override
    public void pasteSelection() {
        Analytics.getInstance().logEvent("create_paper_device_successful");
        view.setUndoEnabled(false);
        savePens(note);

        // These snapshots keep the background save on the old note, since the lines below replace
        // note and isNewNote before the io work runs.
        final Note currentNote = note;
        final Bitmap bitmap = getCanvasBitmap();

        final ArrayList<DrawingPath> paths = getOperationsCopy();
        final boolean isNewDrawing = isNewNote;
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(@io.reactivex.annotations.NonNull ObservableEmitter<Boolean> emitter) throws Exception {
                saveNote(currentNote, bitmap, paths, isNewDrawing, false);
                emitter.onNext(true);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .compose(bindUntilEvent(LifecycleEvent.CLEAR))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean success) throws Exception {
                        // Checked after the save: saveNote has already reset pendingClear if it
                        // stored paths, so this posts only when it did not.
                        if (pendingClear) {
                            LegacyRxBus.getInstance().post(new ModeData(2));
                            pendingClear = false;
                        }
                    }
                });

        boolean hasAnnotations = paths.size() > 0 || (isFirstLoad && uuidType == 0 && !pendingClear);
        if (!hasAnnotations) {
            view.finishView();
        } else {
            String tempParentUuid = note.getParentUuid();
            note = new Note();
            note.updateBackgroundType(bgImgType);
            note.setParentUuid(tempParentUuid);
            isNewNote = true;
            operations.clear();

            view.showRecognitionPanel();
            view.showPreview(null);
            view.setSaveEnabled(false);

            view.setNoteTitle(note.getUuid());
            view.showEmptyState();
        }
        isFirstLoad = false;
        view.setUndoEnabled(true);
        if (!drawingCallback.isGalleryMode()) {
            view.showTitle(note.getNoteName());
        }
        // Clears the last-saved record on both the finish and the new-note paths.
        NoteUtils.clearLastSaved();

    }

    /**
     * Returns the live list, so changes by callers affect the pens this presenter saves.
     */
    @Override
    public List<Pen> getPens() {
        return pens;
    }
}
