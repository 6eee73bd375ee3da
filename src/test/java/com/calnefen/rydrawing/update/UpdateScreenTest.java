/*
 * Checks the app's version check and the firmware flash started from the update screen, both
 * against the local update server. Before each test, the board is started, the update server is
 * installed and UpdateManager is made again by clearing its singleton field and calling
 * initialize. startTheFlash brings the screen up to its BLUETOOTH_CONNECT request. The flash tests
 * then answer that request by calling onRequestPermissionsResult themselves, once granted and once
 * denied, and check how the screen ends.
 */
package com.calnefen.rydrawing.update;

import static com.calnefen.rydrawing.update.FirmwareUpdateTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.activity.UpdateActivity;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.ble.BoardTestSupport;
import com.calnefen.rydrawing.utils.PreferenceHelper;

import java.lang.reflect.Field;
import localserver.UpdateServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's version check, and the board's firmware flashed from the update screen, against the
 * update server.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        BoardTestSupport.start();
        UpdateServer.install();
        newUpdateManager();
    }

    /** As at the app's next start: the manager made again for this test's app. */
    private void newUpdateManager() throws Exception {
        // sInstance is cleared by reflection and initialize is then called with this test's
        // application.
        Field instance = UpdateManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        UpdateManager.initialize(app);
    }

    @Test
    public void theAppsVersionCheckStoresTheNewestVersionCode() throws Exception {
        UpdateInfo[] checked = {null};
        UpdateManager.getInstance().checkUpdate(new UpdateManager.OnCheckUpdateListener() {
            @Override public void onCheckComplete(UpdateInfo updateInfo) {
                checked[0] = updateInfo;
            }

            @Override public void onError() {
            }
        });
        await(() -> checked[0] != null);
        assertTrue(checked[0].hasNew);
        assertEquals("1.0.1", checked[0].app.versionName);
        // The newest version code, 2, is stored under the preference key n_v_f.
        assertEquals(2, PreferenceHelper.getDefaultSharedPreferences().getInt("n_v_f", 0));

        // A manager made again must still report that the last check found a new version, so the
        // result outlives the manager instance.
        newUpdateManager();
        assertTrue(UpdateManager.getInstance().getLastCheckHasNewVersion());
    }

    @Test
    public void aCheckThatFindsANewVersionIsReportedWithoutARestart() throws Exception {
        boolean[] done = {false};
        UpdateManager.getInstance().checkUpdate(new UpdateManager.OnCheckUpdateListener() {
            @Override public void onCheckComplete(UpdateInfo updateInfo) {
                done[0] = true;
            }

            @Override public void onError() {
            }
        });
        await(() -> done[0]);
        // The same manager, not made again, must report the new version straight after the check.
        assertTrue(UpdateManager.getInstance().getLastCheckHasNewVersion());
    }

    @Test
    public void theBoardsNewFirmwareIsFlashedFromTheUpdateScreen() throws Exception {
        ActivityController<UpdateActivity> controller = startTheFlash();
        UpdateActivity screen = controller.get();
        // the system's dialog: the user allows it
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{"android.permission.BLUETOOTH_CONNECT"}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The DFU manager's update info is cleared when the flash ends, which is what this wait
        // watches.
        await(() -> DfuUpdateManager.getInstance().getUpdateInfo() == null);

        TextView tips = screen.findViewById(R.id.update_tips);
        assertEquals(screen.getString(R.string.board_settings_dfu_view_update_success), tips.getText().toString());
        ProgressBar progress = screen.findViewById(R.id.progress_view);
        assertEquals(100, progress.getProgress());
        assertTrue(screen.findViewById(R.id.back_btn).isEnabled());
        // On success the screen must also start another activity whose n_s extra is true.
        Intent home = shadowOf(app).getNextStartedActivity();
        assertTrue(home.getBooleanExtra("n_s", false));
        BoardTestSupport.close(controller);
    }

    @Test
    public void aRefusedBluetoothPermissionFailsTheFlashAndFreesTheBackButton() throws Exception {
        ActivityController<UpdateActivity> controller = startTheFlash();
        UpdateActivity screen = controller.get();
        // Here the same request is refused; after 20 ms of idle a toast with the failed message
        // must show, and the back button must be enabled again.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{"android.permission.BLUETOOTH_CONNECT"}, new int[]{PackageManager.PERMISSION_DENIED});
        BoardTestSupport.idle(20);

        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.message);
        assertEquals(screen.getString(R.string.board_settings_dfu_view_update_failed), message.getText().toString());
        assertTrue(screen.findViewById(R.id.back_btn).isEnabled());
        BoardTestSupport.close(controller);
    }

    /** The update screen downloads 1.0.4, the board goes to DFU mode, and the screen asks for BLUETOOTH_CONNECT. */
    private ActivityController<UpdateActivity> startTheFlash() throws Exception {
        BoardTestSupport.connect();
        // the device settings' check with the version the board reports (FirmwareUpdateTest)
        DfuUpdateManager.getInstance().checkUpdate("1.0.3", 0x010003, 1,
                BleManager.getInstance().getConnectedBleDevice().getName(), null);
        await(() -> DfuUpdateManager.getInstance().getUpdateInfo() != null);

        // The screen opens in DFU mode with the board's version 1.0.3, and its tips must name the
        // offered 1.0.4.
        Intent intent = new Intent(app, UpdateActivity.class)
                .putExtra(UpdateActivity.MODE_EXTRA, UpdateActivity.MODE_DFU)
                .putExtra(UpdateActivity.DFU_VERSION_EXTRA, "1.0.3");
        ActivityController<UpdateActivity> controller = BoardTestSupport.start(UpdateActivity.class, intent);
        UpdateActivity screen = controller.get();
        TextView tips = screen.findViewById(R.id.update_tips);
        assertTrue(tips.getText().toString(), tips.getText().toString().contains("1.0.4"));

        // The update button leads through two confirm dialogs before the flash starts.
        screen.findViewById(R.id.update_btn).performClick();
        // not on Wi-Fi: asked first; then the warning to keep the board near
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        // The flash has reached the permission request once the screen has recorded it; the back
        // button stays disabled while the flash runs.
        await(() -> shadowOf(screen).getLastRequestedPermission() != null);
        assertFalse(screen.findViewById(R.id.back_btn).isEnabled());
        return controller;
    }
}
