package com.calnefen.rydrawing.update.download;

/**
 * Progress of a download, as DownloadProgressResponseBody reads the body: bytes read so far, the
 * body's length (-1 when unknown) and whether the body is exhausted.
 */
public interface DownloadProgressListener {

    void update(long bytesRead, long contentLength, boolean done);
}
