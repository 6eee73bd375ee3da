/*
 * Runs DbHelper against Robolectric's file system. The first test checks that each uid's database
 * is separate and that databaseExists reports only opened files. The second builds a version 1
 * file by hand and checks that opening it through the helper upgrades it without losing rows.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.calnefen.rydrawing.dao.NoteDao;
import com.calnefen.rydrawing.model.Note;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

    /**
     * The Robolectric application, which also provides the storage the database files live in.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void eachUserKeepsTheNotesOfTheirOwnDatabase() {
        // The application has started the helper; each uid gets its own hashed file.
        DbHelper dbHelper = DbHelper.getInstance();
        String first = DbHelper.getDatabaseName("1001");
        String second = DbHelper.getDatabaseName("1002");
        assertNotEquals(first, second);

        Note note = new Note();
        note.setNoteName("first user's note");
        dbHelper.initDatabase(context, first).getNoteDao().insert(note);

        // The second uid's database is a different file, so the first user's insert is not in it.
        assertEquals(0, dbHelper.initDatabase(context, second).getNoteDao().count());
        NoteDao noteDao = dbHelper.initDatabase(context, first).getNoteDao();
        assertEquals("first user's note", noteDao.queryBuilder().unique().getNoteName());
        assertTrue(DbHelper.databaseExists(context, first));
        // "1003" was never opened through initDatabase, so no file exists for it.
        assertFalse(DbHelper.databaseExists(context, DbHelper.getDatabaseName("1003")));
    }

    @Test
    public void upgradeKeepsTheRowsOfTheTablesOfTheOldVersion() {
        // A version 1 database: NOTE and DRAWING_PATH with fewer columns than now.
        SQLiteDatabase old = context.openOrCreateDatabase("old.db", Context.MODE_PRIVATE, null);
        // Only the columns the old schema had; the newer ones must be added by the upgrade.
        old.execSQL("CREATE TABLE NOTE (_id INTEGER PRIMARY KEY, UUID TEXT, NOTE_NAME TEXT)");
        old.execSQL("CREATE TABLE DRAWING_PATH (_id INTEGER PRIMARY KEY, NOTE_UUID TEXT)");
        ContentValues row = new ContentValues();
        row.put("UUID", "u1");
        row.put("NOTE_NAME", "kept");
        old.insert("NOTE", null, row);
        // Version 1 makes the helper run its upgrade path on the next open.
        old.setVersion(1);
        old.close();

        // Opened by the plain file name, not getDatabaseName, so the hand-made file is the one
        // upgraded.
        NoteDao noteDao = DbHelper.getInstance().initDatabase(context, "old.db").getNoteDao();
        Note note = noteDao.queryBuilder().unique();
        assertEquals("kept", note.getNoteName());
        assertEquals("u1", note.getUuid());
        // A column absent in version 1 reads as 0 for rows carried over.
        assertEquals(0, note.getStatus());
    }
}
