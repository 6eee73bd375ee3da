/*
 * Handles a refused storage permission after a share tap from GalleryItemMenuClickListener. It
 * logs the denial, calls setMaskTransparent(false) on the fragment, restores the alert status bar
 * color and shows a toast asking for storage permission. No share takes place.
 */
package com.calnefen.rydrawing.fragment;

import android.widget.Toast;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.StatusBarUtils;
import com.calnefen.rydrawing.utils.helpers.Analytics;
import com.calnefen.rydrawing.widget.ToastUtil;
import com.yanzhenjie.permission.Action;

import java.util.List;

class SharePermissionDeniedAction implements Action<List<String>> {
    final GalleryItemMenuClickListener listener;

    SharePermissionDeniedAction(GalleryItemMenuClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAction(List<String> permissions) {
        Analytics.getInstance().logPermissionDenied();
        this.listener.fragment.setMaskTransparent(false);
        StatusBarUtils.setStatusBarColor(this.listener.fragment.getActivity(), R.color.alertview_bgColor_alert);
        ToastUtil.makeToastFromResource(this.listener.fragment.getActivity(), R.string.system_msg_open_storage_permission_android, Toast.LENGTH_SHORT).show();
    }
}
