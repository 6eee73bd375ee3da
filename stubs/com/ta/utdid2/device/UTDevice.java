package com.ta.utdid2.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Small replacement of Alibaba's UTDID device-id SDK (not served), with the members this app
 * calls: an id made once per installation and kept in the app's preferences.
 */
public final class UTDevice {

    private static final String PREFS = "utdid";
    private static final String KEY = "utdid";

    private UTDevice() {
    }

    public static synchronized String getUtdid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY, id).apply();
        }
        return id;
    }

    /** The same id; the SDK kept this older name for callers that refresh it. */
    public static String getUtdidForUpdate(Context context) {
        return getUtdid(context);
    }
}
