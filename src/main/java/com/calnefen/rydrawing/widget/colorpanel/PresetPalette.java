/*
 * Container that inflates note_layout_preset_palette into itself and forwards the ColorPicker
 * calls to the PresetColorView with id pcv_colors; the indicator call does nothing here.
 */
package com.calnefen.rydrawing.widget.colorpanel;

import androidx.annotation.Nullable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.calnefen.rydrawing.note.R;

public class PresetPalette extends RelativeLayout implements ColorPicker {

    private PresetColorView colorView;

    public PresetPalette(Context context) {
        this(context, null);
    }

    public PresetPalette(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PresetPalette(Context context, @Nullable AttributeSet attrs,
                         int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public PresetPalette(Context context, AttributeSet attrs, int defStyleAttr,
                         int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        // Inflating with attachToRoot true puts the layout's views directly under this container,
        // so findViewById finds the grid right after.
        LayoutInflater.from(context).inflate(R.layout.note_layout_preset_palette, this, true);
        colorView = findViewById(R.id.pcv_colors);
    }

    /**
     * The second argument is passed on as PresetColorView's palette index, where only 0 selects a
     * cell.
     */
    @Override
    public void setColor(int color, int paletteType) {
        colorView.setColor(color, paletteType);
    }

    @Override
    public void setIndicatorVisible(boolean visible) {
    }

    @Override
    public int getColor() {
        return colorView.getColor();
    }

    @Override
    public void setColorChangeListener(ColorChangeListener listener) {
        colorView.setColorChangeListener(listener);
    }

    /**
     * Forwards to the grid, which rebuilds at once if it has already been laid out.
     */
    public void useSquareCorners() {
        colorView.useSquareCorners();
    }
}
