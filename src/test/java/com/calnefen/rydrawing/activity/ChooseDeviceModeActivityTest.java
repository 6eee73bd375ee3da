/*
 * Switches a connected board from public to private mode: ChooseDeviceModeActivity is opened as
 * the device settings open it, with launch_mode 0, the private row is chosen, and DevPwdActivity
 * is started for result to take the new password. Robolectric does not pass results between
 * activities built separately, so the password screen's result code is handed back to the mode
 * screen by hand.
 */
package com.calnefen.rydrawing.activity;

import static com.calnefen.rydrawing.ble.BoardTestSupport.connect;
import static com.calnefen.rydrawing.ble.BoardTestSupport.idle;
import static com.calnefen.rydrawing.ble.BoardTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.ble.BoardTestSupport;
import com.calnefen.rydrawing.widget.connection.PasswordInputView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ChooseDeviceModeActivityTest {

    @Test
    public void aPublicBoardIsSwitchedToPrivateModeWithANewPassword() {
        BoardTestSupport.start();
        connect();
        // as the device settings open it (ChooseDeviceModeActivity.start(this, 0))
        Intent settings = new Intent(RuntimeEnvironment.getApplication(), ChooseDeviceModeActivity.class)
                .putExtra("launch_mode", 0);
        ChooseDeviceModeActivity screen = start(ChooseDeviceModeActivity.class, settings).get();
        // The public tick shows, so the board starts out in public mode.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_select_public).getVisibility());

        screen.findViewById(R.id.rl_private).performClick();
        screen.findViewById(R.id.btn_next).performClick();
        // The intent started for result is taken from the shadow and used to build the password
        // screen.
        ShadowActivity.IntentForResult setPassword = shadowOf(screen).getNextStartedActivityForResult();
        DevPwdActivity password = start(DevPwdActivity.class, setPassword.intent).get();
        ((PasswordInputView) password.findViewById(R.id.piv_password)).setText("975310");
        password.findViewById(R.id.btn_next).performClick();
        idle(50);

        assertTrue(password.isFinishing());
        // Hands the password screen's result code back, with no data; the mode screen finishes on
        // it.
        shadowOf(screen).receiveResult(setPassword.intent, shadowOf(password).getResultCode(), null);
        assertTrue(screen.isFinishing());
        assertTrue(BleManager.getInstance().getConnectedBleDevice().isMasterMode());
    }
}
