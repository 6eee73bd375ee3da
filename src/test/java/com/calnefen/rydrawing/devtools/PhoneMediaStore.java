/*
 * A ContentProvider held in memory that records each inserted row and ties it to a file of
 * external storage at its RELATIVE_PATH and DISPLAY_NAME, creating the folders at insert. openFile
 * then opens that file for the app to write, and files() lists each row's file. Rows keep
 * insertion order and get ids from one counter shared by all tables. query keeps rows whose uri
 * starts with the given one and, with a selection, compares one column to the first argument;
 * update and delete change nothing and return 0.
 */
package com.calnefen.rydrawing.devtools;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's media store, which Robolectric does not have (the host's part, as the launcher):
 * each row an app inserts (Pictures/, Movies/, Download/ ...) is a file of the shared storage at
 * its RELATIVE_PATH and DISPLAY_NAME, which the app writes through openFile. Queries select on
 * one column ("COLUMN = ?").
 */
public class PhoneMediaStore extends ContentProvider {
  /**
   * Keyed by the uri that insert returns; insertion order carries through to files() and query
   * results.
   */
  private final Map<Uri, ContentValues> rows = new LinkedHashMap<>();
  /**
   * One counter for every table, so no two rows of this provider share an id.
   */
  private long lastId;

  /** The files that apps saved, as paths of the shared storage. */
  public List<File> files() {
    List<File> files = new ArrayList<>();
    for (ContentValues row : rows.values()) {
      files.add(file(row));
    }
    return files;
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public synchronized Uri insert(Uri table, ContentValues values) {
    Uri row = ContentUris.withAppendedId(table, ++lastId);
    // Stores a copy, so later changes to the caller's ContentValues do not alter the row.
    rows.put(row, new ContentValues(values));
    // Creates the folders now so that a later openFile for writing finds them.
    file(values).getParentFile().mkdirs();
    return row;
  }

  @Override
  public synchronized Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    MatrixCursor cursor = new MatrixCursor(projection);
    for (Map.Entry<Uri, ContentValues> row : rows.entrySet()) {
      // A row belongs to the queried table when its uri begins with the table's uri, as the row
      // uris are built from it at insert.
      boolean inTable = row.getKey().toString().startsWith(uri.toString());
      // The column is the text before "=", trimmed, e.g. "_display_name = ?" gives _display_name;
      // only selectionArgs[0] is compared, as a string.
      if (inTable && (selection == null || String.valueOf(selectionArgs[0])
          .equals(row.getValue().getAsString(selection.split("=")[0].trim())))) {
        Object[] values = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
          // _ID is not among the stored values, so it is parsed from the row uri's last segment.
          values[i] = MediaStore.MediaColumns._ID.equals(projection[i])
              ? ContentUris.parseId(row.getKey()) : row.getValue().get(projection[i]);
        }
        cursor.addRow(values);
      }
    }
    return cursor;
  }

  @Override
  public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    ContentValues row = rows.get(uri);
    if (row == null) {
      throw new FileNotFoundException("no such item: " + uri);
    }
    // parseMode turns the mode string ("r", "w", "rw" ...) into the flags for opening the row's
    // file.
    return ParcelFileDescriptor.open(file(row), ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public String getType(Uri uri) {
    ContentValues row = rows.get(uri);
    return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
  }

  private static File file(ContentValues row) {
    return new File(new File(Environment.getExternalStorageDirectory(),
        String.valueOf(row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))),
        row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
  }
}
