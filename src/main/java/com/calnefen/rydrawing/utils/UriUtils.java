/*
 * Builds the Uri for places where the app writes images, videos, downloads and private files, adds
 * the absolute path where a file path exists, and packages both as a PathUri. The public media
 * helpers branch on the platform version. From API level Q they insert or look up a MediaStore row
 * and return only its Uri. From N up to Q they use a file under external storage shared through
 * FileProvider with AUTHORITY, and below N a plain file Uri. App-private files live under the
 * app's files directory and never go through MediaStore. hasUriScheme tells a Uri string apart
 * from a bare path.
 */
package com.calnefen.rydrawing.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.calnefen.rydrawing.model.PathUri;

import java.io.File;
import java.util.regex.Pattern;

public class UriUtils {

    private static final String TAG = "UriUtils";

    /**
     * Authority passed to FileProvider.getUriForFile; it has to equal the authority of the app's
     * FileProvider, or getUriForFile throws.
     */
    public static final String AUTHORITY = "com.calnefen.rydrawing.fileprovider";

    /**
     * Uri 的 Scheme 的正则.
     */
    private static final Pattern SCHEME_PATTERN = Pattern.compile("^[A-Za-z]+:");

    private UriUtils () {
    }

    /**
     * Returns the Uri of the Downloads row named displayName and creates the row under
     * Download/<directory> when none exists. MediaStore.Downloads and RELATIVE_PATH need API level
     * Q, which getPathUri checks before calling this.
     */
    public static Uri getOrInsertDownloadUri(Context context, String displayName, String directory, String mimeType) {

        //目录 创建在Downloads下
        String relativeLocation = Environment.DIRECTORY_DOWNLOADS + File.separator + directory;

        ContentResolver resolver = context.getContentResolver();

        ContentValues contentValues = new ContentValues();

        //文件名，带后缀的全名
        contentValues.put(MediaStore.Downloads.DISPLAY_NAME, displayName);

        contentValues.put(MediaStore.Downloads.MIME_TYPE, mimeType);

        contentValues.put(MediaStore.Downloads.RELATIVE_PATH, relativeLocation);

        Uri uri = null;
        String selection = MediaStore.Downloads.DISPLAY_NAME + " = ?";
        String[] selectionArgs = new String[]{displayName};
        // The lookup matches on display name alone. When a row is found, its id is appended to the
        // Downloads Uri and no row is inserted.
        Cursor c = resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
                selection, selectionArgs, null);
        if (c != null) {
            if (c.moveToFirst()) {
                long imageId = c.getLong(0);
                uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, imageId);
            }
            c.close();
        }

        if (uri == null) {
            // Only reached when no row matched; the new row gets the name, MIME type and relative
            // path set above.
            uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
        }

        return uri;
    }

    public static File getAppFile(Context context, String fileName, String directory) {
        // 默认文件目录
        File folder = new File(context.getFilesDir(), directory);
        // Creates the whole directory chain under the internal files directory before the File is
        // returned; the file itself is not created.
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return new File(folder, fileName);
    }

    public static PathUri getAppFilePathUri(Context context, String fileName, String directory) {

        File imageFile = getAppFile(context, fileName, directory);

        Uri imageUri = FileProvider.getUriForFile(context, AUTHORITY, imageFile);

        PathUri pathUri = new PathUri(imageUri);
        // Setting the absolute path here means callers of the app-file helpers get both a content
        // Uri and a path.
        pathUri.setAbsolutePath(imageFile.getAbsolutePath());

        return pathUri;
    }

    public static Uri insertImageToGallery(Context context, String fileName, String directory) {

        // The row is typed as PNG whatever the extension of fileName, and RELATIVE_PATH places it
        // under Pictures/<directory>.
        ContentValues values = new ContentValues();
        //描述
        values.put(MediaStore.Images.ImageColumns.DESCRIPTION, "RoWrite App image");
        //文件名，带后缀的全名
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName);
        //mimeType
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");

        //title
        values.put(MediaStore.Images.ImageColumns.TITLE, fileName);

        //目录创建在Pictures/下
        String relativePath = Environment.DIRECTORY_PICTURES + File.separator + directory;
        values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, relativePath);

        Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = context.getContentResolver();

        // Returns the new row's Uri; ContentResolver.insert gives null when no row is created.
        Uri uri = contentResolver.insert(externalUri, values);

        return uri;
    }

    private static Uri insertVideoToGallery(Context context, String fileName, String directory) {

        // Works like insertImageToGallery but for the video collection, with an MP4 type and
        // Movies/<directory> as the folder.
        ContentValues values = new ContentValues();
        //描述
        values.put(MediaStore.Video.VideoColumns.DESCRIPTION, "RoWrite App Video");
        //文件名，带后缀的全名
        values.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, fileName);
        //mimeType
        values.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4");

        //title
        values.put(MediaStore.Video.VideoColumns.TITLE, fileName);

        //目录创建在Movies/下
        String relativePath = Environment.DIRECTORY_MOVIES + File.separator + directory;
        values.put(MediaStore.Video.VideoColumns.RELATIVE_PATH, relativePath);

        Uri externalUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = context.getContentResolver();

        Uri uri = contentResolver.insert(externalUri, values);

        return uri;
    }

    public static PathUri getJpgPathUri(Context context, String fileName, String directory) {
        // Delegates to getPathUri, so from API level Q the file lands in Download/<directory> and
        // on earlier versions it goes to external storage.
        return getPathUri(context, fileName, directory, "image/jpeg");
    }

    public static PathUri getPdfPathUri(Context context, String fileName, String directory) {
        return getPathUri(context, fileName, directory, "application/pdf");
    }

    public static PathUri getTextPathUri(Context context, String fileName, String directory) {
        return getPathUri(context, fileName, directory, "text/plain");
    }

    /**
     * For example, on API level Q a call with "a.pdf" and "RoWrite" returns the Uri of the
     * Download/RoWrite row named a.pdf with no absolute path. From N up to Q it returns a
     * FileProvider Uri for <external storage>/RoWrite/a.pdf plus that path, and earlier versions
     * return a file Uri for the same path.
     */
    public static PathUri getPathUri(Context context, String fileName, String directory, String mimeType) {
        PathUri pathUri;
        int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.Q) {
            Uri uri = getOrInsertDownloadUri(context, fileName, directory, mimeType);
            pathUri = new PathUri(uri);
        } else {
            File imageFile = getExternalFile(fileName, directory);

            Uri imageUri;
            if (version >= Build.VERSION_CODES.N) {
                imageUri = FileProvider.getUriForFile(context, AUTHORITY, imageFile);
            } else {
                imageUri = Uri.fromFile(imageFile);
            }
            pathUri = new PathUri(imageUri);
            pathUri.setAbsolutePath(imageFile.getAbsolutePath());
        }
        return pathUri;
    }

    public static File getExternalFile(String fileName, String directory) {
        // Resolves directory against the external storage root and passes it to
        // FileUtils.createOrExistsDir before the File is returned.
        File destDir = new File(Environment.getExternalStorageDirectory(), directory);
        FileUtils.createOrExistsDir(destDir);
        return new File(destDir, fileName);
    }

    public static PathUri getDefaultImagePathUri(Context context, String fileName) {
        // "RoWrite" is the default folder name for images, videos and app files alike.
        return getImagePathUri(context, fileName, "RoWrite");
    }

    public static PathUri getImagePathUri(Context context, String fileName, String directory) {
        PathUri pathUri;
        int version = Build.VERSION.SDK_INT;
        // From API level Q every call inserts a new row, unlike getPathUri, which reuses a row
        // with the same name.
        if (version >= Build.VERSION_CODES.Q) {
            Uri uri = insertImageToGallery(context, fileName, directory);
            pathUri = new PathUri(uri);
        } else {
            File imageFile = getExternalFile(fileName, directory);

            if (version >= Build.VERSION_CODES.N) {
                Uri uri = FileProvider.getUriForFile(context, AUTHORITY, imageFile);
                pathUri = new PathUri(uri);
                pathUri.setAbsolutePath(imageFile.getAbsolutePath());
            } else {
                Uri uri = Uri.fromFile(imageFile);
                pathUri = new PathUri(uri);
                pathUri.setAbsolutePath(imageFile.getAbsolutePath());
            }
        }
        return pathUri;
    }

    public static PathUri getDefaultVideoPathUri(Context context, String fileName) {
        return getVideoPathUri(context, fileName, "RoWrite");
    }

    public static PathUri getVideoPathUri(Context context, String fileName, String directory) {
        PathUri pathUri;
        int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.Q) {
            // This inserts a new video row, so the result carries a Uri but no absolute path.
            Uri uri = insertVideoToGallery(context, fileName, directory);
            pathUri = new PathUri(uri);
        } else {
            File imageFile = getExternalFile(fileName, directory);

            Uri imageUri;
            if (version >= Build.VERSION_CODES.N) {
                imageUri = FileProvider.getUriForFile(context, AUTHORITY, imageFile);
            } else {
                imageUri = Uri.fromFile(imageFile);
            }
            pathUri = new PathUri(imageUri);
            pathUri.setAbsolutePath(imageFile.getAbsolutePath());
        }
        return pathUri;
    }

    public static PathUri getDefaultAppPathUri(Context context, String fileName) {
        return getAppPathUri(context, fileName, "RoWrite");
    }

    public static PathUri getAppPathUri(Context context, String fileName, String directory) {
        PathUri pathUri;
        // Both branches set the absolute path, so callers get it for app files on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            pathUri = getAppFilePathUri(context, fileName, directory);
        } else {
            File imageFile = getAppFile(context, fileName, directory);
            Uri uri = Uri.fromFile(imageFile);
            pathUri = new PathUri(uri);
            pathUri.setAbsolutePath(imageFile.getAbsolutePath());
        }
        return pathUri;
    }

    public static boolean hasUriScheme(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        } else {
            return SCHEME_PATTERN.matcher(path).find();
        }
    }

}
