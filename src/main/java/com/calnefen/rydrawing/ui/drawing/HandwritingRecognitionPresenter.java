/*
 * Drives handwriting recognition for the note on the board. Strokes reach the recognizer one at a
 * time through addPath, or as a whole list from drawingPresenter.getStrokes(). Results come back
 * through the RecoListener registered in startRecognitionService, whose onSuccess builds or
 * updates recoResult. The listener and the UI calls share recoResult, lastText, language,
 * pendingRecognition and realTimeMode, and recoNum records how many strokes the stored text
 * covers. setRecognizeCallback and setOnRecognitionListener must run first, setSmartMode picks
 * gallery or edit behaviour, and submitRecognition must fill languages and language before
 * updateLanguageStates runs.
 */
package com.calnefen.rydrawing.ui.drawing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.DrawableRes;

import android.app.Application;
import android.text.TextUtils;

import com.calnefen.login.api.LoginHelper;
import com.calnefen.mvp.base.LifecycleEvent;
import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.base.BaseViewModel;
import com.calnefen.rydrawing.base.DrawingApplication;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.RecoLanguage;
import com.calnefen.rydrawing.model.RecoResult;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.AppConfig;
import com.calnefen.rydrawing.utils.CommonUtils;
import com.calnefen.rydrawing.utils.DeviceReportUtils;
import com.calnefen.rydrawing.utils.ListUtils;
import com.calnefen.rydrawing.utils.RegionUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.PreferenceHelper;
import com.calnefen.rydrawing.utils.helpers.Analytics;
import com.umeng.analytics.MobclickAgent;

import hwr.HwrService;
import hwr.RecoListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Connects the drawing board's strokes to the HwrService recognizer and keeps one RecoResult per
 * note uuid, so text already recognized can be restored. The recognizer may be null and most paths
 * check for that. drawingPresenter has no null check and must be set through
 * setOnRecognitionListener first.
 */
