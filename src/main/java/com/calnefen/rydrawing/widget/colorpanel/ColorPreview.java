/*
 * Shows a color, or a pair of colors, as a filled circle. The two colors are painted into a
 * view-sized scratch bitmap, as one fill when equal or as top and bottom halves when not, and that
 * bitmap is then cropped to a circle and drawn in onDraw. The scratch bitmap only exists after a
 * layout pass with a positive size, so colors set earlier are just stored and are painted when
 * onLayout creates the bitmap.
 */
package com.calnefen.rydrawing.widget.colorpanel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.calnefen.rydrawing.utils.BitmapUtils;

public class ColorPreview extends AppCompatImageView {

    /**
     * Last requested colors, kept even when nothing can be drawn yet so that onLayout can replay
     * them.
     */
    private int endColor;
    private int startColor;

    /**
     * Circle-cropped result that onDraw paints; it stays null until the first update that has a
     * scratch bitmap.
     */
    private Bitmap maskedBitmap;
    private Bitmap sourceBitmap;
    private Paint previewPaint;
    private Paint fillPaint;

    public ColorPreview(Context context) {
        this(context, null);
    }

    public ColorPreview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    /**
     * With equal colors the whole bitmap gets one fill; otherwise the top half gets startColor and
     * the bottom half gets endColor. For a height of 101, halfHeight is 50, so the top covers rows
     * 0 to 49 and the bottom covers rows 50 to 100.
     */
    private void drawSplitColor(int startColor, int endColor, Bitmap bitmap) {
        Canvas canvas = new Canvas(bitmap);
        // The bitmap is reused across updates, so it is cleared first, which stops translucent
        // colors from blending with the previous preview.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        if (startColor == endColor) {
            fillPaint.setColor(startColor);
            Rect rect = new Rect(0, 0, bitmapWidth, bitmapHeight);
            canvas.drawRect(rect, fillPaint);
        } else {
            int halfHeight = bitmapHeight / 2;
            Rect top = new Rect(0, 0, bitmapWidth, halfHeight);
            Rect bottom = new Rect(0, halfHeight, bitmapWidth, bitmapHeight);
            fillPaint.setColor(startColor);
            canvas.drawRect(top, fillPaint);
            fillPaint.setColor(endColor);
            canvas.drawRect(bottom, fillPaint);
        }
    }

    private void initPaints(Context context) {
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        previewPaint = BitmapUtils.createPaint();
    }

    /**
     * The colors are stored on every call, but painting and invalidation only happen once a source
     * bitmap exists.
     */
    private void updatePreview(int leftColor, int rightColor, Bitmap sourceBitmap) {
        this.startColor = leftColor;
        this.endColor = rightColor;
        if (sourceBitmap != null) {
            drawSplitColor(leftColor, rightColor, sourceBitmap);
            maskedBitmap = makeCircleMask(sourceBitmap);
            invalidate();
        }
    }

    /**
     * Draws an opaque circle, then draws the source over it with SRC_IN, which keeps source pixels
     * only where the circle is. The radius is half the shorter side and the center is (radius,
     * radius), so on a 200 by 100 view the circle has radius 50, sits at (50, 50) and hugs the
     * left edge. Because SRC_IN takes its color from the source, only the alpha of the gray circle
     * paint matters.
     */
    private Bitmap makeCircleMask(Bitmap src) {
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
        canvas.drawColor(0);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xff424242);
        int radius = Math.min(src.getWidth(), src.getHeight()) / 2;
        canvas.drawCircle(radius, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, rect, rect, paint);
        return result;
    }


    /**
     * In CustomPalette the left color is the current color and the right color is the initial one,
     * so the current color shows on top.
     */
    public void setColorPair(int leftColor, int rightColor) {
        updatePreview(leftColor, rightColor, sourceBitmap);
    }

    public void setColor(int color) {
        setColorPair(color, color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (maskedBitmap != null) {
            canvas.drawBitmap(maskedBitmap, 0, 0, previewPaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The bitmap is rebuilt only when the bounds changed and both sides are positive, because
        // a zero-sized bitmap cannot be created.
        if (changed) {
            int w = getMeasuredWidth();
            int h = getMeasuredHeight();
            if (w > 0 && h > 0) {
                sourceBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                updatePreview(startColor, endColor, sourceBitmap);
            }
        }
    }

}
