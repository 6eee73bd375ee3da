/*
 * Caps the measured height of a RecyclerView at the maxHeight layout attribute by turning the
 * height spec into an AT_MOST spec of that size before the normal measure runs.
 */
package com.calnefen.rydrawing.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.note.R;

public class MaxHeightRecyclerView extends RecyclerView {

    /**
     * Height cap in pixels; 0 or a negative value, such as the match_parent or wrap_content
     * constants getLayoutDimension can return, means no cap.
     */
    private int maxHeight;

    /**
     * No attributes are read here, so the cap stays 0 and the view measures normally.
     */
    public MaxHeightRecyclerView(Context context) {
        super(context);
    }

    public MaxHeightRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public MaxHeightRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightRecyclerView);
        // The current value, 0, is the default when the attribute is absent.
        maxHeight = a.getLayoutDimension(
                R.styleable.MaxHeightRecyclerView_maxHeight, maxHeight);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (maxHeight > 0) {
            // Example: maxHeight 600 and a parent offering exactly 1000 px yields AT_MOST 600, so
            // a list needing 400 px is 400 tall, while a longer one stops at 600 and scrolls.
            heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthSpec, heightSpec);
    }

}
