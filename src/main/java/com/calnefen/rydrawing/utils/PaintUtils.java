package com.calnefen.rydrawing.utils;

import androidx.annotation.NonNull;
import android.content.res.Resources;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;

import com.calnefen.rydrawing.widget.drawingview.Point;

import java.util.List;

/**
 * Paint related utils.
 *
 */
public final class PaintUtils {
    /**
     * Static helpers only; the class is never instantiated.
     */
    private PaintUtils() {
    }

    /**
     * convert dp to px for specified float dp
     *
     * @param dp float dp
     * @return float pix
     */
    public static float dpToPx(float dp) {
        // Uses the system display metrics, not a context's resources. At density 2.0, 8dp gives
        // 16px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Convert px to dp for specified float px
     *
     * @param px float px
     * @return float dp
     */
    public static float pxToDp(float px) {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Copy attributes of the target paint from the source paint
     *
     * @param src           the source paint to get attributes from
     * @param des           the target paint to set attributes to
     * @param copyThickness should copy the thickness of the paint when the value is true, otherwise
     *                      not
     */
    public static void copyPaintStyle(Paint src, Paint des, boolean copyThickness) {
        // setColor also sets alpha from the color's top byte, so the alpha copy must follow it.
        des.setColor(src.getColor());
        des.setAlpha(src.getAlpha());
        if (copyThickness) {
            des.setStrokeWidth(src.getStrokeWidth());
        }
    }

    /**
     * Set a paint's attributes including color, alpha and stroke width
     *
     * @param paint         the paint to be set
     * @param color         the value of color
     * @param alpha         alpha of a paint, e.g., 100
     * @param thickness     stroke width of a paint, e.g., 8f
     * @param copyThickness should set the thickness of the paint when the value is true, otherwise
     *                      not
     */
    public static void setPaintAttributes(Paint paint, int color, int alpha, float thickness,
            boolean copyThickness) {
        paint.setColor(color);
        paint.setAlpha(alpha);
        if (copyThickness) {
            paint.setStrokeWidth(thickness);
        }
    }

    /**
     * Create an instance of {@link Paint} with anti-alias, bitmap filtering and dithering
     * flags enabled.
     *
     * @return a new {@link Paint} object
     */
    public static Paint createPaint() {
        return new Paint(
                Paint.ANTI_ALIAS_FLAG   // Enable anti-aliased drawing for smooth edges
                | Paint.FILTER_BITMAP_FLAG  // Enable bitmap filtering for smooth interpolation
                | Paint.DITHER_FLAG         // Enable dithering for smooth color transitions
        );
    }

    /**
     * Create a new instance of {@link Paint} and set specified color, alpha chanel and stroke width
     *
     * @param color     int, color code of the pen, be of format 0xAARRGGBB
     * @param alpha     int, alpha chanel, from 0 to 255
     * @param thickness float, the width of the stroke when a shape is to be stroked unit in pixels
     * @param fill      boolean, should the shape filled or not
     * @return a {@link Paint} object with specified color, alpha chanel and stroke width
     * @see #setFillStyle(Paint)
     * @see #setStrokeStyle(Paint)
     */
    public static Paint newPaint(int color, int alpha, float thickness, boolean fill) {
        Paint paint = createPaint();
        applyPaint(paint, color, alpha, thickness, fill);
        return paint;
    }

    /**
     * Apply specified color, alpha chanel and stroke width to the target paint
     *
     * @param paint     the paint to be modified
     * @param color     int, color code of the pen, be of format 0xAARRGGBB
     * @param alpha     int, alpha chanel, from 0 to 255
     * @param thickness float, the width of the stroke when a shape is to be stroked unit in pixels
     * @param fill      boolean, should the shape filled or not
     * @see #setFillStyle(Paint)
     * @see #setStrokeStyle(Paint)
     */
    public static void applyPaint(Paint paint, int color, int alpha, float thickness,
            boolean fill) {
        // Only the style, join, cap and path effect depend on fill; width, color and alpha are set
        // either way.
        if (fill) {
            setFillStyle(paint);
        } else {
            setStrokeStyle(paint);
        }

        paint.setStrokeWidth(thickness);
        // Color is set before alpha so the alpha argument wins over the color's own alpha byte.
        // With color 0xFF000000 and alpha 100, the paint ends with alpha 100.
        paint.setColor(color);
        paint.setAlpha(alpha);
    }

    /**
     * Check weather all points in pointList are the same ones.
     *
     * @param pointList the list which point belone to.
     * @return true, all the same, otherwise false.
     */
    public static boolean isAllPointsSame(@NonNull List<Point> pointList) {
        // An empty list counts as not all the same, while a single point counts as all the same.
        if (pointList.size() == 0) {
            return false;
        }

        if (pointList.size() == 1) {
            return true;
        }

        // Only neighbours are compared, with exact equality. Since equality carries over, matching
        // every adjacent pair means every point matches the first.
        for (int i = 1; i < pointList.size(); i++) {
            if ((pointList.get(i - 1).x != pointList.get(i).x)
                    || (pointList.get(i - 1).y != pointList.get(i).y)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Set paint's style to FILL style
     */
    public static void setFillStyle(Paint paint) {
        // FILL_AND_STROKE also strokes the outline, so the shape grows by half the stroke width on
        // each side. Any path effect left by setStrokeStyle is cleared.
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setPathEffect(null);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Set paint's style to STROKE style
     */
    public static void setStrokeStyle(Paint paint) {
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The two corner effects are chained, each rounding corners with a radius of 100 pixels,
        // so sharp turns between stroke segments come out smooth.
        paint.setPathEffect(
                new ComposePathEffect(
                        new CornerPathEffect(100),
                        new CornerPathEffect(100)
                )
        );
        paint.setStyle(Paint.Style.STROKE);
        // This applies anti-aliasing even to paints that did not come from createPaint.
        paint.setAntiAlias(true);
    }
}
