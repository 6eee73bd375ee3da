/*
 * Handles stroke playback for a drawing board. showStrokes copies strokes from the
 * DrawingBoardPresenter given through setDrawingPresenter into a local list, hands them to the
 * view and marks playback active. While the source is not empty, it shows progress and records a
 * pending request instead, which commitStrokes later replays. hideStrokes ends playback, and pause
 * and resume log an analytics event before updating the view. setDrawingPresenter must run before
 * showStrokes.
 */
package com.calnefen.rydrawing.ui.drawing;

import androidx.annotation.NonNull;

import android.app.Application;
import android.widget.Toast;

import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.base.BaseViewModel;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.DeviceProfileUtils;
import com.calnefen.rydrawing.utils.ListUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class PlaybackPresenterImpl
        extends BaseViewModel<PlaybackContract.RecognitionPresenter, PlaybackContract.RecognitionView>
        implements PlaybackContract.RecognitionPresenter {

    private boolean playing;
    private boolean resumePending;

    private DrawingBoardPresenter drawingSource;
    private List<DrawingPath> paths = new ArrayList<>();

    public PlaybackPresenterImpl(@NonNull Application application) {
        super(application);
    }

    @Override
    public void showStrokes() {
        // Devices whose large memory class is 180 or less get a toast, and playback never starts.
        if (DeviceProfileUtils.getLargeMemoryClass(getAppContext()) <= 180) {
            view.showToast(R.string.drawboard_unsupport_playback, Toast.LENGTH_SHORT);
            return;
        }

        // A second call during playback does nothing until hideStrokes clears the flag.
        if (playing) {
            return;
        }

        // A non-empty source defers playback: the flag set here makes the next commitStrokes call
        // showStrokes again.
        if (!drawingSource.isEmpty()) {
            view.showProgress(R.string.drawboard_loading_note_android);
            resumePending = true;
        } else {
            // The list is cleared first so strokes from an earlier playback are not replayed
            // twice.
            paths.clear();
            paths.addAll(drawingSource.getStrokes());
            if (ListUtils.isEmpty(paths)) {
                view.showToast(R.string.drawboard_tip_no_write, Toast.LENGTH_SHORT);
                return;
            }

            // Set only once there are strokes, so hasStrokes stays false after the no-writing
            // toast.
            playing = true;
            view.showRecognizedStrokes(paths);
        }
    }

    @Override
    public void hideStrokes() {
        this.playing = false;
    }

    @Override
    public void setDrawingPresenter(DrawingBoardPresenter drawingSource) {
        this.drawingSource = drawingSource;
    }

    @Override
    public boolean hasStrokes() {
        return playing;
    }

    @Override
    public void commitStrokes() {
        if (resumePending) {
            // showStrokes runs while the flag is still true, and the flag is cleared only
            // afterwards, so a deferral inside that call is then undone.
            showStrokes();
            resumePending = false;
        }
    }

    @Override
    public void pause() {
        MobclickAgent.onEvent(getAppContext(), "tap_pause");

        view.hideGuide();
    }

    @Override
    public void resume() {
        MobclickAgent.onEvent(getAppContext(), "tap_play");

        view.clearStrokes();
    }
}
