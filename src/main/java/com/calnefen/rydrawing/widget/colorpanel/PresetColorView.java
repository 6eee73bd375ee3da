/*
 * A grid of preset colors read from a string array, filled top to bottom in columns of ROWS cells,
 * drawn once into a bitmap and scaled to fit the view. rebuildLayout renders the swatches, clips
 * them with a rounded mask, computes the scale and matrix, and sizes the selection frame; onDraw
 * paints the bitmap and the frame. Taps map back to a grid index, which is reported through the
 * listener with palette index 0. setColor finds a color's index through a reverse map.
 */
package com.calnefen.rydrawing.widget.colorpanel;

import androidx.annotation.Nullable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.BitmapUtils;

import com.calnefen.rydrawing.model.DefaultColors;

public class PresetColorView extends View implements ColorPicker {
    private static final String TAG = "PresetColorView";
    // 尺寸
    private static final int SWATCH_WIDTH = 97; // 色板长度
    private static final int SWATCH_HEIGHT = 134;
    private static final int CELL_WIDTH = 99; // 色块长度(+2px的border)
    private static final int CELL_HEIGHT = 136;
    /**
     * Grid index equals horizontal slot times ROWS plus vertical slot.
     */
    private static final int ROWS = 9;
    private static final int COLUMNS = 9;
    // Canvas的过滤器的标志位, 主要抗锯齿
    private static final int FILTER_SET_FLAGS = 2;
    private static final int FILTER_CLEAR_FLAGS = 2;

    // 画图和估算内容范围的缓存数据
    private RectF contentBounds;
    /**
     * Size of the composed bitmap in its own pixels; touches are divided by scale before being
     * compared against it.
     */
    private int contentHeight;
    private int contentWidth;
    private float scale;  // The view的内容大小的系数

    // 绘制内容需要缓存的数据
    private Bitmap cachedBitmap;
    private PaintFlagsDrawFilter drawFilter;
    private Paint paint;

    private Matrix matrix;

    private int selectedColor;
    private int selectedIndex = -1;
    /**
     * Top-left corner of the selected cell in bitmap pixels, scaled at draw time.
     */
    private float[] selectionOffset = new float[2];
    private Drawable selectionDrawable;
    private Rect selectionRect;

    // 圆角
    private boolean roundedTop = true;

    // 触点坐标
    private int touchColumn = -1;
    private int touchRow = -1;

    // 预设颜色, <位置，颜色值>
    private SparseArray<Integer> colorsByIndex;
    // <颜色值, 位置>
    private SparseArray<Integer> indexByColor;

    private ColorChangeListener colorChangeListener;

    public PresetColorView(Context context) {
        this(context, null);
    }

    public PresetColorView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PresetColorView(Context context, @Nullable AttributeSet attrs,
                           int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initColors(context);
    }

    private void initColors(Context context) {
        paint = BitmapUtils.createPaint();
        colorsByIndex = new SparseArray<>(100);
        indexByColor = new SparseArray<>(100);

        String[] colorStrings = context.getResources().getStringArray(R.array.preset_colors);

        for (int i = 0; i < colorStrings.length; i++) {
            int color = Color.parseColor(colorStrings[i]);
            colorsByIndex.put(i, color);
            // If a color appears twice in the array, indexByColor keeps its last index.
            indexByColor.put(color, i);
        }
    }

    /**
     * 889 is 8 cells of 99 plus one 97-wide swatch, the width of 9 columns without a trailing
     * border; height 1222 likewise equals 8 × 136 + 134.
     */
    private int getMatrixWidth() {
        return 889;
    }

    private int getMatrixHeight() {
        return 1222;
    }

