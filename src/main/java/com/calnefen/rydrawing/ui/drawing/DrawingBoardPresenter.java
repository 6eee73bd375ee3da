/*
 * Implements the board contract by forwarding each call either to the board view or to one of
 * three collaborating presenters injected through setters. None of the delegating methods check
 * for null, so setDrawingPresenter, setRecognitionPresenter and setPlaybackPresenter must run
 * before the calls that use them. Several methods return another presenter's answer under a
 * different name. For example, isGalleryMode returns the recognition presenter's gallery flag,
 * which setSmartMode sets.
 */
package com.calnefen.rydrawing.ui.drawing;

import androidx.annotation.NonNull;

import android.app.Application;

import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.base.BaseViewModel;
import com.calnefen.rydrawing.model.Note;

import java.util.List;

public class DrawingBoardPresenter extends BaseViewModel<DrawingBoardContract.DrawingPresenter,
        DrawingBoardContract.BoardView>
        implements DrawingBoardContract.DrawingPresenter {

    private HandwritingRecognitionPresenter recognitionPresenter;

    private com.calnefen.rydrawing.ui.drawing.DrawingPresenter drawingPresenter;

    private PlaybackPresenterImpl playbackPresenter;

    public DrawingBoardPresenter(@NonNull Application application) {
        super(application);
    }

    @Override
    public void setDrawingPresenter(com.calnefen.rydrawing.ui.drawing.DrawingPresenter presenter) {
        this.drawingPresenter = presenter;
    }

    @Override
    public void clearDrawing() {
        view.showLoading();
    }

    @Override
    public String getNoteUuid() {
        // Returns the drawing presenter's getNoteTitle() value; HandwritingRecognitionPresenter
        // uses this string as the note key for stored and created RecoResult objects.
        return drawingPresenter.getNoteTitle();
    }

    @Override
    public void setEditable(boolean editable) {
        view.setEditable(editable);
    }

    @Override
    public void flushPending() {
        playbackPresenter.commitStrokes();
    }

    @Override
    public void setLocked(boolean locked) {
        view.setProgressVisible(locked);
    }

    @Override
    public boolean isGalleryMode() {
        // HandwritingRecognitionPresenter.isRecognitionReady returns its galleryMode field, so
        // this reports what the last setSmartMode call set.
        return recognitionPresenter.isRecognitionReady();
    }

    @Override
    public void setRecognitionMode(boolean entering) {
        view.setLoading(entering);
    }

    @Override
    public void onNoteReplaced(Note from, Note to) {
        recognitionPresenter.mergeNotes(from, to);
    }

    @Override
    public List<DrawingPath> getStrokes() {
        return drawingPresenter.getDrawingPaths();
    }

    @Override
    public boolean isEmpty() {
        // Returns drawingPresenter.hasUnsavedChanges();
        // HandwritingRecognitionPresenter.resetRecognizer stops early unless this is true.
        return drawingPresenter.hasUnsavedChanges();
    }

    @Override
    public void setRecognitionPresenter(HandwritingRecognitionPresenter presenter) {
        this.recognitionPresenter = presenter;
    }

    @Override
    public void setPlaybackPresenter(PlaybackPresenterImpl presenter) {
        this.playbackPresenter = presenter;
    }

    /**
     * Not part of the contract; HandwritingRecognitionPresenter calls it after closing the
     * recognizer while in gallery mode, from both the back and hide-picker paths.
     */
    public void exitGalleryMode() {
        view.refreshView();
    }
}
