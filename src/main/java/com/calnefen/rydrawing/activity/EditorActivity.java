/*
 * One screen that either renames a note, renames a category, or creates a category from selected
 * notes, chosen by the EXTRA_TYPE extra. initData loads the target named in EXTRA_NOTE_DATA into
 * the editor, and the save button writes the typed name through the database helpers. The two
 * rename modes close right after saving. Create mode closes only once the note move emits, and
 * then sets result code 100.
 */
package com.calnefen.rydrawing.activity;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.db.CategoryDBHelper;
import com.calnefen.rydrawing.db.NoteDbHelper;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.ByteLengthFilter;
import com.calnefen.rydrawing.widget.ToastUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.List;

public class EditorActivity extends BleBaseActivity implements View.OnClickListener {
    private static final String TAG = "EditorActivity";

    /**
     * Holds a uuid string for the two rename types and a long[] of note ids for category creation.
     */
    public static final String EXTRA_TYPE = "KEY_TYPE";
    public static final String EXTRA_NOTE_DATA = "NOTE_DATA";
    public static final int TYPE_RENAME_NOTE = 0;
    public static final int TYPE_RENAME_CATEGORY = 1;
    public static final int TYPE_CREATE_CATEGORY = 2;

    ImageView cancelBtn;
    ImageView saveBtn;
    EditText nameEditor;
    private TextView titleTv;
    private int editorType;
    private InputMethodManager inputMethodManager;
    private Note note;
    private Category category;
    /**
     * Filled only in create mode, from the ids in EXTRA_NOTE_DATA; these notes are moved into the
     * new category.
     */
    private List<Note> notes;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_activity_editor);

        initViews();
        initData();
    }

    private void createCategory(String name) {
        // Only this path trims the name. The rename paths store the text as typed, so "  Work "
        // keeps its spaces there.
        Category category = new Category(name.trim());
        CategoryDBHelper.insertCategory(category);
        Observable<Boolean> disposable = NoteDbHelper.moveNotesToCategory(null, notes, category);
        if (disposable != null) {
            disposable.observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Boolean>() {
                        @Override public void accept(Boolean aBoolean) throws Exception {
                            // Result code 100 is set and the screen closes only when the move
                            // observable emits. If moveNotesToCategory returns null, the category
                            // is still inserted and the screen stays open.
                            setResult(100);
                            inputMethodManager.hideSoftInputFromWindow(nameEditor.getWindowToken(),
                                    0);
                            onBackPressed();
                        }
                    });
        }
    }

    private void initData() {
        // A missing extra means rename-note mode, the one type that leaves the layout's title text
        // unchanged.
        editorType = getIntent().getIntExtra(EXTRA_TYPE, TYPE_RENAME_NOTE);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        switch (editorType) {
            case TYPE_RENAME_NOTE:
                loadNote(getIntent().getStringExtra(EXTRA_NOTE_DATA));
                break;
            case TYPE_RENAME_CATEGORY:
                titleTv.setText(R.string.notelist_rename_view_rename);
                loadCategory(getIntent().getStringExtra(EXTRA_NOTE_DATA));
                break;
            case TYPE_CREATE_CATEGORY:
                titleTv.setText(R.string.notelist_rename_view_rename);
                long[] noteIds = getIntent().getLongArrayExtra(EXTRA_NOTE_DATA);
                // With no ids, this logs and returns before the delayed keyboard request is
                // posted.
                if (noteIds != null && noteIds.length > 0) {
                    loadNotes(noteIds);
                } else {
                    Log.e(TAG, "initData: error note data or notes data!!");

                    return;
                }
                break;
            default: break;
        }

        // The keyboard request is posted 200 ms later rather than made immediately.
        nameEditor.postDelayed(new Runnable() {
            @Override public void run() {
                inputMethodManager.showSoftInput(nameEditor, InputMethodManager.SHOW_FORCED);
            }
        }, 200);
    }

    private void loadNotes(long[] noteIds) {
        notes = NoteDbHelper.getNotesByIds(noteIds);
    }

    private void loadCategory(String categoryUuid) {
        category = CategoryDBHelper.getCategoryByUuid(categoryUuid);
        nameEditor.setText(category.getName());
        // Places the cursor after the loaded name so typing continues at its end.
        nameEditor.setSelection(category.getName().length());
    }

    private void loadNote(String noteUuid) {
        note = NoteDbHelper.getNoteByUuid(noteUuid);
        nameEditor.setText(note.getNoteName());
        nameEditor.setSelection(nameEditor.length());
    }

    private void initViews() {
        cancelBtn = findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(this);

        saveBtn = findViewById(R.id.save_btn);
        saveBtn.setOnClickListener(this);

        titleTv = findViewById(R.id.title);

        nameEditor = findViewById(R.id.name_editor);
        // Input is limited by ByteLengthFilter with a limit of 24.
        nameEditor.setFilters(
                new InputFilter[] {
                        new ByteLengthFilter(24)
                });
    }

    private void renameCategory(String newName) {
        // refreshCategory runs before setName, so nothing it changes on the object can replace the
        // new name before updateCategory saves it.
        CategoryDBHelper.refreshCategory(category);
        category.setName(newName);
        CategoryDBHelper.updateCategory(category);
    }

    private void renameNote(String newName) {
        NoteDbHelper.refreshNote(note);
        note.setNoteName(newName);
        NoteDbHelper.markModifiedAsync(note);

        Category category;
        // The category marked modified depends on where the note lives: a default note uses the
        // top favorite, otherwise its parent uuid is looked up, and no category is marked if none
        // is found.
        if (note.isDefault()) {
            category = CategoryDBHelper.getTopFavorite();
        } else {
            category = CategoryDBHelper.getByUuid(note.getParentUuid());
        }

        if (category != null) {
            CategoryDBHelper.setModifyStatus(category);
        }
    }

    @Override public void onBackPressed() {
        finish();
        overridePendingTransition(0, R.anim.note_up_slide_out);
    }

    @Override public void onClick(View v) {
        if (v.getId() == R.id.cancel_btn) {
            inputMethodManager.hideSoftInputFromWindow(nameEditor.getWindowToken(), 0);
            onBackPressed();
        } else if (v.getId() == R.id.save_btn) {
            String newName = nameEditor.getText().toString();
            // A name of only spaces, such as "   ", is rejected with a toast, and the screen stays
            // open.
            if (TextUtils.isEmpty(newName.trim())) {
                ToastUtil.makeToastFromResource(EditorActivity.this, R.string.notelist_rename_view_name_nil, Toast.LENGTH_LONG)
                        .show();
            } else {
                switch (editorType) {
                    case TYPE_RENAME_CATEGORY:
                        renameCategory(newName);
                        inputMethodManager.hideSoftInputFromWindow(nameEditor.getWindowToken(), 0);
                        onBackPressed();
                        break;
                    case TYPE_CREATE_CATEGORY:
                        // No close here; createCategory closes the screen itself once the notes
                        // have been moved.
                        createCategory(newName);
                        break;
                    case TYPE_RENAME_NOTE:
                        renameNote(newName);
                        inputMethodManager.hideSoftInputFromWindow(nameEditor.getWindowToken(), 0);
                        onBackPressed();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Hides the keyboard before pausing, so it is not left open after leaving this screen.
        inputMethodManager.hideSoftInputFromWindow(nameEditor.getWindowToken(), 0);
        super.onPause();
    }
}
