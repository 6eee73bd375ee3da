package com.calnefen.rydrawing.model;

import java.util.Comparator;

/**
 * Sorts gallery items ascending by sort sequence, then by modified date; returns 0 only when both
 * are equal (as NoteSortComparator does for notes). The head row ranks last, so the descending
 * order starts with it and NoteUtils.sortGalleryItems moves it from the end of the ascending one
 * to the front.
 */
public class GallerySortComparator implements Comparator<GalleryItem> {
    @Override
    public int compare(GalleryItem arg0, GalleryItem arg1) {
        int result = Boolean.compare(arg0.getType() == GalleryItem.TYPE_HEAD, arg1.getType() == GalleryItem.TYPE_HEAD);
        if (result != 0) {
            return result;
        }
        result = Long.compare(arg0.getSortSeq(), arg1.getSortSeq());
        if (result != 0) {
            return result;
        }
        return Long.compare(arg0.getModifiedDate(), arg1.getModifiedDate());
    }
}
