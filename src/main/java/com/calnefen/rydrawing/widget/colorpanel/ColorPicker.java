/*
 * Shared palette contract: color get and set with index, listener, page indicator.
 */
package com.calnefen.rydrawing.widget.colorpanel;

public interface ColorPicker {

    int getColor();

    void setColor(int color, int index);

    void setColorChangeListener(ColorChangeListener listener);

    void setIndicatorVisible(boolean visible);
}
