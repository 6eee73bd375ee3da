package com.calnefen.rydrawing.component;

import android.content.Context;
import android.content.res.Configuration;

import com.alibaba.android.arouter.facade.template.IProvider;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.cloud.model.UserCloudCapacity;

/**
 * The notes module's service at ARouter "/note/service" (NoteServiceImpl; ARouter calls its
 * init(Context) once, at the first navigation): the members it implements, each under the name its
 * callers use. The account part tells it of logins, logouts and the user's database and asks it for
 * the cloud capacity; the login screens hand it their screen and ask it to check for an update.
 */
public interface NoteService extends IProvider {

    /**
     * The screen handles a shared-note link posted while it is in front (until it pauses).
     */
    void attach(BaseActivity activity);

    /**
     * The user confirmed the dialog of a forced logout.
     */
    void onKickConfirmed(Context context);

    /**
     * The user logged in: a shared-note link kept for the login is posted again.
     */
    void onLogin(int noteNum);

    void onConfigurationChanged(Configuration newConfig);

    void destroy();

    UserCloudCapacity getCloudCapacity();

    /**
     * The user's data was loaded from the user's own database.
     */
    void onUserDataLoaded();

    void onLogout();

    /**
     * The user's database is about to be read.
     */
    void prepare();

    void checkUpdate();

    void postNoteEvent(String uri, String viewAction, int closeWindow, boolean sticky);

    void setLoggingOut(boolean loggingOut);

    /**
     * The app's language was changed (the language screen, before it restarts the app).
     */
    void onLanguageChanged();
}
