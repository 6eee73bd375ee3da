/*
 * Builds a server link for a list of notes and shares it to one platform; shareNotes runs it as an
 * Observable source on the io scheduler. subscribe formats a title from the user's nickname and
 * the page count, then asks NoteShareTask for a link. It either starts an external create-note
 * intent or posts a UMWeb card through the SDK with a ShareCallback bound to this task. Emitting
 * one value lets the caller's observer dismiss progress.
 */
package com.calnefen.rydrawing.utils;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.rydrawing.account.model.UserInfo;
import com.calnefen.rydrawing.cloud.NoteShareTask;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.widget.ShareFragment;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import com.calnefen.rydrawing.component.LoginService;

import java.util.List;

/**
 * 生成网页链接并分享
 */
class ShareTask implements ObservableOnSubscribe<String> {
    final Activity activity;
    /**
     * Raw list of GalleryItem; the first item's note name becomes the SDK subject.
     */
    final List items;
    final int mediaIndex;
    /**
     * Read here and by ShareCallback to report results and dismiss progress.
     */
    final ShareFragment.ShareListener listener;
    /**
     * Share type passed to hasSaveFlag to pick the save option sent with the link.
     */
    final int type;

    ShareTask(Activity activity, List items, int mediaIndex, ShareFragment.ShareListener listener, int type) {
        this.activity = activity;
        this.items = items;
        this.mediaIndex = mediaIndex;
        this.listener = listener;
        this.type = type;
    }

    @Override
    public void subscribe(ObservableEmitter<String> emitter) throws Exception {
        UserInfo userInfo = null;
        LoginService iLoginService =
                (LoginService) ARouter.getInstance().build("/login/service")
                        .navigation();
        if (iLoginService != null) {
            userInfo = iLoginService.getUserInfo();
        }
        String text = String.format(activity.getResources()
                .getString(R.string.H5_share_content1_android), userInfo.getNickname());
        // Three items append the pages string formatted with "3"; a single item appends the
        // one-page string.
        text += items.size() > 1 ? String.format(activity.getResources()
                .getString(R.string.H5_share_content1_pages_android), String.valueOf(items.size())) : activity.getResources().getString(R.string.H5_share_content1_page_temp);

        SHARE_MEDIA media = null;
        // Same index map as shareToMedia, except that index 11 also picks a platform constant here
        // but is sent by intent before the SDK call. Index 0 also appends a " | " separator and
        // extra text to the title.
        switch (mediaIndex) {
            case 0:
                media = SHARE_MEDIA.WEIXIN_CIRCLE;
                text += " | " + activity.getResources().getString(R.string.H5_share_content2);
                break;
            case 1:
                media = SHARE_MEDIA.WEIXIN;
                break;
            case 2:
                media = SHARE_MEDIA.FACEBOOK;
                break;
            case 3:
                media = SHARE_MEDIA.FACEBOOK_MESSAGER;
                break;
            case 4:
                media = SHARE_MEDIA.TWITTER;
                break;
            case 5:
                media = SHARE_MEDIA.INSTAGRAM;
                break;
            case 7:
                media = SHARE_MEDIA.QQ;
                break;
            case 8:
                media = SHARE_MEDIA.SINA;
                break;
            case 9:
                media = SHARE_MEDIA.WHATSAPP;
                break;
            case 10:
                media = SHARE_MEDIA.EVERNOTE;
                break;
            case 11:
                media = SHARE_MEDIA.EVERNOTE;

                break;
        }
        // An unmapped index dismisses and ends without emitting.
        if (media == null && listener != null) {
            listener.onDismiss();
            return;
        }
        NoteShareTask task = new NoteShareTask(activity, items, ShareHelper.hasSaveFlag(type));
        // The call waits for the link from the server, so this must stay off the main thread.
        NoteShareTask.ShareResult result = task.share();
        if (result == null || result.url == null || result.url.isEmpty()) {
            // Error code 401 skips the network-error message; other failures report it. Every
            // failure dismisses and returns without emitting.
            if ((result == null || result.errorCode != 401) && listener != null) {
                listener.onResult(false, activity.getResources()
                        .getString(R.string.system_msg_networking_error));
            }
            listener.onDismiss();
            return;
        } else if (mediaIndex == 11) {
            listener.onDismiss();
            //com.yinxiang.action.CREATE_NEW_NOTE
            Intent intent = new Intent("com.yinxiang.action.CREATE_NEW_NOTE");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Intent.EXTRA_TITLE, text);
            intent.putExtra(Intent.EXTRA_TEXT, result.url);
            intent.putExtra("SOURCE_APP", "RoWrite");
            intent.putExtra("EXTRA_QUICK_SEND", true);
            activity.startActivity(intent);
            emitter.onNext("");
            emitter.onComplete();
            return;
        }
        UMWeb web = new UMWeb(result.url);
        web.setTitle(text);
        web.setDescription(activity.getResources().getString(R.string.H5_share_content3));
        // The card's thumbnail is the image returned with the link.
        web.setThumb(new UMImage(activity, result.image));
        // ShareCallback reports the SDK's success to this task's listener.
        new ShareAction(activity)
                .setPlatform(media)
                .withMedia(web)
                .withSubject(((GalleryItem) items.get(0)).getNote().getNoteName())
                .setCallback(new ShareCallback(this))
                .share();
        emitter.onNext("");
        emitter.onComplete();
    }
}
