/*
 * Runs when the storage permission asked for by a share click is refused. It records the denial in
 * analytics, turns off the activity's background dimming and shows a short toast from a string
 * resource, using the activity held by the listener that made the request.
 */
package com.calnefen.rydrawing.activity;

import android.widget.Toast;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.helpers.Analytics;
import com.calnefen.rydrawing.widget.ToastUtil;
import com.yanzhenjie.permission.Action;

import java.util.List;

class StoragePermissionDeniedAction implements Action<List<String>> {

    final ItemActionListener listener;

    StoragePermissionDeniedAction(ItemActionListener itemActionListener) {
        listener = itemActionListener;
    }

    @Override
    public void onAction(List<String> permissions) {
        Analytics.getInstance().trackStoragePermissionDenied();
        listener.activity.setBackgroundDimmed(false);
        ToastUtil.makeToastFromResource(listener.activity, R.string.system_msg_open_storage_permission_android, Toast.LENGTH_SHORT)
                .show();
    }
}
