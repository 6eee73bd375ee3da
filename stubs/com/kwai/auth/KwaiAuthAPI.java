/*
 * Plain stand-in of the Kuaishou (Kwai) sign-in SDK (com.kwai.auth), which no registry serves: not the
 * real SDK, only the members this app calls. The app signs nobody in through Kuaishou and sharing
 * needs no sign-in, so there is nothing to set up.
 */
package com.kwai.auth;

import android.app.Application;

public class KwaiAuthAPI {

    public static void init(Application application) {
    }
}
