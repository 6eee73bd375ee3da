/*
 * Checks the lockout on the device password screen: with the board connected and bound to 246810,
 * six wrong entries draw only five board replies, and after 61 seconds of looper time the right
 * password goes through and the screen finishes.
 */
package com.calnefen.rydrawing.activity;

import static com.calnefen.rydrawing.ble.BoardTestSupport.bindToUser;
import static com.calnefen.rydrawing.ble.BoardTestSupport.connect;
import static com.calnefen.rydrawing.ble.BoardTestSupport.events;
import static com.calnefen.rydrawing.ble.BoardTestSupport.idle;
import static com.calnefen.rydrawing.ble.BoardTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.ble.BoardTestSupport;
import com.calnefen.rydrawing.ble.event.BleEvent;
import com.calnefen.rydrawing.widget.connection.PasswordInputView;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VerifyDevPwdActivityTest {

    /**
     * Counts the collected BleEvents whose type is 9; each attempt that reaches the board is
     * expected to add one.
     */
    private static long modifyReplies(List<BleEvent> replies) {
        return replies.stream().filter(e -> e.getType() == 9).count();
    }

    @Test
    public void fiveWrongPasswordsLockTheCheckForAMinute() {
        BoardTestSupport.start();
        connect();
        bindToUser("246810");
        List<BleEvent> replies = events(BleEvent.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VerifyDevPwdActivity.class)
                .putExtra("launch_mode", VerifyDevPwdActivity.MODE_SET_PASSWORD);
        VerifyDevPwdActivity screen = start(VerifyDevPwdActivity.class, intent).get();
        PasswordInputView password = screen.findViewById(R.id.piv_password);
        idle(300); // the keyboard comes up 200 ms after the screen

        // Six tries of the same wrong code, idling 50 ms after each so the reply to each try
        // arrives before the next click.
        for (int i = 0; i < 6; i++) {
            password.setText("111111");
            screen.findViewById(R.id.btn_next).performClick();
            idle(50);
        }
        // the sixth attempt is not sent to the board
        assertEquals(5, modifyReplies(replies));
        // idleFor moves the looper's virtual clock 61 seconds, past the one-minute lock, with no
        // real wait.
        idle(61 * 1000);
        password.setText("246810");
        screen.findViewById(R.id.btn_next).performClick();
        idle(50);
        // after the lock the right password goes through
        assertEquals(6, modifyReplies(replies));
        assertTrue(screen.isFinishing());
    }
}
