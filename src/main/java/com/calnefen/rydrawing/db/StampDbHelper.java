/*
 * Stores each note's stamp list as StampListInfo rows in greenDAO, together with stamp image files
 * kept in a per-note directory. Saving writes any bitmaps missing on disk and then inserts or
 * replaces the row, while copying, renaming and deleting move or remove both the files and the
 * row. A row whose bgUpdateTime differs from the note's is stale and is deleted instead of copied.
 * Reads take the class read lock and row writes take the write lock; file work runs outside the
 * lock except in deleteStampListInfo.
 */
package com.calnefen.rydrawing.db;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import app.db.DbHelper;
import com.google.gson.JsonArray;
import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.dao.DaoSession;
import com.calnefen.rydrawing.dao.StampListInfoDao;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.Stamp;
import com.calnefen.rydrawing.model.StampInfo;
import com.calnefen.rydrawing.model.StampListInfo;
import com.calnefen.rydrawing.utils.FileUtils;
import com.calnefen.rydrawing.utils.ListUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.MediaStoreUtils;
import com.calnefen.rydrawing.utils.NoteUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class StampDbHelper {

    private static final String TAG = "f";

    /**
     * Guards the StampListInfo rows. The views are public so callers can combine several calls
     * under one lock.
     */
    private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    public static final ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
    public static final ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();

    /**
     * Re-points the row from uuid to newUuid. Stored image paths are rewritten to the new folder
     * only if the stamp directory exists and its rename succeeds. Either way, the row is then
     * updated under the write lock, and a missing session shows up as a NullPointerException that
     * is only logged.
     */
    public static void changeUuid(String uuid, String newUuid) {
        StampListInfo srcStampListInfo = getStampListInfo(uuid);
        if (srcStampListInfo == null) {
            return;
        }
        srcStampListInfo.setNoteUuid(newUuid);

        File srcDir = new File(MediaStoreUtils.getStampPath(uuid));
        File destDir = new File(MediaStoreUtils.getStampPath(newUuid));
        if (srcDir.exists() && srcDir.renameTo(destDir)) {
            List<StampInfo> stampInfoList = srcStampListInfo.getStampInfoList();
            JsonArray result = new JsonArray();
            com.google.gson.Gson gson = new com.google.gson.Gson();
            for (StampInfo stampInfo : stampInfoList) {
                String imgPath = stampInfo.getImgPath();
                // the parent folder of the image is named after the note uuid
                String[] split = imgPath.split("/");
                split[split.length - 2] = newUuid;
                // Rejoining adds a slash after each part and the last slash is removed. So the
                // parts "", "a", "old", "x.png", with "old" replaced, become "/a/new/x.png", and
                // the empty first part restores the leading slash.
                StringBuilder pathSb = new StringBuilder();
                for (String s : split) {
                    pathSb.append(s).append("/");
                }
                pathSb.deleteCharAt(pathSb.lastIndexOf("/"));
                String pathNew = pathSb.toString();
                LogUtils.debug(TAG, "pathNew: " + pathNew);
                stampInfo.setImgPath(pathNew);

                // Each StampInfo is serialized back to JSON so the row's stored stamp text carries
                // the new paths.
                result.add(gson.toJsonTree(stampInfo, StampInfo.class));
            }
            srcStampListInfo.setStampInfos(result.toString());
        } else {
            LogUtils.error(TAG, "failed to rename directory: old: " + uuid + ", new: " + newUuid);
        }
        writeLock.lock();
        try {
            StampListInfoDao stampListInfoDao = getDao();
            stampListInfoDao.update(srcStampListInfo);
        } catch (NullPointerException e) {
            LogUtils.error(TAG, "changeUuid: e = " + e.getMessage());
        } finally {
            writeLock.unlock();
        }
    }


    /**
     * Copies src's stamps to dest only when src has a row whose bgUpdateTime equals the note's; a
     * stale row is deleted instead. Each stamp gets a new uuid, and its image is copied under a
     * new random file name into dest's folder. The new row keeps the source bgUpdateTime and a
     * null id, so insert creates a fresh row.
     */
    public static void copyStamps(@NonNull Note src, @NonNull Note dest) {
        StampListInfoDao stampListInfoDao = getDao();
        StampListInfo listInfo = StampDbHelper.getStampListInfo(src.getUuid());
        if (listInfo == null || isStale(listInfo, src.getBgUpdateTime())) {
            if (listInfo != null) {
                deleteIfStale(src.getUuid(), src.getBgUpdateTime());
            }
            return;
        }

        StampListInfo newStampListInfo = new StampListInfo(null, dest.getUuid(), null,
                listInfo.getBgUpdateTime());

        List<Stamp> stamps = listInfo.getStamps();
        for (Stamp stamp : stamps){
            stamp.setUuid(UUID.randomUUID().toString());
            String srcFileStr = stamp.getAbsoluteImgPath(AppGlobals.getApplication());
            String dstDir = MediaStoreUtils.getStampPath(dest.getUuid());
            FileUtils.createOrExistsDir(dstDir);
            File dstFile = new File(dstDir, UUID.randomUUID() + ".png");
            String destFileStr = dstFile.getAbsolutePath();
            LogUtils.debug(TAG, "dest: " + destFileStr);

            boolean copySuccess = FileUtils.copyFile(srcFileStr, destFileStr);
            if (copySuccess) {
                // Stores the path relative to the app files directory, which assumes the copy lies
                // under it. With a files dir of "/f" and a copy at "/f/s/a.png", the stored path
                // is "/s/a.png". A failed copy keeps the stamp's old path.
                String relativePath = destFileStr.substring(AppGlobals.getApplication().getFilesDir().getAbsolutePath().length());
                stamp.setImgPath(relativePath);
            }
        }
        newStampListInfo.setStamps(stamps);

        writeLock.lock();
        try {
            long insert = stampListInfoDao.insert(newStampListInfo);
            LogUtils.debug(TAG, "row id: " + insert);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Under the write lock, deletes the directory's files first, because File.delete only removes
     * an empty directory, then the directory, then the row. A missing session surfaces as a
     * NullPointerException that is only logged.
     */
    public static void deleteStampListInfo(@NonNull StampListInfo stampListInfo) {
        writeLock.lock();
        try {
            StampListInfoDao stampListInfoDao = getDao();
            File stampDir = new File(MediaStoreUtils.getStampPath(stampListInfo.getNoteUuid()));
            File[] files = stampDir.listFiles();
            if (files != null) {
                for (File image : files) {
                    image.delete();
                }
            }
            stampDir.delete();
            stampListInfoDao.delete(stampListInfo);
        } catch (NullPointerException e) {
            LogUtils.error(TAG, "delete: error = " + e.getMessage());
        } finally {
            writeLock.unlock();
        }
    }

    public static void deleteByNoteUuid(String noteUuid) {
        final StampListInfo stampListInfo = getStampListInfo(noteUuid);
        if (stampListInfo == null) {
            return;
        }
        deleteStampListInfo(stampListInfo);
    }

    /**
     * Deletes the image only when its full path lies inside the note's stamp directory, and then
     * removes that directory once it is empty.
     */
    public static void deleteStampImage(Stamp stamp) {
        String imgPath = new File(AppGlobals.getApplication().getFilesDir(), stamp.getImgPath()).getPath();
        String stampDir = MediaStoreUtils.getStampPath(stamp.getNoteUuid());
        if (imgPath.startsWith(stampDir)) {
            new File(imgPath).delete();

            /* delete the folder if it is empty */
            File stampDirFile = new File(stampDir);
            if (stampDirFile.list() != null && stampDirFile.list().length == 0){
                stampDirFile.delete();
            }
        }
    }

    /**
     * Rows are ordered by descending id and the first one is returned, so when a note has several
     * rows the newest wins. An empty uuid, no session or no rows all give null.
     */
    @Nullable
    public static StampListInfo getStampListInfo(@Nullable String note_uuid) {
        LogUtils.debug(TAG, "getStampListInfo: " + note_uuid);
        if (TextUtils.isEmpty(note_uuid)) {
            return null;
        }
        StampListInfoDao stampListInfoDao = getDao();
        if (stampListInfoDao == null) {
            return null;
        }
        List<StampListInfo> list;
        readLock.lock();
        try {
            list = stampListInfoDao.queryBuilder().where(StampListInfoDao.Properties.NoteUuid.eq(note_uuid)).orderDesc(StampListInfoDao.Properties.Id).list();
        } finally {
            readLock.unlock();
        }
        if (!ListUtils.isEmpty(list)) {
            return list.get(0);
        }
        return null;
    }

    @Nullable
    private static StampListInfoDao getDao() {
        DaoSession daoSession = DbHelper.getInstance().getDaoSession();
        if (daoSession != null) {
            return daoSession.getStampListInfoDao();
        }
        return null;
    }

    /**
     * Makes sure each stamp's image exists on disk. It then points infoOld, or a new StampListInfo
     * if infoOld is null, at uuid, sets bgUpdateTime to the current time, and inserts or replaces
     * the row.
     */
    public static StampListInfo saveStamps(Context context,
                                           @Nullable StampListInfo infoOld,
                                           String uuid,
                                           @NonNull List<Stamp> stampsNew) {
        StampListInfoDao stampListInfoDao = getDao();
        if (stampListInfoDao == null) {
            return null;
        }
        for (Stamp stamp : stampsNew) {
            String imgPath = stamp.getImgPath();
            LogUtils.debug(TAG, "original imgPath: " + imgPath);
            // Paths not starting with "/stamp" count as outside the app's stamp storage, so the
            // bitmap is written again under a new random name.
            if (TextUtils.isEmpty(imgPath) || !imgPath.startsWith("/stamp")) {
                LogUtils.debug(TAG, "image path does not start with drawing dir");
                String fileName = UUID.randomUUID().toString() + ".png";
                String pathNew = NoteUtils.saveStampBitmap(context, stamp.getBitmap(), uuid, fileName);
                stamp.setImgPath(pathNew);
                LogUtils.debug(TAG, "pathNew: " + pathNew);
            } else {
                // A path starting with "/stamp" is relative to the files directory. When that file
                // is missing, the bitmap is written back to the same path as a PNG, and a write
                // failure is only printed.
                File file = new File(context.getFilesDir(), imgPath);
                if (!file.exists()) {
                    try {
                        FileUtils.createOrExistsDir(file.getParent());
                        FileOutputStream out = new FileOutputStream(file);
                        stamp.getBitmap().compress(Bitmap.CompressFormat.PNG, 80, out);
                        out.flush();
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (infoOld == null) {
            infoOld = new StampListInfo();
        }
        infoOld.setNoteUuid(uuid);
        infoOld.setBgUpdateTime(System.currentTimeMillis());
        infoOld.setStamps(stampsNew);
        writeLock.lock();
        try {
            stampListInfoDao.insertOrReplace(infoOld);
        } finally {
            writeLock.unlock();
        }

        return infoOld;
    }

    /**
     * Copies dest's bgUpdateTime and stamp JSON onto an existing src and stores src. Without src,
     * dest itself is stored with its id cleared, so it becomes a new row. When a session exists,
     * dest is returned, not the stored src.
     */
    public static StampListInfo mergeStampListInfo(@Nullable StampListInfo src,
                                                   @NonNull StampListInfo dest) {
        StampListInfoDao stampListInfoDao = getDao();
        if (stampListInfoDao == null) {
            return null;
        }
        if (src != null) {
            src.setBgUpdateTime(dest.getBgUpdateTime());
            src.setStampInfos(dest.getStampInfos());
        } else {
            dest.setId(null);
            src = dest;
        }
        writeLock.lock();
        try {
            stampListInfoDao.insertOrReplace(src);
        } finally {
            writeLock.unlock();
        }

        return dest;
    }

    /**
     * A null info is never stale; otherwise any difference counts, so a row stamped 1000 checked
     * against a note time of 2000 is stale.
     */
    public static boolean isStale(StampListInfo stampListInfo, long bgUpdateTime) {
        return stampListInfo != null && stampListInfo.getBgUpdateTime() != bgUpdateTime;
    }

    /**
     * Removes the note's row and stamp files when the stored time no longer matches bgUpdateTime.
     */
    public static void deleteIfStale(String uuid, long bgUpdateTime) {
        StampListInfo stampListInfo = getStampListInfo(uuid);
        if (isStale(stampListInfo, bgUpdateTime)) {
            deleteStampListInfo(stampListInfo);
        }
    }
}
