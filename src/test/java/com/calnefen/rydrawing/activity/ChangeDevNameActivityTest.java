package com.calnefen.rydrawing.activity;

import static com.calnefen.rydrawing.ble.BoardTestSupport.connect;
import static com.calnefen.rydrawing.ble.BoardTestSupport.idle;
import static com.calnefen.rydrawing.ble.BoardTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.ble.BoardTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChangeDevNameActivityTest {

    @Test
    public void theBoardIsRenamedAndTheNameComesBack() {
        BoardTestSupport.start();
        connect();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChangeDevNameActivity.class)
                .putExtra(ChangeDevNameActivity.EXTRA_CUSTOM_DEV_NAME, RyDrawingManager.BOARD_NAME);
        ChangeDevNameActivity screen = start(ChangeDevNameActivity.class, intent).get();

        ((EditText) screen.findViewById(R.id.rename_edit)).setText("Desk board");
        screen.findViewById(R.id.save_btn).performClick();
        idle(50);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Desk board", shadowOf(screen).getResultIntent()
                .getStringExtra(ChangeDevNameActivity.EXTRA_CUSTOM_DEV_NAME));
        assertEquals("Desk board", BleManager.getInstance().getConnectedBleDevice().getDisplayName());
    }
}
