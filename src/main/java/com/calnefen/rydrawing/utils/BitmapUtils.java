/*
 * Static helpers that decode bitmaps from resources and files and compose them on canvases:
 * sampled or density-neutral decodes, a three-by-three category cover, and note images layered as
 * background type, optional background file and foreground strokes, optionally over a watermark.
 * Most drawing uses one static Paint with filtering and dithering, built by createPaint when the
 * class loads. Setting inDensity equal to inTargetDensity keeps pixel sizes unscaled.
 * fillBitmapColor paints into the bitmap it receives, while the compose methods draw into freshly
 * created bitmaps.
 */
package com.calnefen.rydrawing.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.note.R;

import java.util.List;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@SuppressWarnings("all")
public class BitmapUtils {
    private static final String TAG = "BitmapUtils";

    /**
     * Shared by the drawing methods below; its flags make bitmaps drawn at a different size come
     * out smooth.
     */
    private static Paint paint = createPaint();

    /**
     * 根据所指定的`宽`和`高`信息计算合适的 {@link BitmapFactory.Options#inSampleSize}。
     * <p>
     * 该方法通过比对`宽`和`高`计算缩放比例，设置实际高宽比相对应的 inSampleSize 值。
     *
     * @param options   {@link BitmapFactory#decodeResource(Resources, int, BitmapFactory.Options)}
     * @param reqWidth  所指定的`宽`
     * @param reqHeight 所指定的`高`
     * @return 合适的 {@link BitmapFactory.Options#inSampleSize}
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;

        int inSampleSize = 1;

        // Downsampling happens only when a dimension exceeds its target; otherwise the factor
        // stays 1.
        if (height > reqHeight || width > reqWidth) {

            // 分别计算出实际宽高和目标宽高的比例
            final int halfHeight = (int) Math.ceil((double) height / (double) reqHeight);
            // Ceiling ratios, and the smaller wins: height 1000 and width 600 with target 300x300
            // give ceil(3.33)=4 and ceil(2.0)=2, so 2. If only one side exceeds its target, the
            // other ratio is at most 1 and the result stays 1.
            final int halfWidth = (int) Math.ceil((double) width / (double) reqWidth);

            /**
             * 一定都会大于等于目标的宽和高。
             *
             * 取最小值,缩放以最大边为标准
             */
            inSampleSize = Math.min(halfHeight, halfWidth);
        }

        return inSampleSize;
    }

    public static void clearCanvas(Canvas canvas) {
        // CLEAR ignores the color and sets every pixel of the canvas's target, within its clip, to
        // fully transparent.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
    }

    /**
     * 从指定资源文件中根据所指定的`宽`和`高`信息计算`采样率`解析并生成采样过后的位图。
     * <p>
     * 例如，Bitmap imageBitmap = BitmapUtils.decodeSampledResource(getResources(),
     * R.id.myimage, 100, 100);
     *
     * @param res       The resources object containing the image data
     * @param resId     The resource id of the image data
     * @param reqWidth  The requested width of the resulting bitmap
     * @param reqHeight The requested height of the resulting bitmap
     * @return A bitmap sampled down from the original with the same aspect ratio and
     * dimensions that are equal to or greater than the requested width and
     * height
     */
    public static Bitmap decodeSampledResource(Resources res, int resId,
                                               int reqWidth, int reqHeight) {

        // 第一次解析将 inJustDecodeBounds 设置为 true，来获取图片大小
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only pass: fills outWidth and outHeight without allocating pixels, so
        // calculateInSampleSize works with the real dimensions.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        // 调用上面定义的方法计算 inSampleSize 值
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // 使用获取到的 inSampleSize 值再次解析图片
        options.inJustDecodeBounds = false;
        // Equal source and target densities cancel resource density scaling, so the result size
        // depends only on inSampleSize.
        options.inDensity = DisplayMetrics.DENSITY_XXHIGH;
        options.inTargetDensity = DisplayMetrics.DENSITY_XXHIGH;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * 从指定资源文件中根据所指定的`宽`和`高`信息计算`采样率`并复用所指定的位图，解析并生成采样过后的位图。
     *
     * @param inBitmap  The existing bitmap to be used for decoding.
     * @param res       The resources object containing the image data.
     * @param resId     The resource id of the image data.
     * @param reqWidth  The requested width of the resulting bitmap.
     * @param reqHeight The requested height of the resulting bitmap.
     * @return A bitmap sampled down from the original with the same aspect ratio and
     * dimensions that are equal to or greater than the requested width and
     * height.
     */
    public static Bitmap decodeSampledResourceReuse(Bitmap inBitmap, Resources res, int resId,
                                                    int reqWidth, int reqHeight) {

        // Decode first with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, opt);

        // Calculate inSampleSize
        opt.inSampleSize = calculateInSampleSize(opt, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set, reusing inBitmap
        opt.inJustDecodeBounds = false;
        // Decoding into inBitmap requires it to be mutable and large enough; BitmapFactory throws
        // IllegalArgumentException when it cannot reuse it. Unlike decodeSampledResource, no
        // density fields are set here.
        opt.inBitmap = inBitmap;
        return BitmapFactory.decodeResource(res, resId, opt);
    }

    public static Bitmap decodeScaledFile(String path) {

        BitmapFactory.Options opt = new BitmapFactory.Options();
        // inScaled with equal densities gives a scale of 1, so the file is decoded at its stored
        // pixel size.
        opt.inScaled = true;
        opt.inDensity = DisplayMetrics.DENSITY_XXHIGH;
        opt.inTargetDensity = DisplayMetrics.DENSITY_XXHIGH;

        return BitmapFactory.decodeFile(path, opt);
    }


    /**
     * @param resId drawable resource id
     */
    public static Bitmap decodeScaledResource(int resId) {

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = true;
        opt.inDensity = DisplayMetrics.DENSITY_XXHIGH;
        opt.inTargetDensity = DisplayMetrics.DENSITY_XXHIGH;

        // Uses the application's resources, so no caller context is needed.
        Resources res = AppGlobals.getApplication().getResources();

        return BitmapFactory.decodeResource(res, resId, opt);
    }

    /**
     * 只能复用内存大于当前要复用的Bitmap所占用的内存
     */
    public static Bitmap decodeResourceIntoBitmap(Bitmap inBitmap, int resId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Density scaling is switched off entirely, so the decoded size is the resource's own
        // pixel size, which inBitmap must be able to hold.
        opt.inScaled = false;
        opt.inDensity = DisplayMetrics.DENSITY_XXHIGH;
        opt.inTargetDensity = DisplayMetrics.DENSITY_XXHIGH;
        Resources res = AppGlobals.getApplication().getResources();
        opt.inBitmap = inBitmap;

        return BitmapFactory.decodeResource(res, resId, opt);
    }

    @SuppressWarnings("PMD.AvoidInstantiatingObjectsInLoops")
    public static Bitmap createCategoryCover(List<Category> categories) {
        // Tile, name strip and spacing sizes in pixels from dimension resources; horizontal
        // spacing is zero, so tiles in a line touch.
        final int ITEM_HEIGHT = AppGlobals.getAppContext().getResources().getDimensionPixelSize(R.dimen.x585);
        final int ITEM_WIDTH = AppGlobals.getAppContext().getResources().getDimensionPixelSize(R.dimen.x867);
        final int ITEM_COVER_HEIGHT = AppGlobals.getAppContext().getResources().getDimensionPixelSize(R.dimen.x264);
        final int ITEM_COVER_WIDTH = AppGlobals.getAppContext().getResources().getDimensionPixelSize(R.dimen.x195);
        final int VERTICAL_MARGIN = AppGlobals.getAppContext().getResources().getDimensionPixelSize(R.dimen.x36);
        final int HORIZON_MARGIN = 0;
        final int CATEGORY_NAME_HEIGHT = AppGlobals.getAppContext().getResources().getDimensionPixelSize(R.dimen.x33);

        Paint txtPaint = new Paint();
        txtPaint.setARGB(204, 0, 0, 0);
        txtPaint.setTextSize(AppGlobals.getAppContext().getResources().getDimensionPixelSize(R.dimen.x24));
        txtPaint.setTextAlign(Paint.Align.CENTER);
        txtPaint.setAntiAlias(true);

        // Width left for a shortened name once the "..." suffix is added, so the truncated label
        // still fits within one tile width.
        int breakLength = ITEM_COVER_WIDTH - (int) Math.ceil(txtPaint.measureText("..."));

        //bitmap对象
        Bitmap bitmap = Bitmap.createBitmap(ITEM_HEIGHT, ITEM_WIDTH, Bitmap.Config.ARGB_8888);
        // The bitmap is ITEM_HEIGHT pixels wide and ITEM_WIDTH pixels tall, as passed to
        // createBitmap above.
        Canvas canvas = new Canvas(bitmap);

        // At most nine categories are drawn, in a three-by-three grid.
        for (int index = 0; index < Math.min(ListUtils.sizeOf(categories), 9); index++) {
            Category category = categories.get(index);
            String txt = category.getName();
            if (txtPaint.measureText(txt) > ITEM_COVER_WIDTH) {
                // breakText counts how many characters fit in breakLength; the name is cut there
                // and the ellipsis appended.
                txt = txt.substring(0, txtPaint.breakText(txt, true, breakLength, null)) + "...";
            }
            //计算绘制的bitmap对象所放的坐标位置
            int row = index % 3;
            // row is the horizontal slot (index % 3) and col the vertical band (index / 3): index
            // 5 gives row 2, col 1, so left = 2 * cover width and top = cover height + name height
            // + margin.
            int col = index / 3;
            float left = row * (ITEM_COVER_WIDTH + HORIZON_MARGIN);
            float top = col * (ITEM_COVER_HEIGHT + CATEGORY_NAME_HEIGHT + VERTICAL_MARGIN);
            float right = left + ITEM_COVER_WIDTH;
            float bottom = top + ITEM_COVER_HEIGHT;
            Bitmap coverBitmap = BitmapFactory.decodeResource(AppGlobals.getAppContext().getResources(), CategoryUtils.getCoverResId(category.getCoverId()));
            // Draws the cover into its tile rectangle, scaling it from full resource size; the
            // label below is centered horizontally on the tile, and subtracting half of
            // (fontMetrics.bottom + fontMetrics.top) from the strip's middle centers the glyph box
            // vertically in the name strip.
            canvas.drawBitmap(coverBitmap, null, new RectF(left, top, right, bottom), paint);
            //draw category name
            canvas.drawText(txt, left + ITEM_COVER_WIDTH / 2.0f, bottom + (CATEGORY_NAME_HEIGHT / 2.0f) - (txtPaint.getFontMetrics().bottom + txtPaint.getFontMetrics().top) / 2, txtPaint);
            coverBitmap.recycle();
        }
        return bitmap;
    }

    public static Bitmap decodeFileBitmap(String path) {
        Bitmap fgBitmap = BitmapFactory.decodeFile(path);

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = true;
        opt.inDensity = DisplayMetrics.DENSITY_XXHIGH;
        opt.inTargetDensity = DisplayMetrics.DENSITY_XXHIGH;

        return fgBitmap;
    }

    public static Bitmap composeNoteBitmap(String path, GalleryItem item) {
        // Foreground strokes from the file, drawn last so they sit above both background layers.
        Bitmap fgBitmap = BitmapFactory.decodeFile(path);

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = true;
        opt.inDensity = DisplayMetrics.DENSITY_XXHIGH;
        opt.inTargetDensity = DisplayMetrics.DENSITY_XXHIGH;

        Bitmap bgBitmap = NoteUtils.loadBackgroundBitmap(item.getNote().getBgImgType());

        Bitmap finalBitmap = NoteUtils.decodeBitmapSimple(item.getNote().getBgFileName());

        // The output takes the size of the background-type bitmap; every layer is drawn at the
        // origin with an identity matrix, so larger layers are clipped at its edges.
        Bitmap outNoteBitmap = Bitmap.createBitmap(bgBitmap.getWidth(), bgBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(outNoteBitmap);

        Matrix matrix = new Matrix();

        canvas.drawBitmap(bgBitmap, matrix, paint);
        // The background file layer is optional and skipped when it cannot be loaded.
        if (finalBitmap != null) {
            canvas.drawBitmap(finalBitmap, matrix, paint);
        }
        canvas.drawBitmap(fgBitmap, matrix, paint);
        return outNoteBitmap;
    }

    /**
     * 图片加水印
     */
    @NonNull
    public static Bitmap addWatermarkToImage(String path, Context context, boolean shouldWatermark) {
        Bitmap fgBitmap = BitmapFactory.decodeFile(path);

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = true;
        opt.inDensity = DisplayMetrics.DENSITY_XXHIGH;
        opt.inTargetDensity = DisplayMetrics.DENSITY_XXHIGH;

        // Watermarking needs both the stored "watermarke" preference (default true) and the
        // shouldWatermark argument; if either is false, background_0 is the base instead.
        boolean watermark = PreferenceHelper.getDefault().getBooleanOrDefault("watermarke", true);
        LogUtils.error("Utils", "watermark -> " + watermark);
        Bitmap bgBitmap = null;
        if (!watermark || !shouldWatermark) {
            bgBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.background_0, opt);
        } else {
            if (CommonUtils.isChinese()) {
                bgBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_watermark_for_pic_cn, opt);
            } else {
                bgBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_watermark_for_pic_en, opt);
            }
        }

        // The output is sized to the chosen base resource and uses the foreground's pixel config.
        Bitmap outBitmap = Bitmap.createBitmap(bgBitmap.getWidth(), bgBitmap.getHeight(), fgBitmap.getConfig());
        Canvas canvas = new Canvas(outBitmap);
        Matrix matrix = new Matrix();
        canvas.drawBitmap(bgBitmap, matrix, paint);
        // With a watermark, the foreground is drawn 20 pixels right and 20 down from the base's
        // top-left corner.
        if (watermark && shouldWatermark) {
            matrix.postTranslate(20, 20);
        }
        canvas.drawBitmap(fgBitmap, matrix, paint);
        return outBitmap;
    }

    public static Bitmap createWatermarkedNote(String path, Context context, boolean shouldWatermark, GalleryItem item) {
        return composeNoteWithWatermark(path, context, shouldWatermark, item.getNote());
    }

    /**
     * 结合水印到笔记
     */
    @NonNull
    public static Bitmap composeNoteWithWatermark(String path, Context context, boolean shouldWatermark, Note note) {
        Matrix matrix = new Matrix();

        Bitmap forgroundBitmap = BitmapFactory.decodeFile(path);

        Bitmap bgBitmap = NoteUtils.loadBackgroundBitmap(note.getBgImgType());

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = true;
        opt.inDensity = DisplayMetrics.DENSITY_XXHIGH;
        opt.inTargetDensity = DisplayMetrics.DENSITY_XXHIGH;

        boolean watermark = PreferenceHelper.getDefault().getBooleanOrDefault("watermarke", true);
        LogUtils.error("Utils", "watermark -> " + watermark);
        Bitmap watermarkBitmap = null;
        // Without a watermark, a blank bitmap the size of the note background serves as the base,
        // so the output matches the background's size and the 20-pixel shift is skipped.
        if (!watermark || !shouldWatermark) {
            watermarkBitmap = Bitmap.createBitmap(bgBitmap.getWidth(), bgBitmap.getHeight(), bgBitmap.getConfig());
        } else {
            Bitmap tempBitmap = null;
            if (CommonUtils.isChinese()) {
                tempBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_watermark_for_pic_cn, opt);
            } else {
                tempBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_watermark_for_pic_en, opt);
            }
            // The watermark resource is redrawn into a new bitmap in the background's config, so
            // both base variants share that config.
            watermarkBitmap = Bitmap.createBitmap(tempBitmap.getWidth(), tempBitmap.getHeight(), bgBitmap.getConfig());
            Canvas canvas = new Canvas(watermarkBitmap);
            canvas.drawBitmap(tempBitmap, matrix, paint);
        }

        // getConfig can return null for some bitmap formats; ARGB_8888 is used then.
        Bitmap outBitmap = Bitmap.createBitmap(watermarkBitmap.getWidth(), watermarkBitmap.getHeight(), forgroundBitmap.getConfig() != null ? forgroundBitmap.getConfig() : Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outBitmap);
        canvas.drawBitmap(watermarkBitmap, matrix, paint);
        // The matrix is shared, so this one translation moves every later layer (background type,
        // background file and strokes) together by 20 pixels.
        if (watermark && shouldWatermark) {
            matrix.postTranslate(20, 20);
        }
        canvas.drawBitmap(bgBitmap, matrix, paint);

        // Layer order from the bottom up: base, background type, optional background file,
        // foreground strokes.
        Bitmap finalBitmap = NoteUtils.decodeBitmapSimple(note.getBgFileName());
        if (finalBitmap != null) {
            canvas.drawBitmap(finalBitmap, matrix, paint);
        }

        canvas.drawBitmap(forgroundBitmap, matrix, paint);
        return outBitmap;
    }

    @SuppressWarnings("deprecation")
    public static Paint createPaint() {
        // FILTER_BITMAP_FLAG smooths bitmaps drawn scaled; DITHER_FLAG dithers colors when drawing
        // to lower-depth targets.
        return new Paint(Paint.FILTER_BITMAP_FLAG |
                Paint.DITHER_FLAG);
    }

    @Nullable
    public static Bitmap mergeNoteImages(Note toNode, Note fromNote) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = true;
        opt.inDensity = DisplayMetrics.DENSITY_XXHIGH;
        opt.inTargetDensity = DisplayMetrics.DENSITY_XXHIGH;

        String toNotePath = MediaStoreUtils.getRoWritePath(toNode.getImageFileName());
        String fromNotePath = MediaStoreUtils.getRoWritePath(fromNote.getImageFileName());

        // toNode's background file is used unless empty, in which case fromNote's is taken.
        String bgFileName = TextUtils.isEmpty(toNode.getBgFileName())
                ? fromNote.getBgFileName()
                : toNode.getBgFileName();

        // 加载背景
        int bgImgType = toNode.getBgImgType() == 5
                ? fromNote.getBgImgType()
                : toNode.getBgImgType();
        // A toNode background type of 5 takes fromNote's type instead; the chosen type and file
        // name are composed into the base bitmap.
        Bitmap mergeBitmap = NoteUtils.composeBackgroundWithImage(bgImgType, bgFileName, null);

        Bitmap toBitmap = BitmapFactory.decodeFile(toNotePath, opt);
        Bitmap fromBitmap = BitmapFactory.decodeFile(fromNotePath, opt);

        // Any failed decode or composition yields null rather than a partial merge.
        if (toBitmap == null || fromBitmap == null || mergeBitmap == null) {
            return null;
        }

        // Copied to a mutable ARGB_8888 bitmap because a Canvas can only draw into mutable
        // bitmaps.
        mergeBitmap = mergeBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(mergeBitmap);

        // 合并笔记
        canvas.drawBitmap(toBitmap, 0, 0, paint);
        // fromNote's strokes are drawn after toNode's, so they lie on top where they overlap; both
        // are placed at the origin without scaling.
        canvas.drawBitmap(fromBitmap, 0, 0, paint);
        return mergeBitmap;
    }

    /**
     * 将图片等比缩放后居中绘制到指定大小的新图片中
     *
     * @param width  目标图片宽度
     * @param height 目标图片高度
     * @param bitmap 等待缩放的图片
     * @return 指定大小的新图片
     */
    public static Bitmap fitBitmapCenter(int width, int height, Bitmap bitmap) {
        Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);

        // 计算缩放比例
        float bitmapRatio = (float) width / bitmap.getWidth();
        float screenRatio = (float) height / bitmap.getHeight();

        final int newWidth;
        final int newHeight;

        // The smaller ratio is used so the whole image fits: target 1000x500 with a 400x400 image
        // gives ratios 2.5 and 1.25, so height-fit scaling makes it 500x500.
        if (bitmapRatio < screenRatio) {
            // 适宽缩放
            newWidth = width;
            newHeight = (int) (bitmap.getHeight() * bitmapRatio);
        } else {
            // 适高缩放
            newWidth = (int) (bitmap.getWidth() * screenRatio);
            newHeight = height;
        }

        // Centering offsets: in the 1000x500 example xPos = 250 and yPos = 0, leaving transparent
        // bands left and right.
        int xPos = (width - newWidth) / 2;
        int yPos = (height - newHeight) / 2;
        Rect sourceRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Rect targetRect = new Rect(xPos, yPos, newWidth + xPos, newHeight + yPos);
        canvas.drawBitmap(bitmap, sourceRect, targetRect, paint);
        return newBitmap;
    }


    /**
     * 会改变传入的bitmap图片的颜色
     */
    public static Bitmap fillBitmapColor(Bitmap bitmap, int color) {
        if (bitmap == null) {
            return null;
        }
        Canvas canvas = new Canvas(bitmap);
        // SRC_IN keeps each pixel's alpha and replaces its color, so the shape stays and only its
        // color changes; the bitmap must be mutable since the canvas draws into it.
        canvas.drawColor(color, PorterDuff.Mode.SRC_IN);
        return bitmap;
    }

    /**
     * 使用color给bitmap重新上色
     */
    public static Bitmap applyColorFilter(Bitmap bitmap, int color) {
        if (bitmap == null) {
            return null;
        }
        // Unlike fillBitmapColor, the source is left unchanged and the tinted result goes into a
        // new bitmap of the same size and config.
        Bitmap outBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

        Canvas canvas = new Canvas(outBitmap);

        Paint paint = new Paint();
        PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        paint.setColorFilter(filter);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return outBitmap;
    }

    /**
     * 缩放Bitmap图片
     *
     * @param bitmap  原始图片
     * @param width   最后的宽度
     * @param height  最后的高度
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {

        Bitmap dstBmp = null;

        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();

        // X and Y scale independently, so the aspect ratio is not kept: 200x100 to 100x100 scales
        // by 0.5 and 1.0.
        Matrix matrix = new Matrix();
        // 设置缩放比例
        matrix.postScale((float) width / bmpWidth, (float) height / bmpHeight);

        // filter=true applies bilinear filtering while resampling.
        dstBmp = Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight, matrix, true);

        return dstBmp;
    }
}
