package com.calnefen.mvp.base;

/**
 * Lifecycle events of a presenter, for bindUntilEvent. CLEAR is emitted once, when the presenter
 * is cleared together with the screen that owns it.
 */
public enum LifecycleEvent {
    CLEAR
}
