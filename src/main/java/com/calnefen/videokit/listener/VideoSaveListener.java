package com.calnefen.videokit.listener;

/**
 * Progress of a video export: frames done out of the total, or that it failed.
 */
public interface VideoSaveListener {
    void onProgressChange(int max, int progress);

    void onError();
}
