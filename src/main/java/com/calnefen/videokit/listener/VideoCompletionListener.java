package com.calnefen.videokit.listener;

import com.calnefen.rydrawing.model.PathUri;

/**
 * Told where a finished video export was written.
 */
public interface VideoCompletionListener {
    void onComplete(PathUri pathUri);
}
