package com.calnefen.rydrawing.model;

import java.util.Comparator;

/**
 * Sorts gallery items ascending by sort sequence, then by modified date; returns 0 only when both
 * are equal (as NoteSortComparator does for notes).
 */
public class GallerySortComparator implements Comparator<GalleryItem> {
    @Override
    public int compare(GalleryItem arg0, GalleryItem arg1) {
        int result = Long.compare(arg0.getSortSeq(), arg1.getSortSeq());
        if (result != 0) {
            return result;
        }
        return Long.compare(arg0.getModifiedDate(), arg1.getModifiedDate());
    }
}
