/*
 * HSV color picker that combines a hue control, saturation and value seek bars and a preview
 * circle. setColor splits a color into hue, saturation and value, then pushes them to every widget
 * without notifying. A user change on any bar updates one component, rebuilds the color, refreshes
 * every widget and reports the new color to the listener. The refresh sets progress
 * programmatically, which is reported with fromUser false, so it does not loop back into the
 * listener.
 */
package com.calnefen.rydrawing.widget.colorpanel;

import androidx.annotation.Nullable;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.calnefen.rydrawing.note.R;

public class CustomPalette extends RelativeLayout implements ColorPicker {

    private static final String TAG = "CustomPalette";

    /**
     * color is the current pick rebuilt from HSV, and initialColor is the value last passed to
     * setColor, shown beside it in the preview.
     */
    private int color;
    /**
     * Hue is in degrees, as produced by Color.colorToHSV, and saturation and value are fractions
     * from 0 to 1.
     */
    private float hue;
    private float saturation;
    private float value;
    private int initialColor;

    private ColorChangeListener colorListener;
    private ColorPreview preview;
    private HueCircleView hueView;
    private ColorSeekBar saturationBar;
    private ColorSeekBar valueBar;

    /**
     * One listener serves all three bars and tells them apart by reference. Saturation and value
     * use progress / max, so progress 40 of 100 gives 0.4, while hue takes the raw progress as
     * degrees.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic updates from refreshAll arrive with fromUser false and are skipped,
            // which prevents re-entry.
            if (fromUser) {
                int max = seekBar.getMax();
                float p = progress / (float) max;
                if (seekBar == saturationBar) {
                    saturation = p;
                } else if (seekBar == valueBar) {
                    value = p;
                } else if (seekBar == hueView) {
                    hue = progress;
                }
                color = Color.HSVToColor(new float[]{hue, saturation, value});
                refreshAll(true);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    public CustomPalette(Context context) {
        this(context, null);
    }

    public CustomPalette(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomPalette(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public CustomPalette(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    private void initViews(Context context) {
        View root = LayoutInflater.from(context).inflate(R.layout.note_layout_custom_palette, this, true);
        preview = root.findViewById(R.id.cp_preview);
        hueView = root.findViewById(R.id.hcv_hue);
        saturationBar = root.findViewById(R.id.sb_saturation);
        valueBar = root.findViewById(R.id.sb_value);
        hueView.setOnSeekBarChangeListener(seekBarListener);
        saturationBar.setOnSeekBarChangeListener(seekBarListener);
        valueBar.setOnSeekBarChangeListener(seekBarListener);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
    }

    private void updatePreview() {
        // The current color goes on top of the preview and the initial color below it; until the
        // user changes something the two are equal, so the preview shows a single fill.
        preview.setColorPair(color, initialColor);
    }

    private void updateHueProgress() {
        // The hue is truncated to whole degrees for the hue control.
        hueView.setProgress((int) hue);
    }

    /**
     * The saturation track runs from white (saturation 0) to the full hue, both at full
     * brightness, whatever the current value is.
     */
    private void updateSaturationBar() {
        float[] hsv1 = new float[]{hue, 0, 1};
        float[] hsv2 = new float[]{hue, 1, 1};
        int color1 = Color.HSVToColor(hsv1);
        int color2 = Color.HSVToColor(hsv2);
        final int max = saturationBar.getMax();
        // The progress is truncated, so a saturation of 0.379 with a max of 100 becomes 37.
        saturationBar.setProgress((int) (saturation * max));
        saturationBar.setGradientColors(color1, color2);
    }

    private void updateValueBar() {
        // The value track runs from black (value 0) to the full hue at full saturation, whatever
        // the current saturation is.
        float[] hsv1 = new float[]{hue, 1, 0};
        float[] hsv2 = new float[]{hue, 1, 1};
        int color1 = Color.HSVToColor(hsv1);
        int color2 = Color.HSVToColor(hsv2);
        final int max = valueBar.getMax();
        valueBar.setProgress((int) (value * max));
        valueBar.setGradientColors(color1, color2);
    }

    /**
     * Pushes hue, saturation, value and preview in that order; the listener is called only for
     * user changes and always receives 1 as its second argument.
     */
    private void refreshAll(boolean callListener) {
        updateHueProgress();
        updateSaturationBar();
        updateValueBar();
        updatePreview();
        if (colorListener != null && callListener) {
            colorListener.onColorChanged(color, 1);
        }
    }

    @Override
    public void setColor(int color, int penSize) {
        this.initialColor = color;
        this.color = color;
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hue = hsv[0];
        saturation = hsv[1];
        value = hsv[2];
        refreshAll(false);
    }

    @Override
    public void setIndicatorVisible(boolean visible) {

    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public void setColorChangeListener(ColorChangeListener listener) {
        colorListener = listener;
    }
}
