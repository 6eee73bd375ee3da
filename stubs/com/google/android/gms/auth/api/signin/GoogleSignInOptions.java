/*
 * Plain stand-in of Google Sign-In (Play services auth, com.google.android.gms.auth.api.signin,
 * tasks, common.api): not the real client, only the members this app calls. It cannot sign anyone
 * in: this build has no Play services to ask, so the sign-in screen it names is never answered with
 * an account: GoogleSignIn.getSignedInAccountFromIntent gives a failed task (ApiException 12500,
 * sign-in failed). signOut completes (nobody is signed in). It never makes up an account.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false);

    private final boolean emailRequested;

    private GoogleSignInOptions(boolean emailRequested) {
        this.emailRequested = emailRequested;
    }

    boolean isEmailRequested() {
        return emailRequested;
    }

    public static final class Builder {

        private boolean emailRequested;

        public Builder(GoogleSignInOptions options) {
            emailRequested = options.emailRequested;
        }

        public Builder requestEmail() {
            emailRequested = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(emailRequested);
        }
    }
}
