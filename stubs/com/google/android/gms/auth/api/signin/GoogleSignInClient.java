/*
 * Plain stand-in of Google Sign-In (Play services auth, com.google.android.gms.auth.api.signin,
 * tasks, common.api): not the real client, only the members this app calls. It cannot sign anyone
 * in: this build has no Play services to ask, so the sign-in screen it names is never answered with
 * an account: GoogleSignIn.getSignedInAccountFromIntent gives a failed task (ApiException 12500,
 * sign-in failed). signOut completes (nobody is signed in). It never makes up an account.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /**
     * The intent of Play services' sign-in screen, which is not installed here.
     */
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .setPackage("com.google.android.gms")
                .putExtra("email_requested", options.isEmailRequested());
    }

    public Task<Void> signOut() {
        return Task.forResult(null);
    }
}
