/*
 * Declares the drawing board's MVP contract. BoardView merges the playback, recognition and
 * drawing view interfaces into a single view. DrawingPresenter is the board presenter through
 * which the drawing, handwriting-recognition and playback presenters are wired together and
 * reached. DrawingBoardPresenter implements it, and the three set methods inject the collaborators
 * that its other methods delegate to.
 */
package com.calnefen.rydrawing.ui.drawing;

import com.calnefen.mvp.base.MvpPresenter;
import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.model.Note;

import java.util.List;

/**
 * <p>MVP contract for drawing.</p>
 */

public interface DrawingBoardContract {
    interface BoardView extends PlaybackContract.RecognitionView,
            RecognitionContract.RecognitionView,
            DrawingContract.DrawingView {
    }

    interface DrawingPresenter extends MvpPresenter<BoardView> {
        void clearDrawing();

        String getNoteUuid();

        void setDrawingPresenter(com.calnefen.rydrawing.ui.drawing.DrawingPresenter presenter);

        void setEditable(boolean editable);

        void flushPending();

        void setLocked(boolean locked);

        boolean isGalleryMode();

        void setRecognitionMode(boolean entering);

        void onNoteReplaced(Note from, Note to);

        List<DrawingPath> getStrokes();

        boolean isEmpty();

        void setRecognitionPresenter(HandwritingRecognitionPresenter presenter);

        void setPlaybackPresenter(PlaybackPresenterImpl presenter);
    }
}
