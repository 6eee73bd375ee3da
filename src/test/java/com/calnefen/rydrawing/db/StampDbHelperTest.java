/*
 * Tests the stamp store end to end. Stamps with bitmaps are saved with their images written under
 * the note's folder in the app's files, and saving the read-back stamps, which have no bitmaps,
 * keeps the same paths. Copying to another note duplicates the images under the copy's uuid, and
 * deleting a stamp image removes its file.
 */
package com.calnefen.rydrawing.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.Stamp;
import com.calnefen.rydrawing.model.StampListInfo;

import java.io.File;
import java.util.Collections;
import java.util.List;

import app.db.DbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StampDbHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void stampsOfANoteAreSavedAndCopied() {
        DbHelper.getInstance().initDatabase(context, "stamps.db");
        Note note = new Note();
        Stamp stamp = new Stamp(new Matrix(), Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        stamp.setNoteUuid(note.getUuid());

        // There is no earlier stamp info for the note, so null is passed; the returned info is
        // passed to the next save and supplies the background time for the copy.
        StampListInfo saved = StampDbHelper.saveStamps(context, null, note.getUuid(),
                Collections.singletonList(stamp));
        String path = stamp.getImgPath();
        assertTrue(path.startsWith("/stamp/" + note.getUuid() + "/"));
        assertTrue(new File(context.getFilesDir(), path).exists());

        // Saving the stamps read back (no bitmap) keeps their stored images.
        List<Stamp> readBack = StampDbHelper.getStampListInfo(note.getUuid()).getStamps();
        StampDbHelper.saveStamps(context, saved, note.getUuid(), readBack);
        // The stored path is expected to be unchanged, so no new image was written for a stamp
        // without a bitmap.
        assertEquals(path, StampDbHelper.getStampListInfo(note.getUuid()).getStamps().get(0).getImgPath());

        // A copy of the note (same background time) gets its own copies of the images.
        note.setBgUpdateTime(saved.getBgUpdateTime());
        Note copy = new Note();
        StampDbHelper.copyStamps(note, copy);
        // The copy's stamps are read by the copy's own uuid, so copyStamps stores them under that
        // note.
        Stamp copied = StampDbHelper.getStampListInfo(copy.getUuid()).getStamps().get(0);
        assertTrue(copied.getImgPath().startsWith("/stamp/" + copy.getUuid() + "/"));
        assertTrue(new File(context.getFilesDir(), copied.getImgPath()).exists());

        // The read-back stamp still holds the original path, so deleting through it removes the
        // first note's image file.
        StampDbHelper.deleteStampImage(readBack.get(0));
        assertFalse(new File(context.getFilesDir(), path).exists());
    }
}
