/*
 * Callback taking a new color and the palette index it belongs to.
 */
package com.calnefen.rydrawing.widget.colorpanel;

// 颜色变化监听器
public interface ColorChangeListener {
    void onColorChanged(int color, int index);
}
