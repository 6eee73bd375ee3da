/*
 * Lists the notes that match a query, note type and parent folder, building on SalonActivity.
 * readIntentExtras takes the query and type from the intent, instance state keeps them across
 * recreation, and loadNotes runs the search and swaps each hit for its current database record.
 */
package com.calnefen.rydrawing.activity;

import android.os.Bundle;

import com.calnefen.rydrawing.db.NoteDbHelper;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.utils.NoteSearchUtils;

import java.util.List;
import java.util.ListIterator;

public class SearchedNoteNameSalonActivity extends SalonActivity {

    private static final String TAG = "SearchedNoteNameSalonActivity";

    /**
     * Note type passed to the search; 1 when the intent has no "type" extra.
     */
    private int mNoteType;

    private String mQuery;

    /**
     * Requires searchNotes to return a list that supports remove and set, because the list is
     * edited in place. Hits whose uuid finds no note, or whose status is 4, are dropped.
     */
    @Override
    protected List<Note> loadNotes() {
        List<Note> list = NoteSearchUtils.searchNotes(mQuery, mNoteType, mParentUuid);
        ListIterator<Note> listIterator = list.listIterator();
        while (listIterator.hasNext()) {
            // Replace each result with the current database copy, dropping missing or deleted notes
            Note n = NoteDbHelper.getNoteByUuid(listIterator.next().getUuid());
            if (n == null || n.getStatus() == 4) {
                listIterator.remove();
            } else {
                listIterator.set(n);
            }
        }
        return list;
    }

    @Override
    protected void readIntentExtras() {
        super.readIntentExtras();
        mNoteType = getIntent().getIntExtra("type", 1);
        mQuery = getIntent().getStringExtra("query");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Values are taken only when their keys are present; otherwise the values read from the
        // intent stay.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("type")) {
                mNoteType = savedInstanceState.getInt("type");
            }
            if (savedInstanceState.containsKey("query")) {
                mQuery = savedInstanceState.getString("query");
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same keys as the intent extras.
        outState.putInt("type", mNoteType);
        outState.putString("query", mQuery);
    }

}