    /**
     * The local contentWidth and contentHeight hold the measured view size, while the fields of
     * the same names take the bitmap size.
     */
    private void rebuildLayout() {

        int contentWidth = getMeasuredWidth();
        int contentHeight = getMeasuredHeight();

        Bitmap swatches = renderSwatches();
        cachedBitmap = composeBitmaps(swatches, roundCorners(swatches));
        this.contentWidth = cachedBitmap.getWidth();
        this.contentHeight = cachedBitmap.getHeight();
        if (cachedBitmap != null) {
            drawFilter = new PaintFlagsDrawFilter(0, FILTER_SET_FLAGS);

            float sW = (float) contentWidth / this.contentWidth;
            float sH = (float) contentHeight / this.contentHeight;
            // The smallest ratio lets the whole grid fit both ways with its aspect kept. For
            // example, a 445 × 1000 view gives 0.5006 and 0.818, so scale is about 0.5.
            scale = Math.min(sW, sH);

            matrix = new Matrix();
            matrix.preScale(scale, scale);

            contentBounds = new RectF(0, 0, this.contentWidth, this.contentHeight);
            // The matrix only scales, so contentBounds keeps its origin at 0,0 and just gets the
            // scaled size.
            matrix.mapRect(contentBounds);

            // Reapplies a selection made before the first layout, when setSelectionPosition had no
            // matrix and did nothing.
            moveSelectionTo(selectedIndex);
        }
        // Must follow the scale computation, since the frame's size is one swatch times scale.
        selectionDrawable = loadSelectionDrawable(R.drawable.color_matrix_selection_normal);
    }

    /**
     * Only palette index 0 selects a cell; any other index just clears the highlight and keeps the
     * previous color. A color missing from the presets is replaced by DefaultColors.DEFAULT_COLOR
     * and reported to the listener with index 0.
     */
    @Override
    public void setColor(int color, int paletteIndex) {
        selectedIndex = -1;
        if (paletteIndex == 0) {
            Integer index = indexByColor.get(color);
            if (index == null) {
                index = indexByColor.get(DefaultColors.DEFAULT_COLOR);
                selectedColor = DefaultColors.DEFAULT_COLOR;
                if (colorChangeListener != null) {
                    colorChangeListener.onColorChanged(DefaultColors.DEFAULT_COLOR, 0);
                }
            } else {
                selectedColor = color;
            }
            selectedIndex = index;
            moveSelectionTo(selectedIndex);
        }
        invalidate();
    }

    @Override
    public void setIndicatorVisible(boolean visible) {

    }

    @Override
    public int getColor() {
        return selectedColor;
    }

    @Override
    public void setColorChangeListener(ColorChangeListener listener) {
        colorChangeListener = listener;
    }

