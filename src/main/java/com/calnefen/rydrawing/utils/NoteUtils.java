/*
 * Static helpers for notes: they map background indexes to drawables, decode note and background
 * images from the RoWrite folder, layer bitmaps, merge notes, write PNG files, sort lists and copy
 * backgrounds, paths and notes. When a background file is not on disk, the decode and load methods
 * start an asynchronous download through downloadBackground and return null or a placeholder at
 * once. A later BackgroundPathEvent tells listeners that the file has arrived. Merging runs
 * renderNotes to draw the later notes over the first, then mergeNotes saves the image, renumbers
 * and re-parents the paths and deletes the absorbed notes. Every drawBitmap call here uses one
 * shared static Paint, and the last-saved name and path are kept in static volatile fields.
 */
package com.calnefen.rydrawing.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.account.GlideApp;
import com.calnefen.rydrawing.account.GlideRequest;
import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.cloud.CosManager;
import com.calnefen.rydrawing.db.CategoryDBHelper;
import com.calnefen.rydrawing.db.DrawingPathDbHelper;
import com.calnefen.rydrawing.db.NoteDbHelper;
import com.calnefen.rydrawing.db.StampDbHelper;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.NoteSortComparator;
import com.calnefen.rydrawing.model.Pen;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.widget.drawingview.DrawingHelper;
import com.trello.rxlifecycle2.android.ActivityEvent;
import com.umeng.analytics.MobclickAgent;

import app.data.model.BackgroundPathEvent;
import app.data.model.LegacyRxBus;

