/*
 * Keeps an integer note-order counter in preferences, one per logged-in user under
 * "note_order_<uid>" and one under plain "note_order" when nobody is logged in. onDatabaseMigrated
 * copies the logged-out counter to the current user's key.
 */
package com.calnefen.rydrawing.utils;

import android.text.TextUtils;

import com.calnefen.login.api.LoginHelper;

public final class NoteOrderHelper {
    private static final String noteOrderKey = "note_order";

    private NoteOrderHelper() {

    }

    public static int getNoteOrder() {
        PreferenceHelper preferenceHelper = PreferenceHelper.getDefault();
        Long uid = getCurrentUserId();
        int result = 0;
        if (uid == 0L) {
            result = preferenceHelper.getIntOrDefault("note_order", 0);
            return result;
        }
        // For uid 42 the key is "note_order_42"; an unset counter reads 0.
        String key = noteOrderKey + "_" + uid;
        result = preferenceHelper.getIntOrDefault(key, 0);
        return result;
    }

    private static Long getCurrentUserId() {
        String uid = LoginHelper.getUid();
        // No login maps to 0, which selects the shared key; a non-numeric uid makes Long.parseLong
        // throw NumberFormatException.
        if (TextUtils.isEmpty(uid)) {
            return 0L;
        }
        return Long.parseLong(uid);
    }

    public static void incrementNoteOrder() {
        PreferenceHelper preferenceHelper = PreferenceHelper.getDefault();
        Long uid = getCurrentUserId();
        if (uid == 0) {
            // Read, add one, write back: a stored 3 becomes 4.
            int order = preferenceHelper.getIntOrDefault(noteOrderKey, 0) + 1;
            preferenceHelper.putInt(noteOrderKey, order);
            return;
        }
        String key = noteOrderKey + "_" + uid;
        int order = preferenceHelper.getIntOrDefault(key, 0) + 1;
        preferenceHelper.putInt(key, order);
    }

    public static void setNoteOrder(String uid, int order) {
        PreferenceHelper preferenceHelper = PreferenceHelper.getDefault();
        if (TextUtils.isEmpty(uid)) {
            preferenceHelper.putInt(noteOrderKey, order);
            return;
        }
        String key = noteOrderKey + "_" + uid;
        preferenceHelper.putInt(key, order);
    }

    /**
     * 将默认uid下的noteOrder数备份到当前登录用户下
     */
    public static void onDatabaseMigrated() {
        PreferenceHelper preferenceHelper = PreferenceHelper.getDefault();
        int order = preferenceHelper.getIntOrDefault(noteOrderKey, 0);
        // When logged out, LoginHelper.getUid is empty, so the value is written back to the same
        // logged-out key.
        setNoteOrder(LoginHelper.getUid(), order);
    }
}
