package com.calnefen.rydrawing.model;

import java.util.Comparator;

/**
 * Sorts categories ascending by sort timestamp, then by creation date; returns 0 only when both are
 * equal.
 */
public class CategorySortComparator implements Comparator<Category> {
    @Override
    public int compare(Category arg0, Category arg1) {
        int result = Long.compare(arg0.getSortTimeStamp(), arg1.getSortTimeStamp());
        if (result != 0) {
            return result;
        }
        return Long.compare(arg0.getCreateDate(), arg1.getCreateDate());
    }
}
