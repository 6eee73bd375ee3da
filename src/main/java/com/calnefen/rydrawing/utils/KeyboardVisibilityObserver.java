/*
 * Detects the soft keyboard by comparing the root view's height with the visible window frame on
 * each global layout pass. Listeners hear only when the shown or hidden state flips. The
 * constructor registers the observer with the view tree, so creating one is enough to start it.
 */
package com.calnefen.rydrawing.utils;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.LinkedList;
import java.util.List;

public class KeyboardVisibilityObserver implements ViewTreeObserver.OnGlobalLayoutListener {

    private final View rootView;
    private boolean keyboardShown;
    private int keyboardHeight;
    private final List<KeyboardListener> listeners = new LinkedList<>();

    public KeyboardVisibilityObserver(View decorView) {
        this(decorView, false);
    }

    public KeyboardVisibilityObserver(View rootView, boolean keyboardShown) {
        this.rootView = rootView;
        this.keyboardShown = keyboardShown;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public interface KeyboardListener {

        void onKeyboardShown(int keyboardHeight);

        void onKeyboardHidden();

    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        int rootViewHeight = rootView.getRootView().getHeight();
        // Example: a 2400 px root with a 1500 px visible frame gives 900, above the 100 px
        // threshold, so the keyboard counts as shown.
        int keyboardHeight = rootViewHeight - (r.bottom - r.top); // r.bottom - r.top rootView显示到屏幕上的高度
        // A height of exactly 100 matches neither branch and leaves the state unchanged.
        if (!keyboardShown && keyboardHeight > 100) {// 根据高度变化判断键盘显示
            keyboardShown = true;
            notifyKeyboardShown(keyboardHeight);
        } else if (keyboardShown && keyboardHeight < 100) { // 根据高度变化判断键盘隐藏
            keyboardShown = false;
            notifyKeyboardHidden();
        }
    }

    /**
     * 键盘是否打开
     *
     * @return 打开true 关闭false
     */
    public boolean isKeyboardShown() {
        return keyboardShown;
    }

    /**
     * Overrides the tracked state, and the next layout pass compares against it; setting true
     * suppresses the next shown callback.
     */
    public void setKeyboardShown(boolean keyboardShown) {
        this.keyboardShown = keyboardShown;
    }

    /**
     * 获取键盘高度
     *
     * @return 键盘高度
     */
    public int getKeyboardHeight() {
        // The height from the last shown transition, or 0 before the keyboard is first detected.
        return keyboardHeight;
    }

    private void notifyKeyboardHidden() {
        for (KeyboardListener listener : listeners) {
            if (listener != null) {
                listener.onKeyboardHidden();
            }
        }
    }

    private void notifyKeyboardShown(int keyboardHeight) {
        this.keyboardHeight = keyboardHeight;
        for (KeyboardListener listener : listeners) {
            if (listener != null) {
                listener.onKeyboardShown(keyboardHeight);
            }
        }
    }

    public void addListener(KeyboardListener listener) {
        listeners.add(listener);
    }

    public void removeListener(KeyboardListener listener) {
        listeners.remove(listener);
    }
}
