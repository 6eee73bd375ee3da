/*
 * Robolectric test of renaming a note in EditorActivity. The note is stored first, the editor is
 * opened with the rename type and the note's uuid, and the saved name is read back from the
 * database.
 */
package com.calnefen.rydrawing.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.calnefen.rydrawing.ble.BoardTestSupport;
import com.calnefen.rydrawing.db.NoteDbHelper;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.note.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * A note's name edited as the gallery opens the editor (KEY_TYPE 0, the note's uuid); an empty
 * name is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {

    @Test
    public void noteRenamedAndAnEmptyNameRefused() {
        BoardTestSupport.start();
        Note note = new Note();
        note.setNoteName("old name");
        // Stored before the editor opens, because the editor receives only the uuid and loads the
        // note by it.
        NoteDbHelper.upsertNote(note);
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)
                        .putExtra(EditorActivity.EXTRA_TYPE, EditorActivity.TYPE_RENAME_NOTE)
                        .putExtra(EditorActivity.EXTRA_NOTE_DATA, note.getUuid())).setup().get();
        EditText name = editor.findViewById(R.id.name_editor);
        // The editor fills the field from the stored note.
        assertEquals("old name", name.getText().toString());

        // A name of whitespace only counts as empty, so save leaves the editor open.
        name.setText("  ");
        editor.findViewById(R.id.save_btn).performClick();
        assertFalse(editor.isFinishing());

        name.setText("shopping list");
        editor.findViewById(R.id.save_btn).performClick();
        // Lets the save's queued work finish before the screen and the database are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(editor.isFinishing());
        assertEquals("shopping list", NoteDbHelper.getNoteByUuid(note.getUuid()).getNoteName());
    }
}
