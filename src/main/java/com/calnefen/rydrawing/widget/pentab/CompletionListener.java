package com.calnefen.rydrawing.widget.pentab;

/**
 * Told when the pen tab has slid away, so the small pen-tab button can be shown in its place.
 */
public interface CompletionListener {
    void onShowPenTab();
}