    /**
     * Before the first layout the flag is only stored, for the rebuild that layout triggers.
     */
    public void useSquareCorners() {
        roundedTop = false;
        if (cachedBitmap != null) {
            rebuildLayout();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.setDrawFilter(drawFilter);
        if (cachedBitmap != null) {
            canvas.drawBitmap(cachedBitmap, matrix, paint);
        }
        drawSelection(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Rebuilds only when the bounds change, since rendering allocates several full-size
        // bitmaps.
        if (changed) {
            rebuildLayout();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Converts view coordinates into bitmap pixels. At scale 0.5 a touch at 150,100 becomes
        // 300,200, which is column 3, row 1, index 3 × 9 + 1 = 28.
        float x = (event.getX(0) - contentBounds.left) / scale;
        float y = (event.getY(0) - contentBounds.top) / scale;
        // Points past the grid's right or bottom edge go to the default View handling instead of
        // the grid.
        if (x > contentWidth || y > contentHeight) {
            return super.onTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Dividing by the cell size with its border included counts the 2 px gap with the
                // swatch to its left or above.
                touchColumn = (int) (x / CELL_WIDTH);
                touchRow = (int) (y / CELL_HEIGHT);
                break;

            case MotionEvent.ACTION_UP:
                int column = (int) (x / CELL_WIDTH);
                int row = (int) (y / CELL_HEIGHT);

                // A cell is selected only when down and up land in the same cell, so a drag across
                // cells does nothing.
                if (touchColumn == column && touchRow == row) {
                    setSelectionPosition(touchRow, touchColumn);
                    selectedIndex = touchColumn * ROWS + touchRow;
                    if (colorChangeListener != null) {
                        colorChangeListener.onColorChanged(colorsByIndex.get(selectedIndex), 0);
                    }
                    invalidate();
                }
                touchColumn = -1;
                touchRow = -1;
                break;

            case MotionEvent.ACTION_CANCEL:
                touchColumn = -1;
                touchRow = -1;
                break;
        }

        return true;
    }

    // 按列依次绘制预设颜色的色块
    private Bitmap renderSwatches() {
        Bitmap bitmap = Bitmap.createBitmap(getMatrixWidth(), getMatrixHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        Rect rect = new Rect(0, 0, SWATCH_WIDTH, SWATCH_HEIGHT); // x 一个色块的大小 (97, 134)

        for (int i = 0; i < colorsByIndex.size(); i++) {
            int color = colorsByIndex.get(i);
            paint.setColor(color);

            // i / ROWS picks the horizontal slot and i % ROWS the vertical one, so index 10 is
            // drawn at 99,136.
            int row = i / ROWS;
            int column = i % ROWS;
            canvas.save();
            canvas.translate(row * CELL_WIDTH, column * CELL_HEIGHT);
            canvas.drawRect(rect, paint);

            canvas.restore();
        }
        return bitmap;
    }

    private Bitmap roundCorners(Bitmap bitmap) {
        int roundPx = getResources().getDimensionPixelOffset(R.dimen.x28);
        // When roundedTop is true only the top two corners are rounded; when it is false all four
        // are.
        return roundedTop ? roundTopCorners(bitmap, roundPx) : roundAllCorners(bitmap, roundPx);
    }

    private Drawable loadSelectionDrawable(int drawable) {
        Drawable selectionDrawable = getResources().getDrawable(drawable, null);
        selectionRect = new Rect(0, 0, (int) (SWATCH_WIDTH * scale), (int) (SWATCH_HEIGHT * scale));
        selectionDrawable.setBounds(selectionRect);
        return selectionDrawable;
    }

    private void drawSelection(Canvas canvas) {
        if (selectedIndex != -1) {
            canvas.save();
            canvas.translate(selectionOffset[0] * scale, selectionOffset[1] * scale);

            selectionDrawable.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Inverse of the tap formula: index 20 gives row 2, column 2, an offset of 198,272 in bitmap
     * pixels.
     */
    private void moveSelectionTo(int index) {
        if (index != -1) {
            int row = index % ROWS;
            int column = index / ROWS;
            setSelectionPosition(row, column);
        }
    }

    private void setSelectionPosition(int row, int column) {
        if (matrix != null) {
            selectionOffset[0] = column * CELL_WIDTH;
            selectionOffset[1] = row * CELL_HEIGHT;
        }
    }

    /**
     * Builds a white mask from three shapes: a rounded rect over the top half, a plain rect over
     * the bottom half, and a third rect shifted up by roundPx to fill the rounded bottom corners
     * of the top half. Only the top corners stay curved.
     */
    private Bitmap roundTopCorners(Bitmap bitmap, int roundPx) {

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Rect rect = new Rect(0, 0, width, height / 2);

        canvas.drawColor(Color.TRANSPARENT);

        Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setColor(0xFFFFFFFF);

        RectF rectF = new RectF(rect);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        rect.offset(0, height / 2);
        canvas.drawRect(rect, paint);

        rect.offset(0, -roundPx);
        canvas.drawRect(rect, paint);

        return output;
    }

    private Bitmap roundAllCorners(Bitmap bitmap, int roundPx) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Rect rect = new Rect(0, 0, width, height);
        canvas.drawColor(Color.TRANSPARENT);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xFFFFFFFF);
        RectF rectF = new RectF(rect);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        return output;
    }

    /**
     * Draws the second bitmap, the mask, first, then the first bitmap, the swatches, with
     * SRC_ATOP, so swatch pixels survive only where the mask is opaque.
     */
    private Bitmap composeBitmaps(Bitmap selectionBitmap, Bitmap cachedBitmap) {
        Bitmap newBitmap = Bitmap.createBitmap(selectionBitmap.getWidth(),
                selectionBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawBitmap(cachedBitmap, 0, 0, paint);
        PorterDuffXfermode mPorterDuff = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
        paint.setXfermode(mPorterDuff);
        canvas.drawBitmap(selectionBitmap, 0, 0, paint);
        return newBitmap;
    }
}
