/*
 * Handles clicks on a gallery item's floating-menu buttons, picking by the view's tag whether to
 * open the item's note in the editor, share it or ask to delete it. Sharing goes ahead at once on
 * Android 13 or later, or when storage permission is already held. Otherwise it asks for
 * permission through AndPermission and passes this listener to the granted and denied actions,
 * which read its activity and item fields.
 */
package com.calnefen.rydrawing.activity;

import android.content.Intent;
import android.view.View;

import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.CommonUtils;
import com.yanzhenjie.permission.AndPermission;

class ItemActionListener implements View.OnClickListener {

    final NoteGalleryActivity activity;
    final GalleryItem item;

    ItemActionListener(NoteGalleryActivity noteGalleryActivity, GalleryItem galleryItem) {
        activity = noteGalleryActivity;
        item = galleryItem;
    }

    @Override
    public void onClick(View v) {

        // The tags are compared by reference, so each menu view must carry these exact string
        // literals; a view whose tag matches none of them does nothing.
        if ("TAG_EDIT" == v.getTag()) {
            activity.dismissFloatingMenu(false);
            Intent intent = new Intent(activity, EditorActivity.class);
            // The editor gets type 0 and the note's UUID, not the note object itself.
            intent.putExtra("KEY_TYPE", 0);
            intent.putExtra("NOTE_DATA", item.getNote().getUuid());
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.note_down_slide_in, R.anim.note_empty);
        } else if ("TAG_SHARE" == v.getTag()) {
            activity.dismissFloatingMenu(true);
            // Share right away when storage permission is not needed or already granted
            if (CommonUtils.isAndroid13OrLater()
                    | AndPermission.hasPermissions(activity, CommonUtils.getStoragePermissions())) {
                activity.shareSingleNote(item);
            } else {
                AndPermission.with(activity).runtime()
                        .permission(CommonUtils.getStoragePermissions())
                        .onGranted(new StoragePermissionGrantedAction(this))
                        .onDenied(new StoragePermissionDeniedAction(this))
                        .start();
            }
        } else if ("TAG_DELETE" == v.getTag()) {
            activity.dismissFloatingMenu(false);
            activity.showDeleteItemConfirm(item);
        }
    }
}
