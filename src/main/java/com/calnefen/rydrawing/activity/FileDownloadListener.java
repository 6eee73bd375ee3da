/*
 * Relays firmware download progress to UpdateActivity's bar. Once the downloader reports done, it
 * asks the drawing manager to put the board into DFU mode, with a DfuModeListener that reuses this
 * listener's activity and file.
 */
package com.calnefen.rydrawing.activity;

import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.update.download.DownloadProgressListener;

import java.io.File;

class FileDownloadListener implements DownloadProgressListener {
    final UpdateActivity updateActivity;
    final File file;

    FileDownloadListener(UpdateActivity updateActivity, File file) {
        this.updateActivity = updateActivity;
        this.file = file;
    }

    @Override
    public void update(long bytesRead, long contentLength, boolean done) {
        updateActivity.updateProgress((int) contentLength, (int) bytesRead);
        if (done) {
            BleManager.getInstance()
                .getDrawingManager()
                .switchToDFUMode(new DfuModeListener(this));
        }
    }
}
