/*
 * Edits a memo string that is passed in and returned under KEY_MEMO. Confirming or pressing back
 * puts the current text into the launching intent and returns RESULT_OK with that intent; closing
 * returns RESULT_CANCELED with no data. Each time the window gains focus, a delayed task focuses
 * the field, moves the cursor to the end and shows the soft keyboard.
 */
package com.calnefen.rydrawing.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.helpers.Analytics;

public class MemoActivity extends BaseActivity implements View.OnClickListener {
    public static final int REQUEST_CODE = 2233;
    public static final String KEY_MEMO = "key_memo";
    private ImageView closeView;
    private ImageView okView;
    private EditText memoEditText;
    /**
     * Main-looper handler that holds the delayed focus task; its pending callbacks are removed in
     * onDestroy.
     */
    private Handler handler;
    private static final int FOCUS_DELAY_MS = 700;

    public MemoActivity() {
        handler = new Handler(Looper.getMainLooper());
    }

    private void initData() {

    }

    private void initViews() {
        closeView = findViewById(R.id.iv_close);
        okView = findViewById(R.id.iv_ok);
        memoEditText = findViewById(R.id.et_memo);
        String memo = getIntent().getStringExtra(KEY_MEMO);
        // A missing extra becomes an empty memo, so the text field never receives null.
        if (memo == null) {
            memo = "";
        }
        memoEditText.setText(memo);

        closeView.setOnClickListener(this);
        okView.setOnClickListener(this);

    }

    @Override
    public void onBackPressed() {
        Intent intent = getIntent();
        intent.putExtra(KEY_MEMO, memoEditText.getText().toString());
        setResult(RESULT_OK, getIntent());
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_ok) {
            String memo = memoEditText.getText().toString();
            // An empty memo on confirm is logged as a deletion, but the empty string is still
            // returned with RESULT_OK.
            Analytics.getInstance().logEvent(memo.isEmpty() ? "delete_memo" : "tap_gallery_memo_save");
            Intent intent = getIntent();
            intent.putExtra(KEY_MEMO, memo);
            setResult(RESULT_OK, getIntent());
            finish();
        } else if (view.getId() == R.id.iv_close) {
            Analytics.getInstance().logEvent("tap_gallery_memo_cancel");
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_activity_memo);
        initData();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Drops a pending focus task so that it cannot touch the views after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // Runs FOCUS_DELAY_MS after every focus gain. Focus and the cursor move happen only if
            // the field lacks focus, but the keyboard is requested every time.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!memoEditText.isFocused()) {
                        memoEditText.requestFocus();
                        memoEditText.setSelection(memoEditText.getText().length());
                        memoEditText.setFocusableInTouchMode(true);
                    }
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(memoEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            }, FOCUS_DELAY_MS);
        }
    }
}
