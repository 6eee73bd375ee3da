package com.calnefen.rydrawing.base;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * A main-thread Handler bound to a screen: when the screen is destroyed, every message and
 * callback still pending on this handler is dropped, so none runs against a dead screen.
 */
public class LifecycleHandler extends Handler {

    public LifecycleHandler(@NonNull LifecycleOwner owner) {
        super(Looper.getMainLooper());
        owner.getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    removeCallbacksAndMessages(null);
                    source.getLifecycle().removeObserver(this);
                }
            }
        });
    }
}
