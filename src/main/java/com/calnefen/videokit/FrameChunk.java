package com.calnefen.videokit;

/**
 * One video frame on its way from the renderer to VideoEncoder: its ARGB pixels, row by row, and
 * whether it is the last frame of the video.
 */
public class FrameChunk {

    private final int[] pixels;

    private final boolean last;

    public FrameChunk(int[] pixels, boolean last) {
        this.pixels = pixels;
        this.last = last;
    }

    public int[] getPixels() {
        return pixels;
    }

    public boolean isLast() {
        return last;
    }
}
