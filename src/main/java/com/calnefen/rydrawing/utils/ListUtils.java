/*
 * Null-tolerant list helpers: the size and emptiness checks treat null as an empty list, and
 * copyList builds a new ArrayList with room for sixteen more elements.
 */
package com.calnefen.rydrawing.utils;

import java.util.ArrayList;
import java.util.List;

public final class ListUtils {

    private ListUtils() {
    }

    public static <T> List<T> copyList(List<T> srcList) {
        List<T> destList = new ArrayList<>(sizeOf(srcList) + 16);
        destList.addAll(srcList);
        return destList;
    }

    public static <T> boolean isEmpty(List<T> list) {
        return null == list || list.isEmpty();
    }

    public static <T> int sizeOf(List<T> list) {
        return null == list ? 0 : list.size();
    }
}
