/*
 * Builds paths under the app's internal files directory and registers saved images and videos with
 * the system media store. saveBitmap gets a target Uri from UriUtils and compresses the bitmap
 * into it. Only below Android Q does it also insert a MediaStore image row and send a
 * media-scanner broadcast, while insertVideo always does both. The path helpers read the files
 * directory from AppGlobals, so the application must be set there before they are called.
 */
package com.calnefen.rydrawing.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.MediaStore;

import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.model.PathUri;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class MediaStoreUtils {


    private MediaStoreUtils() {
    }

    /**
     * Only the path is built; the RoWrite directory is not created here.
     */
    public static String getRoWriteDir() {
        File roWrite = new File(AppGlobals.getApplication().getFilesDir(), "RoWrite");
        return roWrite.getAbsolutePath();
    }

    public static File getRoWriteFile(String name) {
        return new File(getRoWritePath(name));
    }

    public static String getRoWritePath(String name) {
        return String.format("%s/%s/%s", AppGlobals.getApplication().getFilesDir(), "RoWrite", name);
    }

    /**
     * Same layout as getRoWritePath but under the stamp folder; name is appended as given.
     */
    public static String getStampPath(String name) {
        return String.format("%s/%s/%s", AppGlobals.getApplication().getFilesDir(), "stamp", name);
    }


    /**
     * The same time is used for taken, modified and added, with modified and added in seconds. DATA carries the absolute path.
     */
    private static ContentValues buildVideoValues(PathUri pathUri, String title, long timeMillis) {
        ContentValues videoContentValues = new ContentValues();
        videoContentValues.put(MediaStore.Video.Media.TITLE, title);
        videoContentValues.put(MediaStore.Video.Media.DISPLAY_NAME, title);
        videoContentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        videoContentValues.put(MediaStore.Video.Media.DATE_TAKEN, timeMillis);
        videoContentValues.put(MediaStore.Video.Media.DATE_MODIFIED, timeMillis / 1000);
        videoContentValues.put(MediaStore.Video.Media.DATE_ADDED, timeMillis / 1000);
        videoContentValues.put(MediaStore.Video.Media.DATA, pathUri.getAbsolutePath());
        return videoContentValues;
    }

    /**
     * Registers a file already written at imagePath, tagged image/jpeg for ".jpg" paths and image/png otherwise.
     */
    public static final void insertImage(ContentResolver cr, String imagePath, String name, String description) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, name);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        // Any path not ending in lowercase .jpg, including a null path, is tagged image/png.
        values.put(MediaStore.Images.Media.MIME_TYPE,
                imagePath != null && imagePath.endsWith(".jpg") ? "image/jpeg" : "image/png");
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Images.Media.DATA, imagePath);

        // 将图片插入系统相册
        cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * type 0 writes a JPEG at quality 100 under RoWrite/pictures/jpg. Any other value writes a PNG
     * under RoWrite/pictures/png, with a name such as RoWrite_png_ followed by the timestamp and
     * .png.
     */
    public static void saveBitmap(Context context, Bitmap bitmap, int type) {
        StringBuilder directory = new StringBuilder(64);
        directory.append("RoWrite");
        directory.append(File.separator);
        directory.append("pictures");
        String fileName;
        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
        if (type == 0) {//jpg
            format = Bitmap.CompressFormat.JPEG;
            directory.append(File.separator);
            directory.append("jpg");
            fileName = "RoWrite_" + "jpg" + "_" + CommonUtils.getCurrentTimestamp() + ".jpg";
        } else {//png
            directory.append(File.separator);
            directory.append("png");

            fileName = "RoWrite_" + "png" + "_" + CommonUtils.getCurrentTimestamp() + ".png";
        }
        PathUri pathUri = UriUtils.getImagePathUri(context, fileName, directory.toString());
        // If the resolver returns no stream, nothing is compressed. An IOException is printed and
        // returns before any media-store registration.
        try (OutputStream out = context.getContentResolver().openOutputStream(pathUri.getUri())) {
            if (null != out) {
                // 压缩图片大小
                bitmap.compress(format, 100, out);
                out.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // Below Q the file is registered by its absolute path and a scan of its Uri is requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            insertImage(context.getContentResolver(), pathUri.getAbsolutePath(), fileName, "rowrite image");
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, pathUri.getUri()));
        }
    }

    public static void insertVideo(Context context, PathUri pathUri, String title) {
        ContentResolver contentResolver = context.getContentResolver();
        // One current time feeds all date columns, and the scan broadcast is sent with the
        // PathUri's Uri after the row is inserted.
        ContentValues contentValues = buildVideoValues(pathUri, title, System.currentTimeMillis());
        contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, pathUri.getUri()));
    }
}
