/*
 * Tells DiffUtil how an old and a new list of gallery items differ, so only changed rows are
 * rebound. Identity comes from GalleryItem.equals, while content equality depends on the item
 * type.
 */
package com.calnefen.rydrawing.widget.gallery;

import androidx.recyclerview.widget.DiffUtil;

import com.calnefen.rydrawing.model.GalleryItem;

import java.util.List;

public class GalleryDiffCallback extends DiffUtil.Callback {

    private List<GalleryItem> oldList;
    private List<GalleryItem> newList;

    public GalleryDiffCallback(List<GalleryItem> oldNotes, List<GalleryItem> newNotes) {
        oldList = oldNotes;
        newList = newNotes;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        GalleryItem oldGalleryItem = oldList.get(oldItemPosition);
        GalleryItem newGalleryItem = newList.get(newItemPosition);
        boolean result = false;

        // The old item's type picks the rule. Types 1 and 2 count as unchanged only when their
        // modified dates match. Types 0 and 3 count as unchanged only when both items share that
        // type, and any other type is reported as changed.
        if (oldGalleryItem.getType() == 1 ||
                oldGalleryItem.getType() == 2) {
            return oldGalleryItem.getModifiedDate() == newGalleryItem.getModifiedDate();
        } else if ((oldGalleryItem.getType() == 0 &&
                newGalleryItem.getType() == 0) ||
                (oldGalleryItem.getType() == 3 &&
                        newGalleryItem.getType() == 3)) {
            result = true;
        }
        return result;

    }
}
