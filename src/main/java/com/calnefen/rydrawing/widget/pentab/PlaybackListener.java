package com.calnefen.rydrawing.widget.pentab;

/**
 * Playback callbacks of the pen tab's replay bar: the bar has been shown (playback starts), and
 * its play/stop button resumes or pauses the playback.
 */
public interface PlaybackListener {
    void onPlaybackStart();

    void onPlaybackResume();

    void onPlaybackPause();
}
