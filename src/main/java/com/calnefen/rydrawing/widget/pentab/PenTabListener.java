/*
 * Receives pen tab events: pen type, category and color changes and pen list enablement.
 */
package com.calnefen.rydrawing.widget.pentab;

public interface PenTabListener {
    void onPenTypeChanged(int penType);
    void onCategoryChanged(int category);
    void onPenListEnabledChanged(boolean enabled);
    void onColorChanged(int color, int category);
}
