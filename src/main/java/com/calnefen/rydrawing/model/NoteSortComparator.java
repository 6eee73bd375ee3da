/*
 * Orders notes ascending by sort sequence, breaks ties by ascending modified date, and returns
 * only -1, 0 or 1.
 */
package com.calnefen.rydrawing.model;

import java.util.Comparator;

public class NoteSortComparator implements Comparator<Note> {
    @Override
    public int compare(Note arg0, Note arg1) {
        long result = arg0.getSortSeq() - arg1.getSortSeq();
        if (result > 0) {
            return 1;
        }

        if (0 > result) {
            return -1;
        }

        // Reached only when both sort sequences are equal.
        result = arg0.getModifiedDate() - arg1.getModifiedDate();

        if (result > 0) {
            return 1;
        }

        if (0 > result) {
            return -1;
        }

        return 0;
    }
}
