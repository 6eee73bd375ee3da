/*
 * Holds a placed image together with the Matrix that maps the bitmap's own coordinates onto the
 * canvas. Scaling and rotation are pre-applied about points in bitmap coordinates, while
 * translation is post-applied in canvas coordinates. The getters read scale and rotation back out
 * of the matrix. Hit tests map a rectangle through the matrix and compare triangle areas. The
 * close and control icon rectangles are shrunk by the current scale so they keep a constant
 * on-screen size. The stamp also tracks its load status, note and image path, and travels through
 * Parcel.
 */
package com.calnefen.rydrawing.model;

import androidx.annotation.Nullable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lowagie.text.pdf.parser.Vector;
import com.calnefen.rydrawing.utils.LogUtils;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.UUID;

public class Stamp implements Parcelable {


    private static final String TAG = Stamp.class.getName();

    public static final int RB_ICON_WIDTH = 40;
    public static final int RB_ICON_HEIGHT = 40;
    public static final int RB_ICON_HORIZONTAL_OFT = 20;
    public static final int RB_ICON_VERTICAL_OFT = 20;

    public static final int LT_ICON_WIDTH = 40;
    public static final int LT_ICON_HEIGHT = 40;
    public static final int LT_ICON_HORIZONTAL_OFT = 20;
    public static final int LT_ICON_VERTICAL_OFT = 20;

    /**
     * Load states kept in mBitmapStatus; a new stamp starts at STATUS_LOADING and setBitmap moves
     * it to STATUS_LOAD_SUCCESS.
     */
    public static final int STATUS_LOAD_FAILED = -1;
    public static final int STATUS_LOADING = 0;
    public static final int STATUS_LOAD_SUCCESS = 1;

    private    String uuid;
    private  Bitmap bitmap;
    private RectF bitmapRect;
    private RectF displayRect;
    private  int width;
    private  int height;
    private  String imgPath;

    /**
     * @see com.calnefen.rydrawing.model.Stamp.BitmapStatus
     */
    @BitmapStatus
    private int mBitmapStatus = STATUS_LOADING;

    private String noteUuid;
    /**
     * Extra scale pre-applied by setMockScale and undone by restoreScale; 1 means none.
     */
    private float mockScale = 1;
    /**
     * Scale resetTransform starts from; values of 0 or below leave the matrix as identity.
     */
    private float initialScale = 1;

    private Matrix matrix = new Matrix();

    /**
     * Stores the caller's matrix object itself, so later transforms here also change that matrix.
     * width and height stay 0, so sizes come from the bitmap.
     */
    public Stamp(Matrix matrix, Bitmap bitmap) {
        this();
        this.matrix = matrix;
        this.bitmap = bitmap;
    }

    public Stamp() {
    }

    public void resetMatrix() {
        matrix.reset();
    }

    /**
     * Pre-scaling applies the factor before the existing transform, so the pivot is a point on the
     * untransformed bitmap.
     */
    public void scale(float scale, float px, float py) {
        matrix.preScale(scale, scale, px, py);
    }

    /**
     * Scales around the bitmap's own center, which stays in place on screen.
     */
    public void scale(float scale) {
        PointF center = getRawCenter();
        scale(scale, center.x, center.y);
    }

    public void rotate(float degree, float px, float py) {
        matrix.preRotate(degree, px, py);
    }

    public void rotate(float degree) {
        PointF center = getRawCenter();
        rotate(degree, center.x, center.y);
    }

    /**
     * Post-translation moves in canvas coordinates, so the distance is not affected by the current
     * scale or rotation.
     */
    public void translate(float dx, float dy) {
        matrix.postTranslate(dx, dy);
    }

    public float getMockScale() {
        return mockScale;
    }

    /**
     * Each call pre-scales the matrix again, but mockScale keeps only the latest value, so after
     * two calls restoreScale undoes only the second.
     */
    public void setMockScale(float mockScale) {
        this.mockScale = mockScale;
        matrix.preScale(mockScale, mockScale);
    }

    public float getInitialScale() {
        return initialScale;
    }

    public void setInitialScale(float initialScale) {
        this.initialScale = initialScale;
    }

    /**
     * Center in bitmap coordinates, (0, 0) when there is no bitmap.
     */
    public PointF getRawCenter() {
        float x = getBitmapRect().width() / 2;
        float y = getBitmapRect().height() / 2;
        return new PointF(x, y);
    }

    public PointF getMappedCenter() {
        PointF center = getRawCenter();
        float[] values = new float[]{center.x, center.y};
        float[] result = new float[2];
        matrix.mapPoints(result, values);
        return new PointF(result[0], result[1]);
    }

