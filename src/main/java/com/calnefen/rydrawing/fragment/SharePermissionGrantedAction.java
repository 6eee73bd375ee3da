/*
 * Handles a granted storage permission by logging the grant and sharing the listener's item
 * through its fragment.
 */
package com.calnefen.rydrawing.fragment;

import com.calnefen.rydrawing.utils.helpers.Analytics;
import com.yanzhenjie.permission.Action;

import java.util.List;

class SharePermissionGrantedAction implements Action<List<String>> {
    final GalleryItemMenuClickListener listener;

    SharePermissionGrantedAction(GalleryItemMenuClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAction(List<String> permissions) {
        Analytics.getInstance().logPermissionGranted();
        this.listener.fragment.shareItem(this.listener.item);
    }
}
