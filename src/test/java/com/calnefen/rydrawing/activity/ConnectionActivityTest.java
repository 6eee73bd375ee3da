/*
 * Robolectric tests that drive the board connection flow across screens: the connection page, the
 * QR scan screen, the bind screen and the password screens. After each step they check the BLE
 * manager's state. setUp starts the board test support, takes the BleManager singleton and opens a
 * fresh connection page, which every test shares through the page field. Robolectric does not run
 * a screen that another screen starts, so the tests take the recorded intent, start that screen
 * themselves, and hand its result back with receiveResult. scanBoard is that round trip for the
 * scan screen, and the two tests that find a board by its QR code use it.
 */
package com.calnefen.rydrawing.activity;

import static com.calnefen.rydrawing.ble.BoardTestSupport.bindToUser;
import static com.calnefen.rydrawing.ble.BoardTestSupport.close;
import static com.calnefen.rydrawing.ble.BoardTestSupport.connect;
import static com.calnefen.rydrawing.ble.BoardTestSupport.idle;
import static com.calnefen.rydrawing.ble.BoardTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.ble.BoardTestSupport;
import com.calnefen.rydrawing.widget.connection.PasswordInputView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConnectionActivityTest {

    /**
     * The process-wide manager; the assertions read connection, binding and connected-device state
     * from it rather than from the screens.
     */
    private BleManager bleManager;
    /**
     * Reassigned in the owner test to a second page started in rebind mode.
     */
    private ConnectionActivity page;

    @Before
    public void setUp() {
        // Runs before the manager is fetched and the page is started, so both come after the board
        // support is in place.
        BoardTestSupport.start();
        bleManager = BleManager.getInstance();
        page = start(ConnectionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ConnectionActivity.class)).get();
    }

    /** Scans the board's QR code from the connection page; returns the scan screen's result. */
    private Intent scanBoard() {
        page.findViewById(R.id.btn_scan).performClick();
        // The shadow records the scan screen's launch without running it, so its intent is started
        // by hand below.
        ShadowActivity.IntentForResult scan = shadowOf(page).getNextStartedActivityForResult();
        ActivityController<ScanActivity> scanner = start(ScanActivity.class, scan.intent);
        // Feeds in a decoded code carrying the board's name, as a camera scan would.
        scanner.get().onScanQRCodeSuccess(RyDrawingManager.BOARD_NAME);
        idle(1000);
        // Read before close, while the scan screen still exists.
        Intent result = shadowOf(scanner.get()).getResultIntent();
        close(scanner);
        return result;
    }

    /** The scan screen gives the camera back while another app is in front, and takes it again. */
    @Test
    public void theScanScreenHoldsTheCameraOnlyWhileShown() {
        // Granted before the screen starts, so no permission prompt stands between the screen and
        // the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<ScanActivity> scanner = start(ScanActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ScanActivity.class));
        View preview = scanner.get().findViewById(R.id.zxing_view);
        // Read by reflection from the preview's private field "camera"; renaming that field breaks
        // this test.
        Camera camera = ReflectionHelpers.getField(preview, "camera");
        // Pausing and stopping is what happens to this screen when another app comes to the front.
        scanner.pause().stop();
        assertTrue(shadowOf(camera).isReleased());

        scanner.restart().resume();
        // Read again rather than reusing camera: a released Camera stays released, so only a newly
        // opened one can pass the check below.
        Camera again = ReflectionHelpers.getField(preview, "camera");
        assertFalse(shadowOf(again).isReleased());
        close(scanner);
    }

    @Test
    public void aNewBoardIsFoundByItsQrCodeConnectedAndBoundWithItsPassword() {
        Intent result = scanBoard();
        // The scan screen has already connected the board before it returns.
        assertTrue(bleManager.isConnected());
        // Defaults to 0, so a missing extra fails. This test expects 1 for a board nobody holds;
        // the next test expects 2 for one already bound.
        assertEquals(1, result.getIntExtra("dev_type", 0));

        shadowOf(page).receiveResult(new Intent(page, ScanActivity.class), Activity.RESULT_OK, result);
        // The page opens the bind screen with a plain start rather than for a result, so it is
        // read with getNextStartedActivity.
        Intent bind = shadowOf(page).getNextStartedActivity();
        assertEquals(RyDrawingManager.BOARD_NAME,
                bind.getStringExtra(DeviceBindActivity.EXTRA_ORIGINAL_BLE_NAME));
        ActivityController<DeviceBindActivity> binding = start(DeviceBindActivity.class, bind);
        idle(1000);
        // bound to this user with the default password (the name's last six), named, verified
        assertTrue(bleManager.getConnectedBleDevice().isMasterMode());
        assertEquals(RyDrawingManager.BOARD_ADDRESS, bleManager.getBoundDeviceAddress());

        binding.get().findViewById(R.id.btn_confirm).performClick();
        // Confirm on the bind screen moves on to the gallery.
        assertEquals(GalleryActivity.class.getName(),
                shadowOf(binding.get()).getNextStartedActivity().getComponent().getClassName());
        // the default password opens the board
        RyDrawingManager.getInstance().requestVerifyPwd("602113");
        idle(50);
        // Expected to be 1 once the password is verified; the owner test sees 2 after unbinding.
        assertEquals(1, bleManager.getConnectedBleDevice().getConnMode(true, true));
    }

    @Test
    public void aBoardOfAnotherUserIsUsedWithItsPassword() {
        // Binds the board under user id 2002 with password 135790, then drops the connection so
        // the scan below finds it already bound.
        connect();
        RyDrawingManager.getInstance().requestBindDevice("2002", "135790");
        idle(50);
        bleManager.disconnectDevice(false);
        idle(50);

        Intent result = scanBoard();
        assertEquals(2, result.getIntExtra("dev_type", 0));
        shadowOf(page).receiveResult(new Intent(page, ScanActivity.class), Activity.RESULT_OK, result);
        // A board that is already bound asks for its password in a popup on this page, not on a
        // new screen; the text entered is the password it was bound with above.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((PasswordInputView) popup.getContentView().findViewById(R.id.pv_pwd)).setText("135790");
        popup.getContentView().findViewById(R.id.confirm).performClick();
        idle(500);

        // A right password closes the popup, keeps the connection and opens the gallery.
        assertFalse(popup.isShowing());
        assertTrue(bleManager.isConnected());
        assertEquals(1, bleManager.getConnectedBleDevice().getConnMode(true, true));
        assertEquals(GalleryActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theShownBoardFollowsTheConnection() {
        connect();
        idle(50);
        assertEquals(View.VISIBLE, page.findViewById(R.id.btn_disconnect).getVisibility());
        assertTrue(((TextView) page.findViewById(R.id.tv_board_name)).getText().toString()
                .contains(RyDrawingManager.BOARD_NAME));

        // Once the manager reports no connection, the page hides the board's name and the
        // disconnect button.
        page.findViewById(R.id.btn_disconnect).performClick();
        idle(50);
        assertFalse(bleManager.isConnected());
        assertEquals(View.GONE, page.findViewById(R.id.tv_board_name).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.btn_disconnect).getVisibility());
    }

    @Test
    public void theOwnerDisconnectsAndUnbindsTheBoardWithItsPassword() {
        connect();
        // Binds the connected board with password 246810; rebindConnectedDevice and the
        // EXTRA_IS_REBIND page then show it as the user's own board.
        bindToUser("246810");
        bleManager.rebindConnectedDevice();
        // A second page in rebind mode, started with the first page as its context.
        page = start(ConnectionActivity.class,
                new Intent(page, ConnectionActivity.class).putExtra(ConnectionActivity.EXTRA_IS_REBIND, true)).get();
        assertTrue(((TextView) page.findViewById(R.id.tv_board_name)).getText().toString()
                .contains(RyDrawingManager.BOARD_NAME));

        page.findViewById(R.id.btn_disconnect).performClick();
        // For an owned board, disconnect first asks for the password on VerifyDevPwdActivity,
        // which is started for a result.
        ShadowActivity.IntentForResult verify = shadowOf(page).getNextStartedActivityForResult();
        // Defaults to -1, so a missing launch mode fails.
        assertEquals(VerifyDevPwdActivity.MODE_DISCONNECT, verify.intent.getIntExtra("launch_mode", -1));
        ActivityController<VerifyDevPwdActivity> verifying = start(VerifyDevPwdActivity.class, verify.intent);
        ((PasswordInputView) verifying.get().findViewById(R.id.piv_password)).setText("246810");
        verifying.get().findViewById(R.id.btn_next).performClick();
        idle(500);

        // The right password disconnects the board and finishes the verify screen before the page
        // learns of it.
        assertTrue(verifying.get().isFinishing());
        assertFalse(bleManager.isConnected());
        // The page receives the verify screen's own result code, with no data.
        shadowOf(page).receiveResult(verify.intent, shadowOf(verifying.get()).getResultCode(), null);
        // The bound address is cleared only after that result arrives.
        assertEquals("", bleManager.getBoundDeviceAddress());
        // unbound: the board is public again
        connect();
        RyDrawingManager.getInstance().requestSecurityState();
        idle(50);
        assertEquals(2, bleManager.getConnectedBleDevice().getConnMode(true, true));
    }
}