    /**
     * Valid when the matrix holds only uniform scale, rotation and translation. A 90 degree turn
     * at scale 2 gives scaleX 0 and skewY 2, so atan2 yields 90.
     */
    public float getRotateDegree() {
        float[] values = new float[9];
        matrix.getValues(values);
        return (float) Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]));
    }

    /**
     * For that same matrix, sqrt(0² + 2²) gives 2, whatever the rotation.
     */
    public float getScaleFactor() {
        float[] values = new float[9];
        matrix.getValues(values);
        return (float) Math.sqrt(Math.pow(values[Matrix.MSCALE_X], 2) + Math.pow(values[Matrix.MSKEW_Y], 2));
    }

    /**
     * Uses an explicit size first, then the bitmap's size, then the fixed 1512 (1080 for width).
     */
    public int getHeight() {
        return height > 0 ? height : (bitmap != null ? bitmap.getHeight() : 1512);
    }

    public int getWidth() {
        return width > 0 ? width : (bitmap != null ? bitmap.getWidth() : 1080);
    }

    /**
     * Divides by mockScale, so the undo needs a nonzero mockScale.
     */
    public void restoreScale() {
        matrix.preScale(1 / mockScale, 1 / mockScale);
        mockScale = 1;
    }

    /**
     * Tests against the bitmap's full bounds and returns false without a bitmap.
     */
    public boolean contains(float px, float py) {
        if (bitmap != null) {
            return contains(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), px, py);
        }
        return false;
    }

    /**
     * Maps the four corners of rect through the matrix and sums the areas of the triangles formed
     * by the point and each mapped edge. That sum equals the mapped area when the point is inside
     * and grows when it is outside. The area is taken as scale² × width × height, which holds for
     * uniform scale with rotation. A margin of half the shorter side times scale, at least 1, is
     * allowed. A 100×60 rect at scale 2 has area 24000 and margin 60.
     */
    public boolean contains(RectF rect, float px, float py) {
        if (rect == null) {
            return false;
        }
        Matrix m = getMatrix();
        float[] pts = new float[]{
                rect.left, rect.top,            // TL
                rect.right, rect.top,   // TR
                rect.left, rect.bottom, // BL
                rect.right, rect.bottom // BR
        };
        m.mapPoints(pts);

        // a, d, c and b are the top, left, right and bottom edges, each paired with the vector
        // from its start corner to the point.
        Vector a = new Vector(pts[2] - pts[0], pts[3] - pts[1], 0);
        Vector a1 = new Vector(px - pts[0], py - pts[1], 0);

        Vector b = new Vector(pts[4] - pts[6], pts[5] - pts[7], 0);
        Vector b1 = new Vector(px - pts[6], py - pts[7], 0);

        Vector c = new Vector(pts[6] - pts[2], pts[7] - pts[3], 0);
        Vector c1 = new Vector(px - pts[2], py - pts[3], 0);

        Vector d = new Vector(pts[4] - pts[0], pts[5] - pts[1], 0);
        Vector d1 = new Vector(px - pts[0], py - pts[1], 0);

        // 计算小三角形面积总和S1
        double s1 = Math.abs(a.cross(a1).get(2)) / 2;
        s1 += Math.abs(d.cross(d1).get(2)) / 2;
        s1 += Math.abs(c.cross(c1).get(2)) / 2;
        s1 += Math.abs(b.cross(b1).get(2)) / 2;

        // 计算大的矩形面积
        float[] mm = new float[9];
        m.getValues(mm);
        double scaleSquare = Math.pow(mm[Matrix.MSCALE_X], 2) + Math.pow(mm[Matrix.MSKEW_Y], 2);
        double scale = Math.sqrt(scaleSquare);
        int mtSpan = (int) (scaleSquare * rect.width() * rect.height());

        // 判定点是否在大的矩形内部，如果在矩形内部必有S1 - mtSpan == 0
        return (int) s1 - mtSpan <= Math.max(1, (float) (Math.min(rect.width(), rect.height()) * scale / 2));
    }

    /**
     * Axis-aligned bounds of the mapped bitmap in canvas coordinates. It is written into one
     * cached RectF that callers share.
     */
    public RectF getDisplayRect() {
        if (bitmap == null) {
            return new RectF();
        }
        if (displayRect == null) {
            displayRect = new RectF();
        }
        matrix.mapRect(displayRect, getBitmapRect());
        return displayRect;
    }

    /**
     * Reuses one cached RectF whose left and top stay 0, refreshing right and bottom from the
     * bitmap on each call; callers that modify it change the cache.
     */
    public RectF getBitmapRect() {
        if (bitmap == null) {
            return new RectF();
        }
        if (bitmapRect == null) {
            bitmapRect = new RectF();
        }
        bitmapRect.right = bitmap.getWidth();
        bitmapRect.bottom = bitmap.getHeight();
        return bitmapRect;
    }

    public boolean hitCtrlRect(int rbIconWidth, int rbIconHeight, float x, float y) {
        RectF rect = getCtrlRect(rbIconWidth, rbIconHeight);
        return contains(rect, x, y);
    }

    public boolean hitCloseRect(int ltIconWidth, int ltIconHeight, float x, float y) {
        RectF rect = getCloseRect(ltIconWidth, ltIconHeight);
        return contains(rect, x, y);
    }


    /**
     * Centered on the bitmap's top-left origin and divided by the scale factor so it maps back to
     * the given icon size. At scale factor 2 a 40-pixel icon gives a raw half width of 10, which
     * maps to 40 pixels.
     */
    public RectF getCloseRect(int ltIconWidth, int ltIconHeight) {
        float scale = 1 / getScaleFactor();
        int iconW = (int) (ltIconWidth * scale) / 2;
        int iconH = (int) (ltIconHeight * scale) / 2;

        return new RectF(0 - iconW, 0 - iconH, 0 + iconW, 0 + iconH);
    }

    /**
     * Same sizing as the close rect, centered on the bitmap's bottom-right corner.
     */
    public RectF getCtrlRect(int rbIconWidth, int rbIconHeight) {
        RectF rect = getBitmapRect();

        float scale = 1 / getScaleFactor();
        int iconW = (int) (rbIconWidth * scale) / 2;
        int iconH = (int) (rbIconHeight * scale) / 2;

        return new RectF(rect.right - iconW, rect.bottom - iconH, rect.right + iconW, rect.bottom + iconH);
    }

    /**
     * mapRect returns axis-aligned bounds, so under rotation the result is larger than the icon.
     */
    public RectF getMappedCloseRect(int ltIconWidth, int ltIconHeight) {
        RectF rect = getCloseRect(ltIconWidth, ltIconHeight);
        getMatrix().mapRect(rect);
        return rect;
    }

    public RectF getMappedCtrlRect(int rbIconWidth, int rbIconHeight) {
        RectF rect = getCtrlRect(rbIconWidth, rbIconHeight);
        getMatrix().mapRect(rect);
        return rect;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
    }

    @Nullable
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Must not be null. Size fields are filled only while still 0, so a size set earlier with
     * setSize is kept.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (width == 0) {
            width = bitmap.getWidth();
        }
        if (height == 0) {
            height = bitmap.getHeight();
        }
        this.mBitmapStatus = STATUS_LOAD_SUCCESS;
    }

    public int getBitmapStatus() {
        return mBitmapStatus;
    }

    public void setStatus(@BitmapStatus int status) {
        this.mBitmapStatus = status;
    }

    /**
     * Requires a bitmap when initialScale is positive. Scales about the origin, then centers the
     * scaled bitmap in a 1080 by 1512 area; a 540 by 756 bitmap at scale 1 is moved by (270, 378).
     */
    public void resetTransform() {
        resetMatrix();
        if (initialScale > 0) {
            float px = (1080 - ((float) bitmap.getWidth()) * initialScale) / 2;
            float py = (1512 - ((float) bitmap.getHeight()) * initialScale) / 2;
            scale(initialScale, 0, 0);
            translate(px, py);
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only the note uuid, image path, nine matrix values, bitmap and initial scale, in the
     * order the Parcel constructor reads them. uuid, size, mockScale and status are not carried,
     * so a copy gets a new random uuid and starts as loading.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.noteUuid);
        dest.writeString(this.imgPath);
        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);
        dest.writeFloatArray(matrixValues);
        dest.writeParcelable(bitmap, flags);
        dest.writeFloat(this.initialScale);
    }


    public Stamp(Parcel in) {
        this();
        this.noteUuid = in.readString();
        this.imgPath = in.readString();
        float[] matrixValues = new float[9];
        in.readFloatArray(matrixValues);
        matrix.setValues(matrixValues);
        try {
            this.bitmap = in.readParcelable(Bitmap.class.getClassLoader());
        } catch (Exception e) {
            // A bitmap that fails to unparcel is logged and left null, and reading continues with
            // the initial scale.
            LogUtils.error(TAG, "Stamp: e = " + e.getMessage());
        }
        this.initialScale = in.readFloat();
    }

    public static final Creator<Stamp> CREATOR = new Creator<Stamp>() {
        @Override
        public Stamp createFromParcel(Parcel source) {
            return new Stamp(source);
        }

        @Override
        public Stamp[] newArray(int size) {
            return new Stamp[size];
        }
    };

    /**
     * Source-only annotation marking ints that hold the STATUS_ constants; it has no effect at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BitmapStatus {
    }


    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    /**
     * imgPath is treated as relative to the app's files directory; returns null when context is
     * null or imgPath is empty.
     */
    public String getAbsoluteImgPath(Context context) {
        if (context != null && !TextUtils.isEmpty(imgPath)) {
            File file = new File(context.getFilesDir(), imgPath);
            return file.getAbsolutePath();
        }
        return null;
    }

    public String getNoteUuid() {
        return noteUuid;
    }

    public void setNoteUuid(String noteUuid) {
        this.noteUuid = noteUuid;
    }

    /**
     * Values above 0 take priority over the bitmap's size in getWidth and getHeight.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Created lazily on first call and then kept, so repeated calls return the same random uuid.
     */
    public String getUuid() {
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
        }
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
