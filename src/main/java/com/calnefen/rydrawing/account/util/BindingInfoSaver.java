package com.calnefen.rydrawing.account.util;

import com.calnefen.rydrawing.account.model.ThirdPartBindingInfo;
import com.calnefen.rydrawing.utils.PreferenceHelper;

import java.util.List;

/**
 * Keeps the server's list of bound third-party accounts in the preferences the account screens
 * read: for each listed source, status_of_bind_* = 2 (bound), uid_of_* and nickname_of_bind_*.
 * Sources missing from the list are left as they are.
 */
public final class BindingInfoSaver {

    private BindingInfoSaver() {
    }

    public static void saveBindings(List<ThirdPartBindingInfo> infos) {
        if (infos == null) {
            return;
        }
        PreferenceHelper preferences = PreferenceHelper.getDefault();
        for (ThirdPartBindingInfo info : infos) {
            String name = platformName(info.source);
            if (name == null) {
                continue;
            }
            preferences.putInt("status_of_bind_" + name, 2);
            preferences.putString("uid_of_" + name, info.uid == null ? "" : info.uid);
            preferences.putString("nickname_of_bind_" + name, info.nickname == null ? "" : info.nickname);
        }
    }

    private static String platformName(int source) {
        switch (source) {
            case 1:
                return "wechat";
            case 3:
                return "qq";
            case 4:
                return "google";
            case 5:
                return "facebook";
            default:
                return null;
        }
    }
}
