package com.calnefen.rydrawing.widget.guideview;

/**
 * Callbacks of a GuideView.
 */
public final class GuideCallbacks {

    private GuideCallbacks() {
    }

    public interface Listener {
        /**
         * The guide was added to the screen.
         */
        void onShow();

        /**
         * The guide has been laid out over its anchor; screens that need no such moment leave it.
         */
        default void onShown() {
        }

        /**
         * The guide was closed by a tap or by dismiss().
         */
        void onDismiss();
    }
}
