package com.calnefen.rydrawing.widget.ryview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

/**
 * A TextView whose text shrinks from a largest to a smallest size (in pixels) to fit its width,
 * for titles that are long in some languages.
 */
public class RyTextView extends AppCompatTextView {

    public RyTextView(Context context) {
        super(context);
    }

    public RyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param maxSize the size used when the text fits, in px
     * @param minSize the smallest size, in px
     */
    public void setTextSizeRange(int maxSize, int minSize) {
        int min = Math.max(1, Math.min(maxSize, minSize));
        int max = Math.max(min, Math.max(maxSize, minSize));
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, min, max, 1, TypedValue.COMPLEX_UNIT_PX);
    }

    /**
     * Same as setTextSizeRange.
     */
    public void setTextSizes(int maxSize, int minSize) {
        setTextSizeRange(maxSize, minSize);
    }
}
