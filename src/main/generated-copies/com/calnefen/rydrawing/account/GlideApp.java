/*
 * Static facade over Glide that forwards each call to the matching static Glide method, with no
 * state of its own. The request-manager accessors pass the host (Activity, Fragment, Context, View
 * or FragmentActivity) to Glide.with and cast the returned manager to GlideRequests. That cast
 * holds only when Glide hands back GlideRequests instances. The setup and teardown methods change
 * the process-wide Glide singleton that every other accessor reads.
 */
package com.calnefen.rydrawing.account;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

import java.io.File;

/**
 * @see com.bumptech.glide.Glide
 * @see GlideRequests
 * @see GlideOptions
 */
public final class GlideApp {
    /**
     * The private constructor blocks instantiation, so every member is reached statically.
     */
    private GlideApp() { }

    /**
     * 同 {@link Glide#get(Context)}
     */
    @NonNull
    public static Glide requestManagerOf(@NonNull Context context) {
        // Glide.get builds the singleton lazily on first use, so the first call can be slower than
        // later ones.
        return Glide.get(context);
    }

    /**
     * 同 {@link Glide#getPhotoCacheDir(Context)}
     */
    @Nullable
    public static File getPhotoCacheDirectory(@NonNull Context context) {
        // May return null when Glide cannot obtain a cache directory, so callers must check before
        // using the File.
        return Glide.getPhotoCacheDir(context);
    }

    /**
     * 同 {@link Glide#getPhotoCacheDir(Context, String)}
     */
    @Nullable
    public static File getPhotoCacheFile(@NonNull Context context, @NonNull String safeKey) {
        // The safeKey names a subdirectory beneath the cache directory, so each distinct key
        // yields its own folder.
        return Glide.getPhotoCacheDir(context, safeKey);
    }

    /**
     * 同 {@link Glide#init(Context, GlideBuilder)}
     */
    @VisibleForTesting
    @SuppressLint("VisibleForTests")
    public static void setupGlide(@NonNull Context context, @NonNull GlideBuilder builder) {
        // Replaces the global Glide configuration with one built from this builder, affecting
        // every later accessor call.
        Glide.init(context, builder);
    }

    /**
     * 同 {@link Glide#init(Glide)}
     */
    @Deprecated
    @VisibleForTesting
    @SuppressLint("VisibleForTests")
    public static void setGlideInstance(Glide glide) {
        Glide.init(glide);
    }

    /**
     * @see Glide#tearDown()
     */
    @VisibleForTesting
    @SuppressLint("VisibleForTests")
    public static void tearDownGlide() {
        // Tearing down discards the singleton, so the next accessor call builds a new Glide
        // instance.
        Glide.tearDown();
    }

    /**
     * 见 {@link Glide#with(Activity)}
     */
    @NonNull
    public static GlideRequests requestManagerForActivity(@NonNull Activity activity) {
        // Requests from this manager follow the activity's lifecycle, pausing when it stops and
        // clearing when it is destroyed.
        return (GlideRequests) Glide.with(activity);
    }

    /**
     * @see Glide#with(Fragment)
     */
    @Deprecated
    @NonNull
    public static GlideRequests requestManagerForFragment(@NonNull Fragment fragment) {
        // Takes the platform android.app.Fragment, which is distinct from the androidx Fragment
        // accepted further down.
        return (GlideRequests) Glide.with(fragment);
    }

    /**
     * @see Glide#with(Context)
     */
    @NonNull
    public static GlideRequests requestManagerForContext(@NonNull Context context) {
        // Given an application context, the manager follows the whole app's lifetime instead of a
        // screen's lifetime.
        return (GlideRequests) Glide.with(context);
    }

    /**
     * @see Glide#with(View)
     */
    @NonNull
    public static GlideRequests requestManagerForView(@NonNull View view) {
        // Glide resolves the fragment or activity that hosts the view and ties the requests to
        // that owner.
        return (GlideRequests) Glide.with(view);
    }

    /**
     * @see Glide#with(androidx.fragment.app.Fragment)
     */
    @NonNull
    public static GlideRequests requestManagerForSupportFragment(@NonNull androidx.fragment.app.Fragment fragment) {
        return (GlideRequests) Glide.with(fragment);
    }

    /**
     * @see Glide#with(FragmentActivity)
     */
    @NonNull
    public static GlideRequests requestManagerForFragmentActivity(@NonNull FragmentActivity activity) {
        return (GlideRequests) Glide.with(activity);
    }
}
