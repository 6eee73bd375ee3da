package com.calnefen.rydrawing.widget.pentab;

/**
 * Callbacks of ColorRoundView's colour ring: a touch starts and ends, the ring turns by a number
 * of slots while dragged, and a colour index is picked.
 */
public interface ColorSelectedListener {
    void onTouchStart();

    void onTouchEnd();

    void onColorChanging(int offset);

    void onColorSelected(int index);
}
