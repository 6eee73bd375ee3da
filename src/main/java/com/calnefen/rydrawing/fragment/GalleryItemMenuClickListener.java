/*
 * Handles taps on the edit, share and delete entries of a gallery item's floating menu in a
 * TouchInterceptFragment, chosen by the tapped view's tag. Edit opens the editor for the item's
 * note or category. Share goes through a storage permission check, whose results arrive in
 * SharePermissionGrantedAction and SharePermissionDeniedAction. Delete asks the fragment for
 * confirmation.
 */
package com.calnefen.rydrawing.fragment;

import android.content.Intent;
import android.view.View;

import com.calnefen.rydrawing.activity.EditorActivity;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.CommonUtils;
import com.umeng.analytics.MobclickAgent;
import com.yanzhenjie.permission.AndPermission;

class GalleryItemMenuClickListener implements View.OnClickListener {
    /**
     * Package-private so the two permission action classes can reach the fragment and the item.
     */
    final TouchInterceptFragment fragment;
    final GalleryItem item;

    GalleryItemMenuClickListener(TouchInterceptFragment fragment, GalleryItem item) {
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        // Every menu view needs a non-null tag; a tag other than the three known ones makes the
        // tap do nothing.
        if (view.getTag().equals("TAG_EDIT")) {
            this.fragment.dismissFloatingMenu(false);
            Intent intent = new Intent(this.fragment.getContext(), EditorActivity.class);
            // Type 1 items are notes and open the editor with KEY_TYPE 0 and the note uuid; every
            // other type is read as a category and sends KEY_TYPE 1 with the category uuid.
            if (this.item.getType() == 1) {
                intent.putExtra("KEY_TYPE", 0);
                intent.putExtra("NOTE_DATA", this.item.getNote().getUuid());
            } else {
                intent.putExtra("KEY_TYPE", 1);
                intent.putExtra("NOTE_DATA", this.item.getCategory().getUuid());
            }
            this.fragment.startActivity(intent);
            // The slide-in animation is set right after startActivity so it applies to that
            // transition.
            this.fragment.getActivity().overridePendingTransition(R.anim.note_down_slide_in, R.anim.note_empty);
            return;
        }
        if (view.getTag().equals("TAG_SHARE")) {
            TouchInterceptFragment touchInterceptFragment = this.fragment;
            touchInterceptFragment.dismissFloatingMenu(true);
            // On Android 13 or later the storage permission check is skipped and sharing starts at
            // once.
            if (CommonUtils.isAndroid13OrLater() | AndPermission.hasPermissions(touchInterceptFragment.getContext(), CommonUtils.getStoragePermissions())) {
                touchInterceptFragment.shareItem(this.item);
            } else {
                AndPermission.with(touchInterceptFragment.getContext()).runtime().permission(CommonUtils.getStoragePermissions())
                        .onGranted(new SharePermissionGrantedAction(this))
                        .onDenied(new SharePermissionDeniedAction(this))
                        .start();
            }
        } else if (view.getTag().equals("TAG_DELETE")) {
            this.fragment.dismissFloatingMenu(false);
            this.fragment.showDeleteConfirm(this.item);
            // The analytics event is sent only for note deletes, not folder deletes.
            if (this.item.getType() == 1) {
                MobclickAgent.onEvent(this.fragment.getContext(), "tap_delete");
            }
        }
    }
}
