/*
 * Declares the drawing screen's presenter and view as nested interfaces, with no implementation of
 * their own. The presenter covers pens, pages, selection editing, saving, recognition, intents and
 * device state. The view takes UI commands and also returns data such as the canvas bitmap, the
 * strokes and a result intent. DrawingView builds on DrawingBoardView, and the presenter accepts a
 * DrawingBoardPresenter as its change listener, which ties this screen to the board contract.
 */
package com.calnefen.rydrawing.ui.drawing;

import android.content.Intent;
import android.graphics.Bitmap;

import com.calnefen.mvp.base.MvpPresenter;
import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.PathUri;
import com.calnefen.rydrawing.model.Pen;

import com.calnefen.rydrawing.ble.event.DeviceStateEvent;

import io.reactivex.Scheduler;

import java.util.List;

/**
 * Contract for the drawing screen. The presenter is tied to `DrawingView` through
 * `MvpPresenter`'s type parameter.
 */
public interface DrawingContract {

    /**
     * Members of an interface are implicitly public and static, so this nested interface is
     * visible outside the package even without a modifier.
     */
    interface DrawingPresenter extends MvpPresenter<DrawingView> {

        boolean isDrawing();

        void setScale(float scale);

        void scrollTo(int x, int y);

        String getFileName();

        void clearCanvas();

        boolean isSelectionEmpty();

        void redo();

        void saveDrawing();

        PathUri getPathUri();

        String getFilePath();

        void setPenType(int type);

        void setEraserSize(int size);

        void setBackground(int background);

        boolean isRecognizing();

        void exitDrawing();

        void handleDeviceState(DeviceStateEvent stateEvent);

        void setPenColor(int lineColor, int colorCategory);

        void setPageVisible(boolean isVisible, int pageIndex);

        boolean isPageEmpty();

        void addPage();

        void setZoomAt(float scale, int pageIndex);

        void deletePage();

        int getPageCount();

        void startRecognition();

        void commitChanges();

        /**
         * Takes the same DrawingBoardPresenter type as RecognitionContract's
         * setOnRecognitionListener, so one board presenter instance can be handed to both
         * presenters.
         */
        void setOnChangeListener(DrawingBoardPresenter presenter);

        void handleIntent(Intent intent);

        void resetDrawingState();

        boolean canUndo();

        void toggleFullscreen();

        String getNoteTitle();

        void setPageIndex(int pageIndex);

        Note getNote();

        void setColorIndex(int colorIndex);

        List<DrawingPath> getDrawingPaths();

        boolean hasUnsavedChanges();

        void setPenSize(int size);

        /**
         * The parameter named completable is an RxJava Scheduler, not a Completable; importImage
         * below uses the same parameter type and name.
         */
        void executeAfterSave(Scheduler completable, Runnable nextAction);

        void pauseDrawing();

        void resumeDrawing();

        /**
         * Its parameter types (int, int, int, long) match DrawingView.drawStroke, so values can be
         * forwarded from presenter to view without conversion.
         */
        void recordStroke(int sequenceNumber, int mode, int x, long stuff);

        void stopRecognition();

        void eraseSelection();

        void copySelection();

        int getCurrentPage();

        boolean isPageLocked(int pageIndex);

        void importImage(Scheduler completable);

        void loadNote(long noteId);

        void pasteSelection();

        List<Pen> getPens();
    }

    /**
     * Implementations must also provide every DrawingBoardView method. RecognitionView declares
     * finishView and onSaveStart with identical signatures, so a class implementing both views
     * satisfies each of those with a single method.
     */
    interface DrawingView extends DrawingBoardView {
        void showPreview(Bitmap thumbnail);

        void showThumbnail(Bitmap thumbnail);

        void selectPen(Pen pen);

        void showOverwriteDialog();

        void showPenPanel();

        void hidePenToolbar();

        void showPenToolbar();

        void showTitle(String title);

        void hideToolbar();

        void showToolbar();

        void setSaveEnabled(boolean enabled);

        void showSaving();

        void showExitDialog();

        void setRecognizeEnabled(boolean enabled);
        
        void onSaveStart();
        void updatePenStyle(Pen pen, int size, int color);

        void showPens(int index, List<Pen> pens);

        void setProgressVisible(boolean visible);

        /**
         * This method, getStrokes and createResultIntent return data to the presenter instead of
         * only receiving commands.
         */
        Bitmap getCanvasBitmap();

        Intent createResultIntent();

        void setUndoEnabled(boolean enabled);

        void showRecognitionPanel();

        void showEmptyState();

        void showPageAt(int pageIndex);

        void setNoteTitle(String noteTitle);

        void setResultData(int resultCode, Intent data);

        void showRecognizing();

        void hideRecognizing();

        void drawStroke(int sequenceNumber, int mode, int x, long when);

        void dismissRecognition();

        void finishView();

        List<DrawingPath> getStrokes();

        void setLoading(boolean loading);

        void setEditable(boolean editable);

        void showPageNumber(int pageIndex);

        void clearView();

        void notifyChanged();

        void showNoPermission();

        void onSaveEnd();

        void refreshView();

        void showPathUri(PathUri pathUri);

        void setPageNumber(int pageIndex);

        void showBitmap(Bitmap bitmap);

        void hideKeyboard();

        boolean isToolbarVisible();
    }
}
