/*
 * Plain stand-in of Google Sign-In (Play services auth, com.google.android.gms.auth.api.signin,
 * tasks, common.api): not the real client, only the members this app calls. It cannot sign anyone
 * in: this build has no Play services to ask, so the sign-in screen it names is never answered with
 * an account: GoogleSignIn.getSignedInAccountFromIntent gives a failed task (ApiException 12500,
 * sign-in failed). signOut completes (nobody is signed in). It never makes up an account.
 */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/**
 * A signed-in Google account; this stand-in never has one to give.
 */
public class GoogleSignInAccount {

    private GoogleSignInAccount() {
    }

    public String getId() {
        throw new IllegalStateException("no Google account in this build");
    }

    public String getIdToken() {
        throw new IllegalStateException("no Google account in this build");
    }

    public String getEmail() {
        throw new IllegalStateException("no Google account in this build");
    }

    public String getDisplayName() {
        throw new IllegalStateException("no Google account in this build");
    }

    public String getGivenName() {
        throw new IllegalStateException("no Google account in this build");
    }

    public String getFamilyName() {
        throw new IllegalStateException("no Google account in this build");
    }

    public Uri getPhotoUrl() {
        throw new IllegalStateException("no Google account in this build");
    }
}
