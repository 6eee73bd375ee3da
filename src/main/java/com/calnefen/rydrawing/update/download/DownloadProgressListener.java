package com.calnefen.rydrawing.update.download;

/**
 * Told how far a download has come: bytes read so far of contentLength, and done at the end.
 */
public interface DownloadProgressListener {

    void update(long bytesRead, long contentLength, boolean done);
}
