/*
 * Builds and saves a note from a raw board byte buffer. The public createNote does its setup on
 * the caller's thread: it parses the bytes into points, picks the top favorite category, sets the
 * importance and bumps the note order. It then hands the rest to an RxJava io thread. There the
 * points are replayed into a NoteHelper, the rendered bitmap is written as a PNG under the app's
 * files directory, the note and its drawing paths go to the database, and the finished note is
 * posted on RxBus. The singleton's mCategoryUuid is written on the caller's thread and read on the
 * worker thread.
 */
package com.calnefen.rydrawing.model;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.calnefen.drawinglib.data.PointData;
import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.db.CategoryDBHelper;
import com.calnefen.rydrawing.db.DrawingPathDbHelper;
import com.calnefen.rydrawing.db.NoteDbHelper;
import com.calnefen.rydrawing.utils.FileUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.NoteOrderHelper;
import com.calnefen.rydrawing.utils.NoteUtils;
import com.calnefen.rydrawing.utils.helpers.Analytics;

import app.data.model.NoteData;
import app.data.model.RxBus;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class NoteManager {

    private static final String TAG = "NoteManager";

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile NoteManager sInstance;
    /**
     * Category whose create date is refreshed after a save. It is only overwritten when a top
     * favorite exists, so with none it keeps the value from an earlier call, or null before any.
     */
    private String mCategoryUuid;

    private NoteManager() {
    }

    /**
     * Copies a point one time unit later, so the lift point appended in createNote follows the
     * last real sample; time 1000 gives 1001.
     */
    private PointData.Point copyPoint(final PointData.Point point) {
        PointData.Point copyPoint = new PointData.Point();
        copyPoint.x = point.x;
        copyPoint.y = point.y;
        copyPoint.time = point.time + 1;
        copyPoint.pressure = point.pressure;
        return copyPoint;
    }

    public static NoteManager getInstance() {
        if (sInstance == null) {
            synchronized (NoteManager.class) {
                if (sInstance == null) {
                    sInstance = new NoteManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns silently when the bytes are null or cannot be parsed into a point list. Important
     * notes get importance type 1 and an analytics event; all others get type 2.
     */
    public void createNote(byte[] boardBytes, final boolean isImportant) {
        if (boardBytes == null) {
            return;
        }
        final List<PointData.Point> sPoints = BleManager.getInstance().getDrawingManager().parseRawDataToPointList(boardBytes);
        if (sPoints == null) {
            return;
        }
        Category category = CategoryDBHelper.getTopFavorite();
        if (category != null) {
            mCategoryUuid = category.getUuid();
        }

        final Note note = new Note();
        if (isImportant) {
            Analytics.getInstance().markNoteCreated();
        }
        note.setImportanceType(isImportant ? 1 : 2);
        // The order counter is bumped here on the caller's thread, before and regardless of
        // whether the background save succeeds.
        NoteOrderHelper.incrementNoteOrder();

        // The observable emits nothing; it only runs the private createNote on an io scheduler
        // thread, so this method returns before the note is saved.
        Observable.create(new ObservableOnSubscribe<List<PointData.Point>>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<List<PointData.Point>> emitter) throws Exception {
                LogUtils.debug(TAG, Thread.currentThread().getName());
                createNote(note, sPoints);
            }
        }).subscribeOn(Schedulers.io())
                .subscribe();
    }


    /**
     * Uses the default pens and replays every point into a NoteHelper to get the bitmap and paths.
     * It then writes the image, inserts the note and paths, and posts the result. Nothing is
     * stored or posted if the files directory cannot be created.
     */
    private void createNote(final Note note, final List<PointData.Point> sPoints) {

        final NoteData noteData = new NoteData();
        final String noteUuid = note.getUuid();
        List<Pen> mPenList = DefaultPenUtils.setUpDefaultPens();
        Pen currentPen = DefaultPenUtils.getDefaultPen();
        NoteHelper helper = new NoteHelper(noteUuid, currentPen);
        note.setCurrentPenType(currentPen.getType());

        //补一个抬笔点
        int length = sPoints.size();
        // A pen-up point is appended only when there are two or more points and the last one still
        // has pressure. Pressure 120 at time 500 adds a copy with pressure 0 at time 501. The
        // parsed list itself is extended.
        if (length > 1 && 0 != sPoints.get(length - 1).pressure) {
            PointData.Point endPoint = copyPoint(sPoints.get(length - 1));
            endPoint.pressure = 0;
            sPoints.add(endPoint);
        }
        for (int j = 0; j < sPoints.size(); j++) {
            PointData.Point point = sPoints.get(j);
            helper.onBoardDrawing(point.x, point.y, point.pressure, point.time);
        }

        // A fresh random name per note keeps image files from overwriting each other.
        String bitmapName = UUID.randomUUID().toString() + ".png";
        File rootPath = new File(AppGlobals.getApplication().getFilesDir(), "RoWrite");
        if (FileUtils.createOrExistsDir(rootPath)) {
            File bitmapFile = new File(rootPath, bitmapName);
            Bitmap bitmap = helper.getBitmap();
            try {
                FileOutputStream fos = new FileOutputStream(bitmapFile);
                // PNG is lossless, so the quality value 80 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
                fos.close();
            } catch (IOException e) {
                // A write failure is printed and the note is neither stored nor posted.
                e.printStackTrace();
                return;
            }

            note.setImageFileName(bitmapName);
            note.setPenArray(new Gson().toJson(mPenList));

            ArrayList<DrawingPath> paths = helper.getPaths();
            // The operation counter starts at the number of replayed paths, and the size is summed
            // over those paths.
            note.setCurOprNo(paths.size());
            note.setSize(NoteUtils.sumOperationSize(paths));
            //write data to db
            NoteDbHelper.insertNote(note);
            DrawingPathDbHelper.insertDrawingPaths(paths);
            if (mCategoryUuid != null) {
                CategoryDBHelper.updateCategoryCreateDate(mCategoryUuid);
            }
            noteData.note = note;
            RxBus.getInstance().post(noteData);
        }
    }

}
