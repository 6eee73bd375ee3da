/*
 * Pairs a view that shows, clears and hides recognized strokes and the guide with a presenter that
 * owns those strokes, attaches to that view through MvpPresenter and can pause and resume.
 */
package com.calnefen.rydrawing.ui.drawing;

import com.calnefen.mvp.base.MvpPresenter;
import com.calnefen.recokit.aidl.DrawingPath;

import java.util.List;

/**
 * Contract for committing, showing and hiding recognized strokes.
 * DrawingBoardPresenter.flushPending calls commitStrokes.
 */
public interface PlaybackContract {
    /**
     * Because this extends DrawingBoardView, an implementation must also provide every method of
     * that view.
     */
    interface RecognitionView extends DrawingBoardView {
        void hidePlayback();

        void hideGuide();

        void showRecognizedStrokes(List<DrawingPath> strokes);

        void clearStrokes();
    }

    interface RecognitionPresenter extends MvpPresenter<RecognitionView> {
        void commitStrokes();

        void showStrokes();

        void hideStrokes();

        boolean hasStrokes();

        void setDrawingPresenter(DrawingBoardPresenter presenter);

        void pause();

        void resume();
    }

}