public class HandwritingRecognitionPresenter extends
        BaseViewModel<RecognitionContract.RecognitionPresenter,
                RecognitionContract.RecognitionView>
        implements RecognitionContract.RecognitionPresenter {
    private static final String TAG = "HwrPresenter";
    /**
     * Null until setRecognizeCallback supplies it; every listener callback assumes it is set.
     */
    private HwrService recognizer;
    private DrawingBoardPresenter drawingPresenter;
    /**
     * The result being edited for the current note. recoNum and recoText are the live values,
     * while lastRecoNum and lastRecoText are a snapshot that failure and back handling roll back
     * to.
     */
    private RecoResult recoResult;
    /**
     * Filled by submitRecognition, then read by updateLanguageStates, indexOfLanguage and
     * getLanguages; the same list object is returned to callers.
     */
    private List<RecoLanguage> languages = new ArrayList<>();
    /**
     * Current language name. updateLanguageStates calls equalsIgnoreCase on it, so it must be
     * non-null before that runs.
     */
    private String language;
    /**
     * Text already accepted for the note. In append mode each new recognition result is shown
     * after it rather than replacing it.
     */
    private String lastText = "";
    /**
     * Set at the end of startRecognition and cleared by closeRecognizer outside gallery mode; it
     * gates back handling and setRetryCount.
     */
    private boolean recognitionStarted;
    /**
     * Switched in addPath from view.isRetryVisible(). When true, onSuccess shows only the newest
     * text; when false, it appends to lastText.
     */
    private boolean realTimeMode;
    /**
     * Indicate whether the languages changed recognition is needed
     */
    private boolean pendingRecognition;
    /**
     * Set by addPath when a dialog is showing so that recognizer.stop() is deferred; the next
     * incremental onSuccess performs the stop.
     */
    private boolean pendingFlush;
    /**
     * Reloaded from NO_REMIND_KEY on every onResult, so onCancel's toggle only lasts until then
     * unless it was persisted.
     */
    private boolean noRemind;
    /**
     * Defaults to true; setSmartMode reloads it from "guid_HWR" only outside gallery mode.
     * saveGuideShown acts only while it is false.
     */
    private boolean guideEnabled = true;
    /**
     * Persisted as "guid_real_time_HWR". When true, startRecognition calls this class's onFinish
     * to show the tip.
     */
    private boolean realTimeGuideShown;
    /**
     * Six-second tip timer created by onFinish; stopRecognition disposes it if it is still
     * running.
     */
    private Disposable tipsTimer;
    /**
     * Set by setSmartMode. It decides whether back and close also leave gallery mode, whether
     * closeRecognizer keeps state, and which analytics names are used.
     */
    private boolean galleryMode;

    public static final String NO_REMIND_KEY = "reco_is_noremind";
    public static final String IS_HWR_KEY = "is_hwr";

    public HandwritingRecognitionPresenter(@NonNull Application application) {
        super(application);
    }

    /**
     * Gets the uuid of note.
     *
     * @return the note uuid
     */
    private String getNoteUuid() {
        return drawingPresenter.getNoteUuid();
    }

    /**
     * True only when the view has non-empty selected text and no dialog is open; hasNetwork
     * returns this result once storage permission is held.
     */
    private boolean isRecognitionAvailable() {
        if (TextUtils.isEmpty(view.getSelectedText())) {
            return false;
        }
        return !view.isDialogShowing();
    }

    /**
     * This count is what recoNum stores, which lets onFinish later tell which strokes a saved
     * result already covers.
     */
    private int getStrokeCount() {
        return ListUtils.sizeOf(drawingPresenter.getStrokes());
    }

    /**
     * Runs only for a logged-in user whose "has_bind_device" preference is true; otherwise the
     * view shows the unsupported state and nothing else changes.
     */
    private void startRecognition() {
        if (LoginHelper.isLogin() && PreferenceHelper.getDefault().getBoolean("has_bind_device")) {
            RecoResult result;
            // Nested ternary: an empty string when there is no recognizer or no stored result for
            // this note, otherwise the stored text. An empty result goes to showNoNetwork, the
            // same call made before each recognize request.
            String text = recognizer != null ? ((result =
                    recognizer.getResult(getNoteUuid())) !=
                    null ? result.getRecoText() : "") : "";
            if (TextUtils.isEmpty(text)) {
                view.showNoNetwork();
            } else {
                view.showText(text);
            }
            DeviceReportUtils.reportDeviceInfo(servletManager);
            startRecognitionService();
            view.showPermissionDenied();
            // Through DrawingBoardPresenter these hide the progress view and make the board
            // read-only while recognition is open; closeRecognizer re-enables editing.
            drawingPresenter.setLocked(false);
            drawingPresenter.setEditable(false);
            view.showIdle();
            view.setButtonEnabled(true);
            view.hideUnsupported();
            // Calls this presenter's own onFinish, not the listener's, so the tip appears when
            // "hwr_tips" is still unset or true.
            if (realTimeGuideShown) {
                onFinish();
            }
            drawingPresenter.setRecognitionMode(false);
            // Set last, so handleBackPressed and setRetryCount treat recognition as open only
            // after the whole setup has run.
            recognitionStarted = true;
        } else {
            view.showUnsupported();
        }
    }

    /**
     * tipsTimer is null until onFinish has created one, hence the check before disposing.
     */
    private void stopRecognition() {
        view.dismissLanguageDialog();
        if (tipsTimer != null && !tipsTimer.isDisposed()) {
            tipsTimer.dispose();
        }
    }

    /**
     * With storage permission already held, starts at once after the delay. Otherwise
     * AndPermission asks for it: a grant takes the same delayed start, and a denial only shows a
     * toast.
     */
    private void requestStoragePermission() {
        if (com.yanzhenjie.permission.AndPermission.hasPermissions(getContext(), CommonUtils.getStoragePermissions())) {
            startRecognitionDelayed();
        } else {
            com.yanzhenjie.permission.AndPermission.with(getContext()).runtime().permission(CommonUtils.getStoragePermissions()).onGranted(new com
                    .yanzhenjie.permission.Action<List<String>>() {
                @Override
                public void onAction(List<String> data) {
                    Analytics.getInstance().logPermissionGranted();
                    startRecognitionDelayed();
                }
            }).onDenied(new com.yanzhenjie.permission.Action<List<String>>() {
                @Override
                public void onAction(List<String> data) {
                    Analytics.getInstance().logPermissionDenied();
                    view.showToast(R.string.system_msg_open_storage_permission_android, 0);
                }
            }).start();
        }
    }

    private boolean isLanguageSupported(String language) {
        return recognizer != null && recognizer.isLanguageSupported(language);
    }

    /**
     * Runs startRecognition 300 ms later through postDelayed.
     */
    private void startRecognitionDelayed() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                startRecognition();
            }
        }, 300);
    }

    /**
     * Marks the language whose name matches language, ignoring case, with state 1 and every other
     * language with state 0. For example, language "English" and items "english" and "French" give
     * 1 and 0.
     */
    private void updateLanguageStates() {
        for (RecoLanguage item :
                languages) {
            if (language.equalsIgnoreCase(item.getName())) {
                item.setState(1);
            } else {
                item.setState(0);
            }
        }
        view.hideCancel();
    }

    /**
     * Used by isEnabled when the app locale is not supported by the recognizer.
     */
    private void notifyUnavailable() {
        view.showLanguageList();
    }

    /**
     * Stores the given text as recoText with the current stroke count, writes it back with
     * addResult, then releases the recognizer. Nothing happens when there is no recognizer.
     */
    @Override
    public void selectLanguage(String text) {
        if (recognizer != null) {
            if (recoResult != null) {
                recoResult.setRecoText(text);
                recoResult.setRecoNum(getStrokeCount());
                recognizer.addResult(recoResult);
            }
            recognizer.release();
        }
    }

    @Override
    public void retryRecognition() {
        // A false "hwr_tips" makes onFinish skip the tip from then on.
        PreferenceHelper.getDefault().putBoolean("hwr_tips", false);
        stopRecognition();
    }

    @Override
    public void cancelRecognition() {
        // Remembered and persisted so that isCancelled and later setSmartMode calls report it as
        // true.
        realTimeGuideShown = true;
        PreferenceHelper.getDefault().putBoolean("guid_real_time_HWR",
                realTimeGuideShown);
    }

    /**
     * Changes only the local text; nothing is written to the recognizer until a later addResult.
     */
    @Override
    public void setDefaultLanguage(String text) {
        if (recoResult != null) {
            lastText = text;
            recoResult.setRecoText(text);
        }
    }

    @Override
    public void loadLanguages() {
        // Shows the empty-result state only when the view is ready, no dialog is open, and no full
        // re-recognition is pending.
        if (view.isReady() && !view.isDialogShowing()) {
            if (!pendingRecognition) {
                view.showEmptyResult();
            }
        }
    }

    /**
     * Loads the new language's model and updates the header and language states at once. After 300
     * ms it snapshots lastText and the stroke count into the lastReco fields and re-recognizes
     * every stroke with pendingRecognition set, so onSuccess replaces the text instead of
     * appending.
     */
    @Override
    public void onLanguageChanged(final String language) {
        if (recognizer != null) {
            recognizer.loadModel(recognizer.getDisplayLanguage(language));
            recognizer.showMessage(getContext(), language);
        }
        view.showRecognizedText(language);
        view.showErrorRes(indexOfLanguage(language));
        view.setRetryVisible(false);
        this.language = language;
        updateLanguageStates();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                List<DrawingPath> strokes = drawingPresenter.getStrokes();

                pendingRecognition = true;
                view.showNoNetwork();
                if (recoResult != null) {
                    // This snapshot is what onError, onFailure and back handling restore if the
                    // new run does not complete.
                    recoResult.setLastRecoText(lastText);
                    recoResult.setLastRecoNum(ListUtils.sizeOf(strokes));
                }

                if (recognizer != null) {
                    recognizer.recognize(strokes, true);
                }
            }
        }, 300);
    }

    /**
     * Returns true when the press is consumed, that is in gallery mode or once recognition has
     * started. If a dialog is open, the recognizer is released and recoResult is rolled back to
     * its snapshot, saved and unhooked from the listener. Then the recognizer is closed, and
     * gallery mode is also left.
     */
    @Override
    public boolean handleBackPressed() {
        if (galleryMode) {
            if (view.isDialogShowing()) {
                if (recognizer != null) {
                    recognizer.release();
                    if (recoResult != null) {
                        recoResult.setRecoNum(recoResult.getLastRecoNum());
                        recoResult.setRecoText(recoResult.getLastRecoText());
                        recognizer.addResult(recoResult);
                        recognizer.registerOnResultListener(null);
                    }
                }
            }
            closeRecognizer();
            drawingPresenter.exitGalleryMode();
            return true;
        }
        if (recognitionStarted) {
            if (view.isDialogShowing()) {
                if (recognizer != null) {
                    recognizer.release();
                    if (recoResult != null) {
                        recoResult.setRecoNum(recoResult.getLastRecoNum());
                        recoResult.setRecoText(recoResult.getLastRecoText());
                        recognizer.addResult(recoResult);
                        recognizer.registerOnResultListener(null);
                    }
                }
            }
            closeRecognizer();
            return true;
        }
        return false;
    }

    /**
     * Outside gallery mode it resets the edit session: the board becomes editable again, and
     * recognitionStarted, lastText and recoResult are cleared. In gallery mode that state is kept,
     * and only the dialog, timer and empty-result view are closed.
     */
    @Override
    public void closeRecognizer() {
        view.clearText();
        if (!galleryMode) {
            drawingPresenter.setEditable(true);
            drawingPresenter.setRecognitionMode(true);
            view.setButtonEnabled(false);
            recognitionStarted = false;
            lastText = "";
            recoResult = null;
        }
        stopRecognition();
        view.hideEmptyResult();
    }

    @Override
    public void hideLanguagePicker() {
        if (galleryMode) {
            closeRecognizer();
            drawingPresenter.exitGalleryMode();
        } else {
            closeRecognizer();
        }
    }

    @Override
    public void onResult(@Nullable Object result) {
        if (result == null) {
            return;
        }
        String current = result.toString();

        if (current.equals(language)) {
            return;
        }
        noRemind = PreferenceHelper.getDefault().getBooleanOrDefault(NO_REMIND_KEY, false);
        if (noRemind) {
            onLanguageChanged(current);
        } else {
            view.setHint(current);
        }
    }

    @Override
    public boolean hasPendingResult() {
        if (galleryMode) {
            view.showToast(R.string.drawboard_recognition_gallery_toast, 0);
            return true;
        }
        if (view.isDialogShowing()) {
            view.showToast(R.string.drawboard_recognition_loading_toast, 0);
            return true;
        }
        setRetryCount(getStrokeCount());
        return false;
    }

    @Override
    public void clearResults() {
        if (recognizer != null) {
            recognizer.release();
        }
    }

    @Override
    public boolean isAutoRecognize() {
        return guideEnabled;
    }

    @Override
    public void setRecognizeCallback(HwrService service) {
        this.recognizer = service;
    }

    /**
     * Asks the recognizer to start with the current language and then registers one listener,
     * which reports back through onSuccess, onFinish and the failure callbacks.
     */
    @Override
    public void startRecognitionService() {
        if (recognizer != null) {
            recognizer.recognizeImage(getContext(), null, language);
            recognizer.registerOnResultListener(new RecoListener() {
                @Override
                public void onStart() {// Empty implementation
                }

                @Override
                public void onFailure(final Exception e) {
                    MobclickAgent.onEvent(getContext(), "transaction_too_large", e.toString());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (AppConfig.isDebugMode()) {
                                view.showToast("RemoteException:" + e.toString(), 1);
                            }
                            view.showToast(R.string.drawboard_recognition_failure_toast, 0);
                            view.hideBusy();
                            // Rolls back to the lastReco snapshot, saves it, unregisters the
                            // listener and releases the recognizer. The UI is restored here only
                            // when a recoResult exists.
                            if (recoResult != null) {
                                recoResult.setRecoNum(recoResult.getLastRecoNum());
                                recoResult.setRecoText(recoResult.getLastRecoText());
                                recognizer.addResult(recoResult);
                                recognizer.registerOnResultListener(null);
                                recognizer.release();
                                view.hideLoading();
                            }
                        }
                    });
                }

                @Override
                public void onSuccess(final String text) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Analytics.getInstance().logEvent("note_recognition_successful");
                            LogUtils.debug(TAG, "onReconResultGet : " + text);
                            if (recoResult == null) {
                                recoResult = new RecoResult();
                                recoResult.setNoteUuid(getNoteUuid());
                                recoResult.setRecoText(text);
                                recoResult.setLanguage(language);
                                recoResult.setRecoNum(getStrokeCount());
                                recognizer.removeResult(recoResult);
                            }
                            // A full re-recognition result replaces lastText and is stored with
                            // the current stroke count and language.
                            if (pendingRecognition) {
                                pendingRecognition = false;
                                lastText = text;
                                view.hideBusy();
                                view.showText(lastText);
                                recognizer.clear();
                                if (recoResult != null) {
                                    recoResult.setRecoNum(getStrokeCount());
                                    recoResult.setRecoText(lastText);
                                    recoResult.setLanguage(language);
                                    recognizer.addResult(recoResult);
                                }
                            } else {
                                // Incremental result. In append mode, lastText "Hello " and text
                                // "world" show "Hello world", but lastText stays "Hello " until
                                // saveRecognizedText or recognizeText accepts it.
                                if (realTimeMode) {
                                    view.showText(text);
                                } else {
                                    view.showText(lastText + text);
                                }
                                if (pendingFlush) {
                                    pendingFlush = false;
                                    recognizer.stop();
                                }
                            }
                        }
                    });
                }

                @Override
                public void onFinish() {
                    recoResult = recognizer.getResult(getNoteUuid());
                    List<DrawingPath> strokes = drawingPresenter.getStrokes();

                    if (recoResult == null) {
                        if (strokes != null && strokes.size() > 0) {
                            view.showNoNetwork();
                            recognizer.recognize(strokes, true);
                        } else {
                            recognizer.clear();
                            view.hideBusy();
                        }
                    } else {
                        final int strokeNum = recoResult.getRecoNum();
                        lastText = recoResult.getRecoText();
                        recoResult.setLastRecoNum(strokeNum);
                        recoResult.setLastRecoText(lastText);
                        if (recoResult.getLanguage() != null &&
                                !language.equals(recoResult.getLanguage())) {
                            // language takes the stored value even when unsupported; the model and
                            // the view are switched only when the recognizer supports it.
                            language = recoResult.getLanguage();
                            if (recognizer.isLanguageSupported(language)) {
                                recognizer.loadModel(recognizer.getDisplayLanguage(language));
                                view.showRecognizedText(language);
                                view.showErrorRes(indexOfLanguage(language));
                                updateLanguageStates();
                            }
                        }

                        // Example: recoNum 3 with 5 strokes selects strokes at indexes 3 and 4.
                        // recoNum becomes 5 before the delayed request, and the new text is
                        // appended to the stored text in onSuccess.
                        if (strokeNum >= strokes.size()) {
                            view.showText(lastText);
                        } else {
                            // Strokes not yet covered by the stored result
                            final List<DrawingPath> pending = new ArrayList<>(strokes.size() - strokeNum);
                            if (strokeNum == 0) {
                                pending.addAll(strokes);
                            } else {
                                // The elements are copied into a new list, so the delayed task
                                // does not keep a subList view of the live stroke list.
                                pending.addAll((strokes.subList(strokeNum, strokes.size())));
                            }
                            recoResult.setRecoNum(strokes.size());
                            view.showNoNetwork();
                            DrawingApplication.mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // closeRecognizer may have cleared recoResult during the 500
                                    // ms delay; in that case nothing is saved or sent.
                                    if (recoResult == null) {
                                        return;
                                    }
                                    recognizer.addResult(recoResult);
                                    recognizer.recognize(pending, true);
                                }
                            }, 500);
                        }
                    }
                }

                @Override
                public void onProgress(final String progress) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.debug(TAG, "onCreateEngineError : " + progress);
                            view.showToast(R.string.drawboard_recognition_no_network, 0);
                            closeRecognizer();
                            recognizer.release();
                        }
                    });
                }

                @Override
                public void onError() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            view.showToast(R.string.drawboard_recognition_failure_toast, 0);
                            view.hideBusy();
                            if (recoResult != null) {
                                recoResult.setRecoNum(recoResult.getLastRecoNum());
                                recoResult.setRecoText(recoResult.getLastRecoText());
                                recognizer.addResult(recoResult);
                                recognizer.registerOnResultListener(null);
                                recognizer.release();
                                view.hideLoading();
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void addPath(DrawingPath stroke) {
        if (view.isReady()) {
            if (recognizer == null) {
                return;
            }
            if (!realTimeMode && view.isRetryVisible()) {
                recognizer.clear();
                view.showResultPanel();
                realTimeMode = true;
            } else if (realTimeMode && !view.isRetryVisible()) {
                recognizer.clear();
                view.showBusy();
                realTimeMode = false;
            }
            recognizer.addPath(stroke);
            if (view.isDialogShowing()) {
                pendingFlush = true;
            } else {
                recognizer.stop();
            }
        }
    }

    @Override
    public boolean isEnabled() {
        if (galleryMode) {
            if (isLanguageSupported(RegionUtils.loadAppLocale())) {
                startRecognition();
            } else {
                notifyUnavailable();
            }
            return true;
        }
        return false;
    }

    @Override
    public void recognizeText(String text) {
        if (recoResult != null) {
            lastText = text;
            recoResult.setRecoText(text);
            if (realTimeMode) {
                view.showResultPanel();
            }

            if (recognizer != null) {
                recognizer.clear();
            }
        }
    }

    @Override
    public void setOnRecognitionListener(DrawingBoardPresenter presenter) {
        this.drawingPresenter = presenter;
    }

    @Override
    public void setRetryCount(int count) {
        if (recognitionStarted && recoResult != null) {
            recoResult.setRecoText(view.getSelectedText());
            recoResult.setRecoNum(count);
            if (recognizer != null) {
                recognizer.addResult(recoResult);
                recoResult = new RecoResult();
                recoResult.setNoteUuid(getNoteUuid());
                recognizer.clear();
                recognizer.removeResult(recoResult);
            }
            view.showText("");
            lastText = "";
        }
    }

    @Override
    public void saveRecognizedText(String text) {
        if (view.isDialogShowing()) {
            return;
        }
        if (recoResult != null) {
            lastText = text;
            recoResult.setRecoText(text);
            recoResult.setRecoNum(getStrokeCount());
            if (recognizer != null) {
                recognizer.addResult(recoResult);
                recognizer.clear();
            }
            if (realTimeMode) {
                realTimeMode = false;
                view.showBusy();
            }
        }
    }

    @Override
    public void setRecognizeMode(int mode) {
        switch (mode) {
            case 0:
                if (galleryMode) {
                    MobclickAgent.onEvent(getContext(), "tap_gallery_recognition_copyall");
                } else {
                    MobclickAgent.onEvent(getContext(), "tap_edit_recognition_copyall");
                }
                break;
            case 1:
                if (galleryMode) {
                    MobclickAgent.onEvent(getContext(), "tap_gallery_recognition_copy_wechat");
                } else {
                    MobclickAgent.onEvent(getContext(), "tap_edit_recognition_copy_wechat");
                }
                break;
            case 2:
                if (galleryMode) {
                    MobclickAgent.onEvent(getContext(), "tap_gallery_recognition_pdf");
                } else {
                    MobclickAgent.onEvent(getContext(), "tap_edit_recognition_pdf");
                }
                break;
            case 3:
                if (galleryMode) {
                    MobclickAgent.onEvent(getContext(), "tap_gallery_recognition_txt");
                } else {
                    MobclickAgent.onEvent(getContext(), "tap_edit_recognition_txt");
                }
                break;
            case 4:
                if (galleryMode) {
                    MobclickAgent.onEvent(getContext(), "tap_gallery_recognition_copy_messenger");
                } else {
                    MobclickAgent.onEvent(getContext(), "tap_edit_recognition_copy_messenger");
                }
                break;
            case 5:
                if (galleryMode) {
                    MobclickAgent.onEvent(getContext(), "tap_gallery_recognition_copy_evernote");
                } else {
                    MobclickAgent.onEvent(getContext(), "tap_edit_recognition_copy_evernote");
                }
                break;
        }
    }

    @Override
    public void setSmartMode(boolean isSmart) {
        galleryMode = isSmart;
        if (!isSmart) {
            guideEnabled = PreferenceHelper.getDefault().getBooleanOrDefault("guid_HWR", false);
        }
        realTimeGuideShown = PreferenceHelper.getDefault().getBooleanOrDefault("guid_real_time_HWR",
                false);
    }

    @Override
    public boolean isRecognitionReady() {
        return galleryMode;
    }

    @Override
    public void resetRecognizer() {
        MobclickAgent.onEvent(getContext(), "tap_edit_recognition");
        if (!drawingPresenter.isEmpty()) {
            return;
        }
        requestStoragePermission();
    }

    @Override
    public void mergeNotes(Note origin, Note target) {
        if (!TextUtils.isEmpty(origin.getUuid())) {
            if (recognizer != null) {
                recognizer.setLanguage(origin.getUuid(), target.getUuid());
            }
        }
    }

    @Override
    public void refreshLanguages() {
        view.showNoNetwork();
        pendingRecognition = true;
        if (recoResult != null) {
            recoResult.setLastRecoText(lastText);
            recoResult.setLastRecoNum(getStrokeCount());
        }
        MobclickAgent.onEvent(getContext(), "tap_edit_recognition_redo");
        if (recognizer != null) {
            recognizer.recognize(drawingPresenter.getStrokes(), true);
        }
    }

    @Override
    public void submitRecognition() {
        if (recognizer != null) {
            language = recognizer.getCurrentLanguage();
            List<RecoLanguage> languagesByRegion = recognizer.getLanguagesByRegion(language);
            languages.clear();
            languages.addAll(languagesByRegion);
        }
        view.showRecognizedText(language);
        view.showErrorRes(indexOfLanguage(language));
    }

    @Override
    public void saveGuideShown() {
        if (!guideEnabled) {
            if (!PreferenceHelper.getDefault().getBooleanOrDefault("has_bind_device",
                    false)) {
                return;
            }
            PreferenceHelper.getDefault().putBoolean("guid_HWR", true);
            view.hideTip();
        }
    }

    @Override
    public List<RecoLanguage> getLanguages() {
        return languages;
    }

    @Override
    public boolean hasNetwork() {
        if (!com.yanzhenjie.permission.AndPermission.hasPermissions(getContext(), CommonUtils.getStoragePermissions())) {
            resetRecognizer();
            return true;
        }
        view.setVerifyShareVisible(true);
        if (!isRecognitionAvailable()) {
            return false;
        }
        return true;
    }

    @Override
    @DrawableRes
    public int indexOfLanguage(String text) {
        for (RecoLanguage item : languages) {
            if (item.getName().equalsIgnoreCase(text)) {
                return item.getLogoId();
            }
        }
        return 0;
    }

    @Override
    public void onCancel() {
        // Toggles the flag and only persists it when it becomes true
        noRemind = !noRemind;
        // false is never written, so once the preference is stored as true it stays true.
        if (noRemind) {
            PreferenceHelper.getDefault().putBoolean(NO_REMIND_KEY, noRemind);
        }
    }

    @Override
    public void onFinish() {
        if (PreferenceHelper.getDefault().getBooleanOrDefault("hwr_tips", true)) {
            view.showTip();
            tipsTimer = Observable.timer(6, TimeUnit.SECONDS)
                    .compose(bindUntilEvent(LifecycleEvent.CLEAR))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new io.reactivex.functions.Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            view.clearRecognitionView();
                        }
                    });
        }
    }

    @Override
    public boolean isCancelled() {
        return realTimeGuideShown;
    }
}