import com.calnefen.rydrawing.model.DefaultColors;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public final class NoteUtils {

    private static final String TAG                    = "NoteUtils";
    /**
     * renderNotes returns null for lists shorter than this.
     */
    public static final  int    MIN_MERGE_COUNT        = 2;
    public static final  int    MAX_MERGE_COUNT        = 10;
    /**
     * One Paint shared by every drawBitmap call in this class, so a change to it affects all of
     * them.
     */
    private static       Paint  paint                  = BitmapUtils.createPaint();
    public static final Comparator<Note>
                                noteSortComparator     = new NoteSortComparator();
    /**
     * Reverses NoteSortComparator. orderComparator is this same instance, and sortNotes uses it.
     */
    public static final Comparator<Note>
                                reverseSortComparator  = Collections.reverseOrder(
                                noteSortComparator);
    public static final Comparator<Note>
                                orderComparator        = reverseSortComparator;

    private NoteUtils() {
        // hidden constructor.
    }

    /**
     * Index 5 and any out-of-range value both map to gallery_0. The numbering matches
     * getBackgroundResource.
     */
    private static int getGalleryBackgroundResId(int item) {
        int bgId;
        // Indexes 0 to 4 are shifted by one (0 gives gallery_1, 4 gives gallery_5), while 6 to 9
        // keep their own number.
        switch (item) {
            case 0:
                bgId = R.drawable.item_background_gallery_1;
                break;
            case 1:
                bgId = R.drawable.item_background_gallery_2;
                break;
            case 2:
                bgId = R.drawable.item_background_gallery_3;
                break;
            case 3:
                bgId = R.drawable.item_background_gallery_4;
                break;
            case 4:
                bgId = R.drawable.item_background_gallery_5;
                break;
            case 5:
                bgId = R.drawable.item_background_gallery_0;
                break;
            case 6:
                bgId = R.drawable.item_background_gallery_6;
                break;
            case 7:
                bgId = R.drawable.item_background_gallery_7;
                break;
            case 8:
                bgId = R.drawable.item_background_gallery_8;
                break;
            case 9:
                bgId = R.drawable.item_background_gallery_9;
                break;
            default:
                bgId = R.drawable.item_background_gallery_0;
                break;
        }

        return bgId;
    }

    /**
     * Keeps at most 24 width units: each code point from 0 to 255 costs 1 and any other costs 2,
     * and the loop stops before the code point that would pass 24. Example: 20 ASCII letters then
     * 3 CJK characters cost 20, 22, 24, and the third would make 26, so 20 letters and 2 CJK
     * characters are kept. A null title throws at title.length().
     */
    public static String truncateTitle(String title) {
        StringBuilder builder = new StringBuilder();
        int count = 0;
        int maxCount = 24;
        // The loop steps by charCount, so a surrogate pair is read and counted as a single code
        // point of width 2.
        for (int i = 0; i < title.length(); i += Character.charCount(Character.codePointAt(title, i))) {
            int codepoint = Character.codePointAt(title, i);
            if (codepoint >= 0 && codepoint <= 255) {
                count = count + 1;
            } else {
                count = count + 2;
            }
            if (count > maxCount) {
                break;
            }

            builder.appendCodePoint(codepoint);
        }
        return builder.toString();
    }

    /**
     * Items whose getNote() is null are skipped, so the result can be shorter than the input.
     * Empty input returns an empty list.
     */
    public static List<Note> toNoteList(List<GalleryItem> list) {
        List<Note> notes = new ArrayList<>(ListUtils.sizeOf(list));
        if (ListUtils.isEmpty(list)) {
            return notes;
        }

        for (GalleryItem item : list) {
            if (item.getNote() != null) {
                notes.add(item.getNote());
            }
        }

        return notes;
    }

    @Nullable
    public static Bitmap decodeBitmapDefault(String fileName, Bitmap inBitmap) {
        // The same density of 480 is used for source and target, so inScaled gives a scale of 1
        // and the image keeps its pixel size.
        return decodeBitmap(fileName, inBitmap, 480, 480, true);
    }

    @Nullable
    public static Bitmap decodeBitmap(String fileName, Bitmap inBitmap, int density,
            int targetDensity, boolean scaled) {
        // An empty name returns null without starting any download.
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }

        Bitmap bitmap = null;
        // A path of the form "<uid>/background/<name>" is cut to its last segment before the
        // RoWrite path is built.
        if (isUserBackgroundPath(fileName)) {
            fileName = getFileName(fileName);
        }

        String path = MediaStoreUtils.getRoWritePath(fileName);
        // If the file is missing, a background download starts and null is returned now; the
        // caller learns of the file only through the later BackgroundPathEvent.
        if (FileUtils.isExists(path)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = scaled;
            options.inDensity = density;
            options.inTargetDensity = targetDensity;
            options.inBitmap = inBitmap;
            bitmap = BitmapFactory.decodeFile(path, options);
        } else {
            downloadBackground(fileName);
        }

        return bitmap;
    }

    /**
     * Adds getDataSize of every path. An empty list gives 0.
     */
    public static long sumOperationSize(List<DrawingPath> list) {
        long totalSize = 0;
        for (DrawingPath path : list) {
            totalSize += path.getDataSize();
        }
        return totalSize;
    }

    /**
     * The first call puts defaultValue on the view as its tag. Later calls return the tag already
     * there, even when it differs from defaultValue.
     */
    public static Object getOrSetViewTag(View view, String defaultValue) {
        Object tag = defaultValue;
        if (view.getTag() == null) {
            view.setTag(defaultValue);
        } else {
            tag = view.getTag();
        }
        return tag;
    }

    public static boolean isUserBackgroundPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        // Matches the "<uid>/background/" form that getBackgroundPath builds.
        return path.contains(LoginHelper.getUid() + "/background/");
    }

    /**
     * A stored size of 0 means the size has not been computed yet. It is then summed from the
     * operations, written to the database and refreshed. The limit is inclusive: 2100 passes and
     * 2101 fails.
     */
    public static boolean isNoteSizeOk(@NonNull Note note) {
        if (note.getSize() == 0) {
            // Without a database id, the note is reloaded by uuid, and the reloaded copy is the
            // one updated; the caller's object keeps size 0.
            if (note.getId() == null || note.getId() == 0) {
                note = NoteDbHelper.getNoteByUuid(note.getUuid());
                if (note == null) {
                    return false;
                }
            }
            long size = NoteUtils.sumOperationSize(
                    note.getOperationArray());
            note.setSize(size);
            NoteDbHelper.updateNote(note);
            NoteDbHelper.refreshNote(note);
            return size <= 2100;
        } else {
            return note.getSize() <= 2100;
        }
    }

    private static int getBackgroundResource(int item) {
        int bgId;
        // Same numbering as getGalleryBackgroundResId: index 5 and any unknown index give
        // background_0.
        switch (item) {
            case 0:
                bgId = R.drawable.background_1;
                break;
            case 1:
                bgId = R.drawable.background_2;
                break;
            case 2:
                bgId = R.drawable.background_3;
                break;
            case 3:
                bgId = R.drawable.background_4;
                break;
            case 4:
                bgId = R.drawable.background_5;
                break;
            case 5:
                bgId = R.drawable.background_0;
                break;
            case 6:
                bgId = R.drawable.background_6;
                break;
            case 7:
                bgId = R.drawable.background_7;
                break;
            case 8:
                bgId = R.drawable.background_8;
                break;
            case 9:
                bgId = R.drawable.background_9;
                break;
            default:
                bgId = R.drawable.background_0;
                break;
        }

        return bgId;
    }

    public static Bitmap loadBackgroundBitmap(int index) {
        return loadBackgroundBitmapInto(index, null);
    }

    /**
     * inBitmap is handed to BitmapUtils for reuse; null asks for a new bitmap.
     */
    public static Bitmap loadBackgroundBitmapInto(int index, Bitmap inBitmap) {
        return BitmapUtils.decodeResourceIntoBitmap(inBitmap, getBackgroundResource(index));
    }

    public static Bitmap getGalleryBitmap(int index) {
        return getGalleryBitmapInto(index, null);
    }

    public static Bitmap getGalleryBitmapInto(int index, Bitmap inBitmap) {
        return BitmapUtils.decodeResourceIntoBitmap(inBitmap, getGalleryBackgroundResId(index));
    }

    /**
     * The background for index is drawn first and the user image over it at (0,0). If the image
     * can't be decoded (empty name, or a missing file, which starts a download), the plain
     * background is returned.
     */
    public static Bitmap composeBackgroundWithImage(int index, String image, Bitmap inBitmap) {
        Bitmap packageBitmap = loadBackgroundBitmapInto(index, inBitmap);
        Bitmap imageBitmap = decodeBitmapDefault(image, null);
        if (imageBitmap != null) {
            // A Canvas can only wrap a mutable bitmap, so an immutable decode is first copied into
            // a mutable one.
            if (!packageBitmap.isMutable()) {
                packageBitmap = packageBitmap.copy(packageBitmap.getConfig(), true);
            }
            Canvas c = new Canvas(packageBitmap);
            c.drawBitmap(imageBitmap, 0, 0, paint);
        }
        return packageBitmap;
    }

    /**
     * Does the same steps as composeBackgroundWithImage: background by index, then the image at
     * the origin when it decodes.
     */
    public static Bitmap composeBackgroundCopy(int index, String image, Bitmap inBitmap) {
        Bitmap packageBitmap = loadBackgroundBitmapInto(index, inBitmap);
        Bitmap imageBitmap = decodeBitmapDefault(image, null);
        if (imageBitmap != null) {
            if (!packageBitmap.isMutable()) {
                packageBitmap = packageBitmap.copy(packageBitmap.getConfig(), true);
            }
            Canvas c = new Canvas(packageBitmap);
            c.drawBitmap(imageBitmap, 0, 0, paint);
        }
        return packageBitmap;
    }

    public static void loadBackgroundResource(Context context, int ordinal,
            RequestListener<Bitmap> listener) {
        // preload() fills Glide's cache, and the listener receives the decoded bitmap or the
        // failure.
        GlideApp.with(context).asBitmap()
                .load(getBackgroundResource(ordinal))
                .fitCenter()
                .listener(listener)
                .preload();
    }

    public static void loadStampImage(Context context, String image, RequestListener<Bitmap> listener) {
        // Width and height of -1 skip override, so the stamp loads at its source size.
        loadImageWithSize(context, image, listener, -1, -1);
    }

    public static void loadImageWithSize(Context context, String image, RequestListener<Bitmap>
            listener, int width, int height) {
        loadImageWithOptions(context, image, listener, width, height, false);
    }

    public static void loadImageWithOptions(Context context, String image, RequestListener<Bitmap>
            listener, int width, int height, boolean enableCache) {
        GlideRequest<Bitmap> request = GlideApp.with(context).asBitmap();
        // User background paths are reduced to the bare file name before the local lookup, as in
        // decodeBitmap.
        if (isUserBackgroundPath(image)) {
            image = getFileName(image);
        }

        String path = MediaStoreUtils.getRoWritePath(image);
        if (FileUtils.isExists(path)) {
            request = request.load(path);
        } else {
            // While the file downloads, background index 5 (background_0) is loaded instead, so
            // the listener receives that placeholder.
            downloadBackground(image);
            request = request.load(getBackgroundResource(5));
        }
        // Disk caching is off unless asked for, so a file that is later replaced under the same
        // name is read again.
        if (!enableCache) {
            request = request.diskCacheStrategy(DiskCacheStrategy.NONE);
        }
        // Override applies only when both sides are positive; otherwise the size is left to Glide.
        if (width > 0 && height > 0) {
            request.override(width, height);
        }
        request.fitCenter()
                .listener(listener)
                .preload();
    }

    /**
     * Sets the gallery background of the view and lays the image over it once loaded, as long as
     * the view still carries the same tag.
     */
    public static void setBackgroundImage(final Context context, final ImageView imageView,
            int index, String image) {
        final int bgId = getGalleryBackgroundResId(index);
        // The plain gallery background shows at once, and the image is only layered over it later.
        imageView.setBackgroundResource(bgId);
        if (!TextUtils.isEmpty(image)) {
            // The tag read now is compared in the callback. If the view carries another tag by the
            // time the load finishes, its background is left alone.
            final Object tag = getOrSetViewTag(imageView, image);
            loadImageWithSize(context, isUserBackgroundPath(image) ? getFileName(image) : image,
                    new RequestListener<Bitmap>() {

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model,
                                Target<Bitmap> target, DataSource dataSource,
                                boolean isFirstResource) {
                            if (tag.equals(imageView.getTag())) {
                                Drawable background = imageView.getResources()
                                        .getDrawable(bgId, null);
                                // The gallery drawable is fetched again to be the bottom layer,
                                // with the loaded image drawn on top.
                                LayerDrawable layers = new LayerDrawable(new Drawable[]{
                                        background,
                                        new BitmapDrawable(context.getResources(), resource)});
                                imageView.setBackground(layers);
                            }
                            // Returning true marks the result as handled by this listener.
                            return true;
                        }

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                Target<Bitmap> target, boolean isFirstResource) {
                            // Returning false lets Glide carry on with its own failure handling;
                            // the plain background stays.
                            return false;
                        }
                    }, CommonUtils.dpToPx(context, 145), CommonUtils.dpToPx(context, 185));
        }
    }

    /**
     * The first note absorbs the others. It returns false, with nothing deleted, when there are
     * fewer than 2 notes, rendering fails or the PNG can't be saved.
     */
    public static boolean mergeNotes(List<Note> plainList) {
        if (ListUtils.sizeOf(plainList) < 2) {
            return false;
        }

        final Note note = plainList.get(0);
        long now = System.currentTimeMillis();
        Bitmap mergeBitmap = renderNotes(plainList, false);
        if (mergeBitmap == null) {
            return false;
        }
        // Elapsed time is cut to whole seconds, so a merge under one second reports 0 to the
        // "merge_time" event.
        long delta = System.currentTimeMillis() - now;
        delta = delta / 1000;
        MobclickAgent.onEventValue(AppGlobals.getApplication(), "merge_time", null, (int) delta);

        // The merged image goes to a new random name, and the old main image is deleted only after
        // the save succeeds.
        final String fileName = UUID.randomUUID().toString() + ".png";
        if (!NoteUtils.saveBitmapPng(mergeBitmap, fileName)) {
            return false;
        }
        FileUtils.deleteFile(MediaStoreUtils.getRoWritePath(note.getImageFileName()));
        note.setImageFileName(fileName);

        final List<DrawingPath> mainPathList = note.getOperationArray();
        // A curOprNo of 0 is taken to mean the main paths were never numbered, so they get 1 to n
        // in list order.
        if (note.getCurOprNo() == 0) {
            int index = 0;
            for (DrawingPath path : mainPathList) {
                path.setNumber(++index);
            }
        }
        final List<DrawingPath> appendPathList = new ArrayList<>();
        // Appended paths continue from the main list size. Example: 3 main paths and appended
        // notes with 2 and 4 paths give numbers 4 to 9, and curOprNo becomes 9.
        int oprNo = mainPathList.size();
        for (int i = 1; i < plainList.size(); i++) {
            final Note curAppend = plainList.get(i);
            final List<DrawingPath> pathList = curAppend.getOperationArray();
            for (DrawingPath path : pathList) {
                path.setNumber(++oprNo);
                // The copy keeps its number and point data and is moved onto the main note's uuid.
                final DrawingPath newPath = copyPath(path, note.getUuid(), true);
                appendPathList.add(newPath);
            }
            // Each appended note's row and image file are removed inside the loop, before the
            // copied paths are inserted.
            NoteDbHelper.removeNote(curAppend);
            FileUtils.deleteFile(MediaStoreUtils.getRoWritePath(curAppend.getImageFileName()));
        }

        // Only the copied paths are inserted; the main note's paths are already stored.
        DrawingPathDbHelper.insertDrawingPaths(appendPathList);
        note.setCurOprNo(oprNo);
        // If size is not initialized, calculate it.
        if (note.getSize() == 0) {
            long size = sumOperationSize(mainPathList);
            size += sumOperationSize(appendPathList);
            note.setSize(size);
        } else {
            // A size that was already known just gains the size of the appended paths.
            note.setSize(note.getSize() + sumOperationSize(appendPathList));
        }
        NoteDbHelper.saveNote(note);
        NoteDbHelper.clearDao();
        // The parent category's create date is updated for the merged note.
        CategoryDBHelper.updateCategoryCreateDate(note.getParentUuid());

        return true;
    }

    public static Bitmap renderNotesWithBackground(List<Note> plainList) {
        return renderNotes(plainList, true);
    }

    /**
     * Starts from the first note's image and draws each later note over it. Notes with
     * paint-type-4 paths are drawn from their paths, and the rest from their saved images. Any
     * missing image returns null. With withBackground, the note's background is composed under the
     * result.
     */
    public static Bitmap renderNotes(List<Note> plainList, boolean withBackground) {
        if (ListUtils.sizeOf(plainList) < MIN_MERGE_COUNT) {
            return null;
        }

        // Once a note with type 4 paths is found, the following notes are drawn from paths too.
        boolean containsMarker = false;
        final Note mainNote = plainList.get(0);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = true;
        // Equal densities mean the decode is not scaled.
        options.inDensity = 480;
        options.inTargetDensity = 480;
        Bitmap mainBitmap = BitmapFactory.decodeFile(MediaStoreUtils.getRoWritePath(
                mainNote.getImageFileName()), options);
        if (mainBitmap == null) {
            return null;
        }
        // The decoded image is copied to a mutable ARGB_8888 bitmap so canvas1 can draw on it.
        Bitmap result = mainBitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (result == null) {
            return null;
        }
        final Canvas canvas1 = new Canvas(result);
        DrawingHelper drawingHelper = new DrawingHelper();
        // Notes are drawn in list order, so later notes land on top of earlier ones.
        for (int i = 1; i < plainList.size(); i++) {
            final Note appendNote = plainList.get(i);
            final List<DrawingPath> pathList = appendNote.getOperationArray();
            for (DrawingPath path : pathList) {
                if (path.getPaintType() == 4) {
                    containsMarker = true;
                    break;
                }
            }
            if (containsMarker) {
                for (DrawingPath path : pathList) {
                    path.getPoints();
                }
                // A new 1080x1512 bitmap and its canvas go to DrawingHelper together with canvas1,
                // the canvas over the result.
                Bitmap bitmap = Bitmap.createBitmap(1080, 1512, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawingHelper.drawPathsToBitmap(pathList, bitmap, canvas, canvas1, null);
            } else {
                Bitmap appendBitmap = BitmapFactory.decodeFile(MediaStoreUtils.getRoWritePath(
                        appendNote.getImageFileName()), options);
                if (appendBitmap == null) {
                    return null;
                }
                // The appended image is drawn at the origin with no scaling, so it lines up only
                // when the sizes match.
                canvas1.drawBitmap(appendBitmap, 0, 0, paint);
            }
        }

        if (withBackground) {
            String bgFileName = mainNote.getBgFileName();
            // The composed background is copied to a mutable ARGB_8888 bitmap, and the strokes are
            // then drawn over it so they stay on top.
            Bitmap bitmap = composeBackgroundWithImage(mainNote.getBgImgType(), bgFileName, null)
                    .copy(Bitmap.Config.ARGB_8888, true);
            if (bitmap == null) {
                return null;
            }
            final Canvas c = new Canvas(bitmap);
            c.drawBitmap(result, 0, 0, paint);
            result = bitmap;
        }

        return result;
    }

    /**
     * Both images are decoded with default options. The appended one is drawn over the main one at
     * (0,0), and the main note's image file is overwritten. It returns false if either file fails
     * to decode.
     */
    public static boolean overlayImages(Note mainNote, Note appendNote) {
        String mainFile = MediaStoreUtils.getRoWritePath(mainNote.getImageFileName());
        String appendFile = MediaStoreUtils.getRoWritePath(appendNote.getImageFileName());
        Bitmap mainBitmap = BitmapFactory.decodeFile(mainFile);
        Bitmap appendBitmap = BitmapFactory.decodeFile(appendFile);
        if (mainBitmap == null || appendBitmap == null) {
            return false;
        }

        Bitmap bitmap = mainBitmap.copy(Bitmap.Config.ARGB_8888, true);
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(appendBitmap, 0, 0, paint);

        return saveBitmapPng(bitmap, mainNote.getImageFileName());
    }

    /**
     * Draws the paths with two new 1080x1512 bitmaps and returns a copy of the one whose canvas is
     * the fourth argument. It gives the note a new random image name but writes no file, so the
     * caller must save under that name.
     */
    public static Bitmap renderPathsToBitmap(Note note, List<DrawingPath> pathList) {
        DrawingHelper drawingHelper = new DrawingHelper();
        Bitmap bitmap1 = Bitmap.createBitmap(1080, 1512, Bitmap.Config.ARGB_8888);
        Canvas canvas1 = new Canvas(bitmap1);

        Bitmap bitmap2 = Bitmap.createBitmap(1080, 1512, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap2);

        drawingHelper.drawPathsToBitmap(pathList, bitmap1, canvas1, canvas, null);
        note.setImageFileName(UUID.randomUUID()
                .toString() + ".png");

        return bitmap2.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * With no background name it starts from a blank, transparent 1080x1512 bitmap; otherwise the
     * file is decoded and made mutable. The paths are drawn with the background canvas as the
     * fourth argument, and the background bitmap is saved. It returns the new file name, or "" if
     * decoding or saving fails.
     */
    public static String renderPathsToFile(List<DrawingPath> pathList, String bgFileName) {
        Bitmap background;
        if (TextUtils.isEmpty(bgFileName)) {
            background = Bitmap.createBitmap(1080, 1512, Bitmap.Config.ARGB_8888);
        } else {
            background = BitmapFactory.decodeFile(MediaStoreUtils.getRoWritePath(bgFileName));
            if (background == null) {
                return "";
            }
            background = background.copy(Bitmap.Config.ARGB_8888, true);
        }

        Bitmap
                foreground =
                Bitmap.createBitmap(1080, 1512, Bitmap.Config.ARGB_8888);
        Canvas backgroundCanvas = new Canvas(background);
        Canvas foregroundCanvas = new Canvas(foreground);

        DrawingHelper drawingHelper = new DrawingHelper();
        drawingHelper.drawPathsToBitmap(pathList, foreground, foregroundCanvas, backgroundCanvas,
                null);

        String fileName = UUID.randomUUID().toString() + ".png";
        if (saveBitmapPng(background, fileName)) {
            return fileName;
        } else {
            return "";
        }
    }

    public static boolean saveBitmap(Context context, Bitmap bitmap,
            String fileName) {
        if (bitmap == null) {
            LogUtils.error(TAG, "saveBitmap: bitmap is null");
            return false;
        }

        // Writes to filesDir/RoWrite and creates the folder if needed. A file with the same name
        // is overwritten.
        File file = new File(context.getFilesDir(), "RoWrite");
        if (FileUtils.createOrExistsDir(file)) {
            File item = new File(file, fileName);
            try (FileOutputStream out = new FileOutputStream(item)) {
                // PNG is lossless, so the quality value of 0 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
                out.flush();
                out.close();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * @return true if save successful, false otherwise.
     */
    public static boolean saveBitmapPng(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return false;
        }

        // Uses the application's filesDir, so no Context is needed. It returns false if the folder
        // can't be made or the write throws.
        File file = new File(AppGlobals.getApplication().getFilesDir(), "RoWrite");
        boolean ret = FileUtils.createOrExistsDir(file);
        if (ret) {
            File item = new File(file, path);
            try {
                FileOutputStream out = new FileOutputStream(item);
                bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
                ret = false;
            }
        }

        return ret;
    }

    @Nullable
    public static String saveStampBitmap(Context context, Bitmap bitmap, String noteId,
            String path) {
        if (bitmap == null) {
            LogUtils.error(TAG, "saveBitmap: bitmap is null");
            return null;
        }

        // Writes to filesDir/stamp/<noteId>/<path>, creating the folders if needed.
        String filepath = context.getFilesDir()
                .getAbsolutePath();
        File file = new File(filepath, "stamp");
        File fpath = new File(file, noteId);
        if (FileUtils.createOrExistsDir(fpath)) {
            File item = new File(fpath, path);
            try (FileOutputStream out = new FileOutputStream(item)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
                out.flush();
                out.close();

                // Returns the path relative to filesDir. Example: "/stamp/<noteId>/<path>", with
                // the leading slash kept. On failure it returns null.
                return item.getAbsolutePath()
                        .substring(filepath.length());
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public static boolean deleteCustomBackground(Context context, String imageName) {
        if (TextUtils.isEmpty(imageName)) {
            LogUtils.error(TAG, "deleteCustomBg: imageName is null");
            return false;
        }

        // The folder is created if absent. A file that doesn't exist makes delete() return false.
        File file = new File(context.getFilesDir(), "RoWrite");
        if (FileUtils.createOrExistsDir(file)) {
            File item = new File(file, imageName);
            return item.delete();
        }

        return false;
    }

    public static void setLastSavedPath(String path) {
        // lastSavedPath is shared with setLastSaved and clearLastSaved. This setter leaves
        // lastSavedName as it is.
        lastSavedPath = path;
    }

    public static void clearLastSavedPath() {
        lastSavedPath = null;
    }

    /**
     * volatile, so a write from one thread is seen by reads on other threads.
     */
    private static volatile String lastSavedPath;

    public static String getLastSavedPath() {
        return lastSavedPath;
    }

    public static void setLastSaved(String noteName, String fullPath) {
        lastSavedName = noteName;
        // Sets both fields; clearLastSavedPath, by contrast, clears only the path.
        lastSavedPath = fullPath;
    }

    public static void clearLastSaved() {
        lastSavedName = null;
        lastSavedPath = null;
    }

    public static String getLastSavedName() {
        return lastSavedName;
    }

    private static volatile String lastSavedName;

    private static volatile Pen currentPen;

    /**
     * Lists of 0 or 1 items are left as they are. Item 2 uses the ascending order with type-3
     * items moved to the end; any other value uses SORT_DEFAULT.
     */
    public static void sortGalleryItems(List<GalleryItem> list, int item) {
        if (ListUtils.sizeOf(list) <= 1) {
            return;
        }

        if (item == 2) {
            // Sort first.
            Collections.sort(list, GalleryItem.SORT_ASC);
            // Move items of type 3 to the end, and the former last item to the front if it is
            // of type 0.
            GalleryItem lastItem = list.get(list.size() - 1);

            int i = 0;
            while (list.get(0)
                    .getType() == 3) {
                list.add(list.remove(0));
                i++;

                // Stops after one full pass, so a list made only of type-3 items doesn't loop
                // forever.
                if (i == list.size()) {
                    break;
                }
            }

            if (lastItem != null && lastItem.getType() == 0) {
                list.remove(lastItem);
                list.add(0, lastItem);
            }
        } else {
            Collections.sort(list, GalleryItem.SORT_DEFAULT);
        }
    }

    public static void sortNotes(List<Note> list, int item) {
        // Sorts in place with orderComparator, the reverse of NoteSortComparator.
        Collections.sort(list, orderComparator);
    }

    public static String getBackgroundPath(Note note) {
        // Builds "<uid>/background/<bgFileName>", the form that isUserBackgroundPath recognises.
        return LoginHelper.getUid() + "/background/" + note.getBgFileName();
    }

    /**
     * Does nothing for an empty background name. The note's background name is cleared only if the
     * file existed and was deleted. Stamps are removed whenever clearStamp is set, even if the
     * file was missing.
     */
    public static void deleteBackgroundFile(Note note, boolean clearStamp) {
        if (!TextUtils.isEmpty(note.getBgFileName())) {
            String path = MediaStoreUtils.getRoWritePath(note.getBgFileName());
            File file = new File(path);
            if (file.exists()) {
                if (file.delete()) {
                    note.updateCustomBackground("");
                }
            }

            if (clearStamp) {
                StampDbHelper.deleteByNoteUuid(note.getUuid());
            }
        }
    }

    /**
     * Clear note.bgFileName if delete success.
     */
    public static void deleteBackground(Note note) {
        deleteBackgroundFile(note, true);
    }

    public static void copyBackground(Note from, Note to) {
        if (!TextUtils.isEmpty(from.getBgFileName())) {
            String oldPath = MediaStoreUtils.getRoWritePath(from.getBgFileName());
            // The copy keeps the extension under a new random name, so "bg.png" becomes
            // "<uuid>.png". With no dot, or a dot only at index 0, the whole name is used as the
            // suffix.
            int pos = from.getBgFileName().lastIndexOf(".");
            String suffix = from.getBgFileName();
            if (pos > 0) {
                suffix = from.getBgFileName().substring(pos);
            }
            String fileName = UUID.randomUUID() + suffix;
            String newPath = MediaStoreUtils.getRoWritePath(fileName);
            if (FileUtils.copyFile(oldPath, newPath)) {
                to.updateCustomBackground(fileName);
                to.setBgUpdateTime(from.getBgUpdateTime());
            }
            // Stamps are copied even when the file copy fails and the target's background is left
            // unchanged.
            StampDbHelper.copyStamps(from, to);
        }
    }

    public static String getFileName(String bgPath) {
        if (TextUtils.isEmpty(bgPath)) {
            return "";
        }

        // Takes the text after the last '/'. With no slash, lastIndexOf gives -1, so the whole
        // string is kept. Example: "u1/background/a.jpg" gives "a.jpg".
        return bgPath.substring(bgPath.lastIndexOf("/") + 1);
    }

    /**
     * Copies only the fields set here; the image name, operations, size and custom background file
     * are left as a new Note() has them. Pens are written to JSON with Gson, and the create date
     * comes from the date argument.
     */
    public static Note cloneNote(Note note, long date) {
        Note copy = new Note();
        copy.setMemo(note.getMemo());
        copy.setImportanceType(note.getImportanceType());
        copy.setNoteName(note.getNoteName());
        copy.setParentUuid(note.getParentUuid());
        copy.setCurrentPenType(note.getCurrentPenType());
        copy.setPenArray(new Gson().toJson(note.getPens()));
        copy.setCreateDate(date);
        copy.setSortTimestamp(note.getSortTimestamp());
        copy.updateBackgroundType(note.getBgImgType());
        copy.setStampListInfo(note.getStampListInfo());

        return copy;
    }

    public static DrawingPath copyPath(DrawingPath path, String noteUuid, boolean copyPointFiled) {
        final DrawingPath newPath = new DrawingPath();
        // After copyFrom, the copy is moved to noteUuid. Without copyPointFiled, its number is
        // reset to 0 and its point data dropped.
        newPath.copyFrom(path);
        newPath.setNoteUuid(noteUuid);
        if (!copyPointFiled) {
            newPath.setNumber(0);
            newPath.setPointBytes(null);
            newPath.setEncodedPoints(null);
        }

        return newPath;
    }

    /**
     * Each path is copied. Paths with a paint type other than 4 are reset to the default color,
     * type 0, alpha 255 and width 5, while type-4 paths keep their style. Only the copies are
     * changed, not the input list.
     */
    public static List<DrawingPath> copyPaths(List<DrawingPath> pathList) {
        final List<DrawingPath> plainPaths = new ArrayList<>();
        for (DrawingPath path : pathList) {
            final DrawingPath newPath = new DrawingPath();
            newPath.copyFrom(path);
            newPath.getPoints();
            if (4 != newPath.getPaintType()) {
                newPath.setPaintColor(DefaultColors.DEFAULT_PEN_COLOR);
                newPath.setPaintType(0);
                newPath.setPaintAlpha(0xFF);
                newPath.setPaintWidth(5.0f);
            }
            plainPaths.add(newPath);
        }

        return plainPaths;
    }

    public static Bitmap decodeBitmapSimple(String fileName) {
        return decodeBitmapInto(fileName, null);
    }

    /**
     * @param inBitmap inBitmap may be changed after this method. Do not reuse it after calling
     *                 this method.
     */
    @Nullable
    public static Bitmap decodeBitmapInto(String fileName, Bitmap inBitmap) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }

        Bitmap bitmap = null;
        if (isUserBackgroundPath(fileName)) {
            fileName = getFileName(fileName);
        }

        String path = MediaStoreUtils.getRoWritePath(fileName);
        if (FileUtils.isExists(path)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inBitmap = inBitmap;
            bitmap = BitmapFactory.decodeFile(path, options);
        } else {
            downloadBackground(fileName);
        }

        return bitmap;
    }

    private static void downloadBackground(final String path) {
        // An empty name starts no download.
        if (TextUtils.isEmpty(path)) {
            return;
        }

        // The current activity's lifecycle bounds the download, which is dropped when that
        // activity is destroyed.
        final BaseActivity activity =
                (BleBaseActivity) AppGlobals.getApplication().getCurrentActivity();
        Observable.create(new ObservableOnSubscribe<Boolean>() {

            @Override
            public void subscribe(
                    ObservableEmitter<Boolean> emitter) throws Exception {
                CosManager manager = CosManager.getInstance();
                // The bare name is turned into a remote path and downloaded into the RoWrite
                // folder on an IO thread; the result arrives on the main thread.
                String cosPath = manager.getBackgroundCosPath(path);
                String rootPath = MediaStoreUtils.getRoWriteDir();
                emitter.onNext(manager.download(cosPath, rootPath));
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(activity.<Boolean>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<Boolean>() {

                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        LogUtils.debug(TAG, "downloadBackground: accept: " + aBoolean);
                        // Only a successful download posts BackgroundPathEvent with the bare name,
                        // so listeners can load the file again.
                        if (aBoolean) {
                            LegacyRxBus.getInstance().post(new BackgroundPathEvent(path));
                        }
                    }
                }, new Consumer<Throwable>() {

                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Failures are only logged; callers got null or the placeholder earlier
                        // and get nothing more.
                        LogUtils.error(TAG, "downloadBackground onErro: " + throwable.getMessage());
                    }
                });
    }
}
