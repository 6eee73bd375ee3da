package com.calnefen.flexpai;

import android.content.ComponentCallbacks;
import android.content.res.Configuration;

import com.calnefen.rydrawing.base.AppGlobals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Hands the application's configuration changes to the dialogs and popups that are showing.
 * Observers are held weakly, so one that is never unregistered does not outlive its window.
 */
public final class DialogTracker {

    private static final Set<FlexpaiObserver> observers =
            Collections.newSetFromMap(new WeakHashMap<FlexpaiObserver, Boolean>());

    /**
     * Registered with the application on the first addObserver.
     */
    private static ComponentCallbacks callbacks;

    private DialogTracker() {
    }

    public static synchronized void addObserver(FlexpaiObserver observer) {
        observers.add(observer);
        if (callbacks == null) {
            callbacks = new ComponentCallbacks() {
                @Override
                public void onConfigurationChanged(Configuration newConfig) {
                    dispatchConfigurationChanged(newConfig);
                }

                @Override
                public void onLowMemory() {
                }
            };
            AppGlobals.getApplication().registerComponentCallbacks(callbacks);
        }
    }

    public static synchronized void unregister(FlexpaiObserver observer) {
        observers.remove(observer);
    }

    /**
     * Each observer gets the change once; the set is copied first, so an observer may unregister
     * itself while it handles the change.
     */
    static void dispatchConfigurationChanged(Configuration newConfig) {
        List<FlexpaiObserver> copy;
        synchronized (DialogTracker.class) {
            copy = new ArrayList<>(observers);
        }
        for (FlexpaiObserver observer : copy) {
            observer.onConfigurationChanged(newConfig);
        }
    }
}
