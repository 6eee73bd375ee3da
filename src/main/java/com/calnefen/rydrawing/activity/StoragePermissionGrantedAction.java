/*
 * Finishes a share once storage permission is granted: it logs the grant, then shares the item
 * held by the requesting listener through that listener's activity.
 */
package com.calnefen.rydrawing.activity;

import com.calnefen.rydrawing.utils.helpers.Analytics;

import java.util.List;

class StoragePermissionGrantedAction implements com.yanzhenjie.permission.Action<List<String>> {

    final ItemActionListener listener;

    StoragePermissionGrantedAction(ItemActionListener itemActionListener) {
        listener = itemActionListener;
    }

    @Override
    public void onAction(List<String> permissions) {
        Analytics.getInstance().trackStoragePermissionGranted();
        listener.activity.shareSingleNote(listener.item);
    }
}
