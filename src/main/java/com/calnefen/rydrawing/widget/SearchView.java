/*
 * Inflates the search row into itself and wires the clear button to the text field. The view's own
 * watcher shows the clear button while the field has text and hides it otherwise, whether the text
 * came from typing, setText or the clear button. Editor-action and text listeners are passed
 * straight on to the field. release hides the keyboard and removes only that own watcher.
 */
package com.calnefen.rydrawing.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnefen.rydrawing.note.R;

/**
 * The search screen's input: a search mark, the text field (the keyboard's action is "search")
 * and a button that clears the text, shown while there is text.
 */
public class SearchView extends LinearLayout {

    private final EditText editText;
    private final ImageView clearButton;
    /**
     * Runs after every text change, including ones set from code.
     */
    private final TextWatcher clearButtonWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // GONE takes the button out of the row's layout, not just out of sight.
            clearButton.setVisibility(s.length() > 0 ? VISIBLE : GONE);
        }
    };

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot is true, so the inflated views become this layout's children and
        // findViewById below finds them.
        LayoutInflater.from(context).inflate(R.layout.note_search_view, this, true);
        editText = findViewById(R.id.et_search);
        clearButton = findViewById(R.id.iv_search_clear);
        // Hidden at start because the watcher only runs on a change.
        clearButton.setVisibility(GONE);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the field runs the watcher, which hides this button.
                editText.setText("");
            }
        });
        editText.addTextChangedListener(clearButtonWatcher);
    }

    public void setText(CharSequence text) {
        editText.setText(text);
        // Puts the caret after the new text.
        editText.setSelection(editText.length());
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
        editText.clearFocus();
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        editText.setOnEditorActionListener(listener);
    }

    public void addTextChangedListener(TextWatcher watcher) {
        editText.addTextChangedListener(watcher);
    }

    public void removeTextChangedListener(TextWatcher watcher) {
        editText.removeTextChangedListener(watcher);
    }

    /** Lets go of the keyboard and of the view's own listener (the screen is closing). */
    public void release() {
        hideKeyboard();
        // Watchers added through addTextChangedListener stay on the field.
        editText.removeTextChangedListener(clearButtonWatcher);
    }
}
