package com.calnefen.rydrawing.component;

import android.app.Activity;
import android.content.Context;

import com.alibaba.android.arouter.facade.template.IProvider;
import com.calnefen.rydrawing.cloud.model.UserCloudCapacity;

/**
 * The notes module's service at ARouter "/note/service", as the account part calls it: told of
 * logins, logouts and the user's database, and asked for the cloud capacity.
 */
public interface NoteService extends IProvider {

    void init();

    void connect();

    void attach(Activity activity);

    /**
     * The user's database is about to be read.
     */
    void prepare();

    void setLoggingOut(boolean loggingOut);

    /**
     * The user confirmed the dialog of a forced logout.
     */
    void onKickConfirmed(Context context);

    void onLogin(int type);

    /**
     * The user's data was loaded from the user's own database.
     */
    void onUserDataLoaded();

    void onLogout();

    UserCloudCapacity getCloudCapacity();

    /**
     * The app's language was changed (the language screen, before it restarts the app).
     */
    void onLanguageChanged();
}
