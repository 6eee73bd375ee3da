/*
 * Reads the colour from the layout attribute at construction, defaulting to black. It then copies
 * it into the fill paint and sets up a white ring paint with stroke width 4. setColor keeps the
 * field and the paint in step; select and unselect flip a flag that onDraw reads. Any image
 * drawable is drawn over the circle.
 */
package com.calnefen.rydrawing.widget.pentab;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.calnefen.rydrawing.note.R;

/**
 * A round colour swatch: the pen tab's colour button and the items of the colour popup. It fills
 * a circle with its colour (the attribute circleColor, or setColor) and rings it while selected.
 */
public class CircleImageView extends AppCompatImageView {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int color = Color.BLACK;

    /**
     * Kept apart from View's own setSelected state and read through isItemSelected.
     */
    private boolean selected;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
        // Without the attribute, the current value (black) is kept.
        color = a.getColor(R.styleable.CircleImageView_circleColor, color);
        a.recycle();
        initView();
    }

    /**
     * Sets up the paints from the current colour.
     */
    public void initView() {
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(color);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStrokeWidth(4);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        fillPaint.setColor(color);
        invalidate();
    }

    public void select() {
        selected = true;
        invalidate();
    }

    public void unselect() {
        selected = false;
        invalidate();
    }

    public boolean isItemSelected() {
        return selected;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Half the shorter side, so a 60×40 view draws a circle of radius 20 centred at (30, 20).
        float radius = Math.min(cx, cy);
        canvas.drawCircle(cx, cy, radius, fillPaint);
        if (selected) {
            // A stroke is centred on its path, so insetting by the width 4 keeps it inside the
            // fill: radius 20 puts the ring at 16, spanning 14 to 18.
            canvas.drawCircle(cx, cy, radius - ringPaint.getStrokeWidth(), ringPaint);
        }
        // Called last so the image drawable lies on top of the swatch and ring.
        super.onDraw(canvas);
    }
}
