/*
 * Brush-size preview: a view that draws one black point at the centre of its bounds, using the
 * current paint width and alpha. Callers change it through setPaintWidth and setPaintAlpha, and
 * each call redraws the view at once. The centre comes from the size cached at layout time.
 */
package com.calnefen.rydrawing.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.calnefen.rydrawing.utils.PaintUtils;

/**
 * A custom view for draw a big circle for control the real paint width
 */
public class VariableCircleImage extends View {
    /**
     * Starting stroke width in pixels, used until a caller sets a width.
     */
    public static final float DEFAULT_STROKE_WIDTH = 220;
    private Paint paint;
    private float strokeWidth;
    private int viewWidth, viewHeight;

    public VariableCircleImage(Context context) {
        this(context, null);
    }

    public VariableCircleImage(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VariableCircleImage(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint = PaintUtils.createPaint();
        PaintUtils.setStrokeStyle(paint);
        paint.setColor(Color.BLACK);
        strokeWidth = DEFAULT_STROKE_WIDTH;
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Cached here for onDraw. For example, a 301x200 view gives a centre of (150, 100) after
        // the integer division.
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With stroke style, the size of the drawn point follows the paint's stroke width, which
        // is how the preview tracks the brush width.
        canvas.drawPoint((viewWidth/2), (viewHeight/2), paint);
    }

    public void setPaintWidth(float paintWidth) {
        paint.setStrokeWidth(paintWidth);
        invalidate();
    }

    public void setPaintAlpha(int alpha) {
        // Paint alpha ranges from 0 (invisible) to 255 (opaque).
        paint.setAlpha(alpha);
        invalidate();
    }
}
