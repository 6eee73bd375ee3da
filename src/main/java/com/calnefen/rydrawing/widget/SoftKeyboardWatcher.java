/*
 * Watches the window's visible display height on each global layout pass. It reports a large drop
 * as the soft keyboard showing and a large rise as it hiding, each with the size of the change.
 * The first pass only records a baseline height. attach builds a watcher and sets its listener,
 * and release clears the view and listener so that later layout passes return early.
 */
package com.calnefen.rydrawing.widget;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class SoftKeyboardWatcher {
    private View decorView;
    /**
     * The height last reported on, or recorded as the baseline, where 0 means no baseline yet.
     * Changes of 200px or less leave it untouched, so they keep being measured against the same
     * reference.
     */
    int lastHeight;
    private KeyboardChangeListener listener;

    public SoftKeyboardWatcher(Activity activity) {
        decorView = activity.getWindow().getDecorView();
        ViewTreeObserver observer = decorView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (decorView == null) {
                    return;
                }
                Rect rect = new Rect();
                decorView.getWindowVisibleDisplayFrame(rect);
                int currentHeight = rect.height();
                System.out.println("" + currentHeight);
                if (lastHeight == 0) {
                    lastHeight = currentHeight;
                    return;
                }
                if (lastHeight == currentHeight) {
                    return;
                }
                // a visible height change of more than 200px is treated as the keyboard toggling
                if (lastHeight - currentHeight > 200) {
                    if (listener != null)
                        listener.onKeyboardShown(lastHeight - currentHeight);
                    lastHeight = currentHeight;
                    return;
                }
                if (currentHeight - lastHeight > 200) {
                    if (listener != null)
                        listener.onKeyboardHidden(currentHeight - lastHeight);
                    lastHeight = currentHeight;
                }
            }
        });
    }

    public static SoftKeyboardWatcher attach(Activity activity, KeyboardChangeListener listener) {
        SoftKeyboardWatcher watcher = new SoftKeyboardWatcher(activity);
        watcher.setOnSoftKeyBoardChangeListener(listener);
        return watcher;
    }

    private void setOnSoftKeyBoardChangeListener(KeyboardChangeListener listener) {
        this.listener = listener;
    }

    public void release() {
        decorView = null;
        listener = null;
    }

    public interface KeyboardChangeListener {
        void onKeyboardShown(int height);

        void onKeyboardHidden(int height);
    }
}
