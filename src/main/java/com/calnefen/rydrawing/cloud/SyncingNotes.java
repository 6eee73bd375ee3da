/*
 * Process-wide static registry of path pairs for notes being synced, keyed by each pair's first
 * path in a shared ConcurrentHashMap.
 */
package com.calnefen.rydrawing.cloud;

import android.util.Pair;

import com.calnefen.rydrawing.utils.LogUtils;

import java.util.concurrent.ConcurrentHashMap;

public class SyncingNotes {

    private static ConcurrentHashMap<String, Pair<String, String>> syncingMap = new ConcurrentHashMap<>();

    public static void clearAll() {
        syncingMap.clear();
    }

    /**
     * Matches the path against both members of every pair by a linear scan. An empty path returns
     * false, and path must not be null.
     */
    public static boolean isSyncing(String path) {
        if (path.isEmpty()) {
            return false;
        }
        for (Pair<String, String> val : syncingMap.values()) {
            if (path.equals(val.first) || path.equals(val.second)) {
                return true;
            }
        }
        return false;
    }

    public static void addSyncing(Pair<String, String> info) {
        if (info == null) {
            return;
        }

        // A pair with the same first path replaces the earlier one.
        syncingMap.put(info.first, info);
        LogUtils.debug("CloudUtils", "syncingMap size:" + syncingMap.size() + " ,putData :" + info);
    }

    public static void removeSyncing(String imageFilePath) {
        if (imageFilePath == null) {
            return;
        }
        // Only a pair's first path removes it; passing its second path does nothing.
        syncingMap.remove(imageFilePath);
        LogUtils.debug("CloudUtils", "removeData syncingMap size:" + syncingMap.size());
    }
}
