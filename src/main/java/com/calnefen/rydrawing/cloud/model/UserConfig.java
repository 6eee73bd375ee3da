package com.calnefen.rydrawing.cloud.model;

import com.calnefen.login.api.LoginHelper;

/**
 * The current user's settings kept on this device: the personal colours (UserColors). They are
 * read for the user signed in; another user's come in their place once the uid changes.
 */
public final class UserConfig {

    private static volatile UserConfig instance;

    private UserColors userColors;
    private String uid;

    private UserConfig() {
    }

    public static UserConfig getInstance() {
        if (instance == null) {
            synchronized (UserConfig.class) {
                if (instance == null) {
                    instance = new UserConfig();
                }
            }
        }
        return instance;
    }

    /**
     * Reads the current user's settings again.
     */
    public synchronized void initConfig() {
        uid = LoginHelper.getUid();
        userColors = new UserColors();
    }

    public synchronized UserColors getUserColors() {
        if (userColors == null || !LoginHelper.getUid().equals(uid)) {
            initConfig();
        }
        return userColors;
    }
}
