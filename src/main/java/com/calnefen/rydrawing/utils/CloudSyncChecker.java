/*
 * Blocks edits to notes or categories that are currently syncing to cloud storage: each check asks
 * SyncingNotes by uuid, shows a short toast when syncing and returns false.
 */
package com.calnefen.rydrawing.utils;

import android.content.Context;
import android.widget.Toast;

import com.calnefen.rydrawing.cloud.SyncingNotes;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.widget.ToastUtil;

import java.util.List;

public class CloudSyncChecker {

    public static boolean canEditItem(Context context, GalleryItem item){
        // Type 1 items are checked by their note's uuid, any other type by their category's uuid.
        String uuid = item.getType() == 1 ? item.getNote().getUuid() : item.getCategory().getUuid();
        boolean isSyncing = SyncingNotes.isSyncing(uuid);
        if(isSyncing){
            ToastUtil.makeToastFromResource(context, R.string.cloud_storage_sync_content14, Toast.LENGTH_SHORT).show();
        }
        return !isSyncing;
    }

    public static boolean canEditNote(Context context, Note note){
        String uuid = note.getUuid();
        boolean isSyncing = SyncingNotes.isSyncing(uuid);
        if(isSyncing){
            ToastUtil.makeToastFromResource(context, R.string.cloud_storage_sync_content14, Toast.LENGTH_SHORT).show();
        }
        return !isSyncing;
    }

    public static boolean canEditItems(Context context, List<GalleryItem> items){
        for (int i = 0; i < items.size(); i++) {
            // Stops at the first syncing item, so at most one toast appears; an empty list returns
            // true.
            if(!canEditItem(context, items.get(i))){
                return false;
            }
        }
        return true;
    }
}
