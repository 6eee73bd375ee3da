/*
 * Declares the handwriting recognition presenter and view as nested interfaces, with no
 * implementation of their own. The presenter handles languages, recognition runs, results and
 * cancellation. It takes an HwrService as its callback and a DrawingBoardPresenter as its
 * listener. The view switches panels, dialogs, loading, network and error states, and returns
 * selected text. Like DrawingContract.DrawingView, RecognitionView extends DrawingBoardView.
 */
package com.calnefen.rydrawing.ui.drawing;

import androidx.annotation.Nullable;
import androidx.annotation.DrawableRes;

import com.calnefen.mvp.base.MvpPresenter;
import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.RecoLanguage;

import hwr.HwrService;

import java.util.List;

public interface RecognitionContract {

    interface RecognitionPresenter extends MvpPresenter<RecognitionView> {

        void selectLanguage(String languageCode);

        void retryRecognition();

        void cancelRecognition();

        void setDefaultLanguage(String languageCode);

        void loadLanguages();

        void onLanguageChanged(String languageCode);

        boolean handleBackPressed();

        void saveGuideShown();

        void hideLanguagePicker();

        /**
         * The result is typed Object and marked Nullable, so implementations must check for null
         * and for the expected type before using it.
         */
        void onResult(@Nullable Object result);

        boolean hasPendingResult();

        void clearResults();

        boolean isAutoRecognize();

        void setRecognizeCallback(HwrService callback);

        void startRecognitionService();

        void addPath(DrawingPath path);

        boolean isEnabled();

        void recognizeText(String text);

        /**
         * Uses the same parameter type as DrawingContract's setOnChangeListener.
         */
        void setOnRecognitionListener(DrawingBoardPresenter presenter);

        void setRetryCount(int count);

        void saveRecognizedText(String text);

        void setRecognizeMode(int mode);

        void setSmartMode(boolean flag);

        boolean isRecognitionReady();

        void resetRecognizer();

        void mergeNotes(Note source, Note target);

        void refreshLanguages();

        void submitRecognition();

        void closeRecognizer();

        List<RecoLanguage> getLanguages();

        boolean hasNetwork();

        int indexOfLanguage(String languageCode);

        void onCancel();

        void onFinish();

        boolean isCancelled();
    }

    /**
     * `finishView()` and `onSaveStart()` match `DrawingContract.DrawingView`'s signatures.
     * Changing one without the other breaks any class that implements both.
     */
    interface RecognitionView extends DrawingBoardView {

        void finishView();

        void clearRecognitionView();

        void setHint(String hint);

        void setButtonEnabled(boolean enabled);

        void showUnsupported();

        void hideUnsupported();

        void showLanguageList();

        void dismissLanguageDialog();

        /**
         * The DrawableRes annotation lets Android lint flag any int passed here that is not a
         * drawable resource id.
         */
        void showErrorRes(@DrawableRes int errorRes);

        boolean isReady();

        void setVerifyShareVisible(boolean visible);

        void hideCancel();

        void showIdle();

        boolean isDialogShowing();

        void showNoNetwork();

        void showResultPanel();

        void hideEmptyResult();

        void showText(String result);

        void hideLoading();

        void clearText();

        boolean isRetryVisible();

        void setRetryVisible(boolean visible);

        void showBusy();

        void showLoading();

        void refreshResult();

        void hideResultPanel();

        String getSelectedText();

        void showLanguageDialog();

        void showPermissionDenied();

        void hideBusy();

        void hideTip();

        void showTip();

        void showEmptyResult();

        void onSaveStart();

        void showRecognizedText(String text);
    }
}
