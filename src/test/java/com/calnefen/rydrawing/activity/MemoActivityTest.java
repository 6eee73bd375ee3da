/*
 * Robolectric test of MemoActivity's result. OK and back both return the edited text under
 * KEY_MEMO with RESULT_OK, while close returns RESULT_CANCELED.
 */
package com.calnefen.rydrawing.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import com.calnefen.rydrawing.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MemoActivityTest {

    /**
     * Opens a fresh memo screen with the given text as its starting memo; null is also passed, for
     * a screen opened without one.
     */
    private MemoActivity open(String memo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MemoActivity.class)
                .putExtra(MemoActivity.KEY_MEMO, memo);
        return Robolectric.buildActivity(MemoActivity.class, intent).setup().get();
    }

    /**
     * Each of the three exits gets its own screen, because each exit finishes the screen it uses.
     */
    @Test
    public void editedMemoComesBackOnOkAndBackButNotOnClose() {
        MemoActivity ok = open("old");
        EditText field = ok.findViewById(R.id.et_memo);
        assertEquals("old", field.getText().toString());
        field.setText("buy paper");
        ok.findViewById(R.id.iv_ok).performClick();
        assertTrue(ok.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ok).getResultCode());
        assertEquals("buy paper", shadowOf(ok).getResultIntent().getStringExtra(MemoActivity.KEY_MEMO));

        MemoActivity back = open(null);
        ((EditText) back.findViewById(R.id.et_memo)).setText("kept");
        // Back saves just as OK does, even when the screen opened with no memo.
        back.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(back).getResultCode());
        assertEquals("kept", shadowOf(back).getResultIntent().getStringExtra(MemoActivity.KEY_MEMO));

        MemoActivity close = open("x");
        close.findViewById(R.id.iv_close).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(close).getResultCode());
    }
}
