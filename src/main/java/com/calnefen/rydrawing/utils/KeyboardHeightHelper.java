/*
 * Resizes the activity's root content view to the part of the window left visible, so the soft
 * keyboard does not cover it. attach must run first: it stores the content frame, that frame's
 * first child and the child's frame layout params, then adds a global layout listener that calls
 * adjustContentHeight on each layout pass. create keeps the newest helper in a static field, which
 * release clears.
 */
package com.calnefen.rydrawing.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.lang.reflect.Method;

/**
 * Resizes the activity content to the visible area when the soft keyboard shows or hides.
 *
 */
public class KeyboardHeightHelper {
    private static final String TAG = "KeyboardListener";
    private Activity activity;
    private View contentView;
    private FrameLayout contentFrame;
    /**
     * Starts at 0, so the first layout callback always resizes unless the visible frame is empty;
     * later callbacks with an unchanged height skip the work.
     */
    private int lastVisibleHeight;
    private static KeyboardHeightHelper instance;
    private FrameLayout.LayoutParams contentLayoutParams;

    private int getVisibleHeight() {
        Rect r = new Rect();
        // The visible display frame leaves out areas covered by system windows such as the soft
        // keyboard, so its height shrinks while the keyboard is up.
        contentView.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);
    }

    public KeyboardHeightHelper(Activity act) {
        this.activity = act;
    }

    /**
     * Clears the shared instance.
     */
    public static void release() {
        instance = null;
    }

    public static KeyboardHeightHelper create(Activity activity) {
        instance = new KeyboardHeightHelper(activity);
        return instance;
    }

    private void adjustContentHeight() {
        int visibleHeight = getVisibleHeight();
        if (visibleHeight == lastVisibleHeight) {
            return;
        }
        int appViewHeight = contentFrame.getHeight();
        int bottomFlag = appViewHeight - visibleHeight;
        // bottomFlag is the hidden part of the frame. With a 2000 px frame and 1200 px visible,
        // 800 > 2000/4 = 500, so the keyboard branch sets 1200. If 120 px are hidden and the bar
        // is 120 px, the height becomes 1880. Any other gap restores the full 2000.
        if (bottomFlag > appViewHeight / 4) {
            // keyboard show
            contentLayoutParams.height = appViewHeight - bottomFlag;
        } else if (bottomFlag == getVirtualBarHeight()) {
            // virtual navigation bar
            contentLayoutParams.height = appViewHeight - getVirtualBarHeight();
        } else {
            // keyboard hide
            contentLayoutParams.height = appViewHeight;
        }
        contentView.requestLayout();
        lastVisibleHeight = visibleHeight;

    }

    public int getVirtualBarHeight() {
        int vh = 0;
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        try {
            @SuppressWarnings("rawtypes")
            Class c = Class.forName("android.view.Display");
            @SuppressWarnings("unchecked")
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm);
            // The real metrics include the system bars and getHeight leaves them out, so the
            // difference is the bar height; any reflection failure is logged and leaves 0.
            vh = dm.heightPixels - windowManager.getDefaultDisplay().getHeight();
        } catch (Exception e) {
            LogUtils.error(TAG, "getVirtualBarHeigh: e = " + e.getMessage());
        }
        return vh;
    }

    public void attach() {
        contentFrame = activity.findViewById(android.R.id.content);
        contentView = contentFrame.getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustContentHeight();
            }
        });

        // adjustContentHeight writes to these params, so they must be assigned before the first
        // layout callback runs.
        contentLayoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

}
