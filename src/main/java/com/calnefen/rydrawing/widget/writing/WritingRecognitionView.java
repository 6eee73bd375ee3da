package com.calnefen.rydrawing.widget.writing;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * The drawing screen's panel of recognised text: the text, which the user may edit, and a busy
 * indicator while a recognition runs. The panel appears when it is given text or starts a
 * recognition (reset) and goes when its text is cleared. Tapping its busy row switches between
 * real-time recognition (expanded: each stroke's text shown alone) and appending.
 */
public class WritingRecognitionView extends LinearLayout {

    private final EditText textView;

    private final ProgressBar busyView;

    private RecognitionListener listener;

    /**
     * True while text is being set from code, so the edit listener hears only the user.
     */
    private boolean settingText;

    private boolean expanded;

    private boolean guideShown;

    public WritingRecognitionView(Context context) {
        this(context, null);
    }

    public WritingRecognitionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        busyView = new ProgressBar(context);
        busyView.setVisibility(GONE);
        busyView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                expanded = !expanded;
            }
        });
        addView(busyView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        textView = new EditText(context);
        textView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!settingText && listener != null) {
                    listener.onTextChanged(s.toString());
                }
            }
        });
        textView.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE && listener != null) {
                listener.onTextConfirmed(getPanelText());
            }
            return false;
        });
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setVisibility(GONE);
    }

    public void setWritingRecognitionListener(RecognitionListener listener) {
        this.listener = listener;
    }

    public String getPanelText() {
        return textView.getText().toString();
    }

    public void setPanelText(String text) {
        settingText = true;
        textView.setText(text);
        settingText = false;
        show();
    }

    /**
     * Empties the panel and takes it away.
     */
    public void clearText() {
        settingText = true;
        textView.setText("");
        settingText = false;
        busyView.setVisibility(GONE);
        setVisibility(GONE);
    }

    /**
     * A recognition starts: the panel shows its busy row.
     */
    public void reset() {
        busyView.setVisibility(VISIBLE);
        show();
    }

    /**
     * The recognition ended: the busy row goes, the text stays.
     */
    public void showResult() {
        busyView.setVisibility(GONE);
        show();
    }

    /**
     * Real-time recognition is on.
     */
    public void showResultPanel() {
        expanded = true;
        show();
    }

    /**
     * Real-time recognition is off: new text is appended to what is there.
     */
    public void collapse() {
        expanded = false;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * True while a recognition runs.
     */
    public boolean isShowing() {
        return busyView.getVisibility() == VISIBLE;
    }

    /**
     * Ends the editing of the text and puts the keyboard away.
     */
    public void hidePanel() {
        textView.clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    /**
     * Closes what the panel has open over it: the text's editing.
     */
    public void dismiss() {
        hidePanel();
    }

    public void refresh() {
        requestLayout();
        invalidate();
    }

    private void show() {
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
            if (!guideShown && listener != null) {
                guideShown = true;
                listener.onShowGuide();
            }
        }
    }

    /**
     * What the panel tells its screen: the user edited the text, confirmed it (the keyboard's done
     * key), and the panel came up for the first time (its guide). The screen also takes the text
     * shared and the text finished with; this panel has no control of its own that gives them.
     */
    public interface RecognitionListener {
        void onTextChanged(String text);

        void onTextConfirmed(String text);

        void onTextShared(String text);

        void onShowGuide();

        void onLanguageSelected(String text);
    }
}
