/*
 * Plain stand-in of Google Sign-In (Play services auth, com.google.android.gms.auth.api.signin,
 * tasks, common.api): not the real client, only the members this app calls. It cannot sign anyone
 * in: this build has no Play services to ask, so the sign-in screen it names is never answered with
 * an account: GoogleSignIn.getSignedInAccountFromIntent gives a failed task (ApiException 12500,
 * sign-in failed). signOut completes (nobody is signed in). It never makes up an account.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {

    /** Status code of a failed sign-in (GoogleSignInStatusCodes.SIGN_IN_FAILED). */
    static final int SIGN_IN_FAILED = 12500;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /**
     * No sign-in screen answers here, so there is never an account in the result.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        return Task.forException(new ApiException(SIGN_IN_FAILED, "sign-in failed: no Google sign-in service in this build"));
    }
}
