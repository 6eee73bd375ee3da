/*
 * Passes the outcome of a link share started by ShareTask back to the app. Each SDK event is
 * logged under ShareHelper.TAG; only a success reports to the task's listener with the
 * H5_share_content7 text and records a share-success analytics event.
 */
package com.calnefen.rydrawing.utils;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.helpers.Analytics;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.calnefen.rydrawing.widget.ShareFragment;

class ShareCallback implements UMShareListener {

    final ShareTask task;

    ShareCallback(ShareTask task) {
        this.task = task;
    }

    @Override
    public void onStart(SHARE_MEDIA share_media) {
        LogUtils.info(ShareHelper.TAG, "onStart");
    }

    @Override
    public void onResult(SHARE_MEDIA share_media) {
        // The listener is read from the task when the callback fires. A null listener skips the
        // report, but the success is still logged and counted.
        final ShareFragment.ShareListener listener = task.listener;
        if (listener != null) {
            listener.onResult(true,
                    task.activity.getResources().getString(R.string.H5_share_content7));
        }
        LogUtils.info(ShareHelper.TAG, "onResult");
        Analytics.getInstance().trackShareSuccess();
    }

    @Override
    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
        LogUtils.info(ShareHelper.TAG, "onError");
    }

    @Override
    public void onCancel(SHARE_MEDIA share_media) {
        LogUtils.info(ShareHelper.TAG, "onCancel");
    }
}
