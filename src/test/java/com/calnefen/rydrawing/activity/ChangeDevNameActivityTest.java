/*
 * Checks renaming a connected board through ChangeDevNameActivity, with BoardTestSupport starting
 * the board and connecting it before the screen opens. A saved name comes back as RESULT_OK with
 * the name in the result extra and becomes the connected device's display name. A name containing
 * an emoji is refused with a toast, and the board keeps its name.
 */
package com.calnefen.rydrawing.activity;

import static com.calnefen.rydrawing.ble.BoardTestSupport.connect;
import static com.calnefen.rydrawing.ble.BoardTestSupport.idle;
import static com.calnefen.rydrawing.ble.BoardTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.ble.BoardTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChangeDevNameActivityTest {

    /** The rename screen of the connected board, opened with its name. */
    private static ChangeDevNameActivity renameScreen() {
        // The board must be started and connected first, because the screen is opened with the
        // connected board's current name in EXTRA_CUSTOM_DEV_NAME.
        BoardTestSupport.start();
        connect();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChangeDevNameActivity.class)
                .putExtra(ChangeDevNameActivity.EXTRA_CUSTOM_DEV_NAME, RyDrawingManager.BOARD_NAME);
        return start(ChangeDevNameActivity.class, intent).get();
    }

    @Test
    public void theBoardIsRenamedAndTheNameComesBack() {
        ChangeDevNameActivity screen = renameScreen();

        ((EditText) screen.findViewById(R.id.rename_edit)).setText("Desk board");
        screen.findViewById(R.id.save_btn).performClick();
        // idle(50) from BoardTestSupport runs the pending work of the save before the result is
        // read.
        idle(50);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Desk board", shadowOf(screen).getResultIntent()
                .getStringExtra(ChangeDevNameActivity.EXTRA_CUSTOM_DEV_NAME));
        assertEquals("Desk board", BleManager.getInstance().getConnectedBleDevice().getDisplayName());
    }

    @Test
    public void aNameWithCharactersABoardCannotShowIsRefusedWithTheNameAskedFor() {
        ChangeDevNameActivity screen = renameScreen();

        ((EditText) screen.findViewById(R.id.rename_edit)).setText("Desk \uD83D\uDE00");
        // The text ends in a single character outside the Basic Multilingual Plane, written as one
        // surrogate pair.
        screen.findViewById(R.id.save_btn).performClick();
        idle(50);

        // The refusal text is read from the message TextView in the toast's view.
        assertEquals("Enter a name for the board", ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.message)).getText().toString());
        assertEquals(RyDrawingManager.BOARD_NAME, BleManager.getInstance().getConnectedBleDevice().getDisplayName());
    }
}
