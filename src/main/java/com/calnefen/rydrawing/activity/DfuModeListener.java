/*
 * Handles the board's switch into DFU mode after a firmware download ends. It reaches the screen
 * and the downloaded zip through the FileDownloadListener that created it, and hands the ready
 * device to UpdateActivity.startDfuTransfer.
 */
package com.calnefen.rydrawing.activity;

import android.bluetooth.BluetoothDevice;
import android.widget.Toast;

import com.calnefen.drawinglib.interfaces.IUpdateListener;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.widget.ToastUtil;

class DfuModeListener implements IUpdateListener {
    final FileDownloadListener downloadListener;

    DfuModeListener(FileDownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    @Override
    public void onStartChangeToDFUMode() {
        downloadListener.updateActivity.progressTips.setText(R.string.board_settings_dfu_view_updating);
        // Empties the bar on a 0 to 100 scale, since the flash reports percentages rather than
        // bytes.
        downloadListener.updateActivity.updateProgress(100, 0);
    }

    @Override
    public void onDFUDeviceReady(BluetoothDevice bluetoothDevice) {
        downloadListener.updateActivity.startDfuTransfer(bluetoothDevice, downloadListener.file);
    }

    @Override
    public void onEndChangeToDFUMode() {

    }

    @Override
    public void onError(int i) {
        ToastUtil.makeToastFromResource(downloadListener.updateActivity,
                                        R.string.board_settings_dfu_view_update_failed,
                                        Toast.LENGTH_SHORT)
            .show();
        // Back was disabled when the firmware download began; re-enabling it lets the user leave
        // after the failure.
        downloadListener.updateActivity.enableBackButton();
    }
}
