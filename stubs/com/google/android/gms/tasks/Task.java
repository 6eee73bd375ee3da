/*
 * Plain stand-in of Google Sign-In (Play services auth, com.google.android.gms.auth.api.signin,
 * tasks, common.api): not the real client, only the members this app calls. It cannot sign anyone
 * in: this build has no Play services to ask, so the sign-in screen it names is never answered with
 * an account: GoogleSignIn.getSignedInAccountFromIntent gives a failed task (ApiException 12500,
 * sign-in failed). signOut completes (nobody is signed in). It never makes up an account.
 */
package com.google.android.gms.tasks;

import android.app.Activity;

/**
 * A finished task: a result or an exception.
 */
public class Task<T> {

    private final T result;

    private final Exception exception;

    private Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forException(Exception exception) {
        return new Task<>(null, exception);
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public Exception getException() {
        return exception;
    }

    /**
     * The result, or the task's exception when it is of the given type.
     */
    public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
        if (exception != null) {
            if (exceptionType.isInstance(exception)) {
                throw exceptionType.cast(exception);
            }
            throw new IllegalStateException(exception);
        }
        return result;
    }

    /**
     * The task is already finished, so the listener runs at once (on the caller's thread, which is
     * the main thread for the app's calls).
     */
    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
