package com.calnefen.rydrawing.widget.guideview;

/**
 * Callbacks of a GuideView.
 */
public final class GuideCallbacks {

    private GuideCallbacks() {
    }

    /** A screen overrides the callbacks it needs. */
    public interface Listener {
        /** The guide is about to show. */
        default void onShow() {
        }

        /** The guide is on screen. */
        default void onShown() {
        }

        /** The guide was closed (tapped away). */
        void onDismiss();
    }
}
