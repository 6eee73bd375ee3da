/*
 * Robolectric tests drive the home screen's settings tab, the app settings, the skin and language
 * pickers and the board settings screen. Each test opens a screen through HomeTestSupport, taps
 * rows, then checks one of three things: which activity the tap started, the stored preferences,
 * or CloudManager's sync settings. Board tests first connect a board and bind it through
 * BoardTestSupport. Some then change that state on purpose, by disconnecting or storing a page,
 * and later assertions depend on the change. The next helper reads started intents in order from
 * the activity's shadow.
 */
package com.calnefen.rydrawing.home;

import static com.calnefen.rydrawing.home.HomeTestSupport.idle;
import static com.calnefen.rydrawing.home.HomeTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.rydrawing.activity.AboutProtocolActivity;
import com.calnefen.rydrawing.activity.AppLanguageActivity;
import com.calnefen.rydrawing.activity.AppSettingActivity;
import com.calnefen.rydrawing.activity.AppSkinActivity;
import com.calnefen.rydrawing.activity.ChangeDevNameActivity;
import com.calnefen.rydrawing.activity.ChooseDeviceModeActivity;
import com.calnefen.rydrawing.activity.ConnectionActivity;
import com.calnefen.rydrawing.activity.DefaultPenActivity;
import com.calnefen.rydrawing.activity.DeviceSettingActivity;
import com.calnefen.rydrawing.activity.GalleryActivity;
import com.calnefen.rydrawing.activity.UpdateActivity;
import com.calnefen.rydrawing.ble.BoardTestSupport;
import com.calnefen.rydrawing.cloud.CloudManager;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.PreferenceHelper;
import com.calnefen.rydrawing.widget.CustomTabView;
import com.kyleduo.switchbutton.SwitchButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import skin.support.SkinCompatManager;

/**
 * The settings tab (board and app rows), the app settings (watermark, auto sync, Wi-Fi only,
 * default pen, language, skin, about) and the board's settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        HomeTestSupport.start();
    }

    /**
     * Returns the class name of the next activity the screen started, or null if it started none;
     * getNextStartedActivity removes the intent it returns, so calls in a row check the starts in
     * the order they happened.
     */
    private static String next(android.app.Activity screen) {
        Intent started = shadowOf(screen).getNextStartedActivity();
        // A null result makes the assertEquals that follows fail cleanly, instead of throwing a
        // NullPointerException.
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void theSettingsTabOpensTheBoardAndAppSettings() {
        // the user's board, connected
        BoardTestSupport.connect();
        // Binds the connected board to a user id, so the tab shows it as the user's board.
        BoardTestSupport.bindToUser("123456");
        GalleryActivity home = HomeTestSupport.open(GalleryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class)).get();
        ((CustomTabView) home.findViewById(R.id.custom_tab_view)).getChildAt(2).performClick();
        // Lets the tab switch and the board row's update run on the main looper.
        idle(300);
        // the board's battery at the row's end, clear of the board's icon and title
        android.view.View battery = home.findViewById(R.id.device_battery_iv);
        // The battery icon appears later than the tab does, so the test waits for it before
        // asserting.
        settle(() -> battery.getVisibility() == android.view.View.VISIBLE);
        assertEquals(android.view.View.VISIBLE, battery.getVisibility());
        // The icon's left edge must sit right of the title's right edge, so the two do not
        // overlap.
        assertTrue(battery.getLeft() > home.findViewById(R.id.tv_device_title).getRight());
        HomeTestSupport.tap(home.findViewById(R.id.device_layout));
        // While connected, the board row opens the board's settings.
        assertEquals(DeviceSettingActivity.class.getName(), next(home));
        // Disconnecting changes the target of the same row; the next tap opens the connection
        // screen.
        com.calnefen.rydrawing.ble.BleManager.getInstance().disconnectDevice(false);
        idle(100);
        HomeTestSupport.tap(home.findViewById(R.id.device_layout));
        assertEquals(ConnectionActivity.class.getName(), next(home));
        // Here this row opens the app settings.
        HomeTestSupport.tap(home.findViewById(R.id.app_update_layout));
        assertEquals(AppSettingActivity.class.getName(), next(home));
    }

    @Test
    public void theAppSettingsKeepTheSwitchesAndOpenTheirScreens() {
        // Initialised before the screen opens, since the checks below read its sync settings.
        CloudManager.getInstance().init();
        AppSettingActivity screen = HomeTestSupport.open(AppSettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AppSettingActivity.class)).get();
        ((SwitchButton) screen.findViewById(R.id.switchButton)).setChecked(false);
        // The default true passed to the read means a false result can only come from the value
        // the switch stored under "watermarke".
        assertFalse(PreferenceHelper.getDefault().getBooleanOrDefault("watermarke", true));
        SwitchButton autoSync = screen.findViewById(R.id.switch_auto_sync);
        // Flips whatever the initial state is, so a change is tested either way and the stored
        // value has to follow it.
        autoSync.setChecked(!autoSync.isChecked());
        assertEquals(autoSync.isChecked(), CloudManager.getInstance().getSyncSettings().autoSync);
        autoSync.setChecked(true);
        ((SwitchButton) screen.findViewById(R.id.switch_sync_wifi)).setChecked(true);
        // Read while auto sync is on, since it was turned on just before.
        assertTrue(CloudManager.getInstance().getSyncSettings().wifiOnly);

        // Each tap is paired with the next start, so a row that opened the wrong screen, or
        // nothing, fails right there.
        HomeTestSupport.tap(screen.findViewById(R.id.flyt_default_pen));
        assertEquals(DefaultPenActivity.class.getName(), next(screen));
        HomeTestSupport.tap(screen.findViewById(R.id.default_app_language));
        assertEquals(AppLanguageActivity.class.getName(), next(screen));
        HomeTestSupport.tap(screen.findViewById(R.id.default_app_skin));
        assertEquals(AppSkinActivity.class.getName(), next(screen));
        HomeTestSupport.tap(screen.findViewById(R.id.about_layout));
        assertEquals(AboutProtocolActivity.class.getName(), next(screen));
    }

    @Test
    public void aSkinIsChosenAndTheHomeScreenStartsAgain() {
        AppSkinActivity screen = HomeTestSupport.open(AppSkinActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AppSkinActivity.class)).get();
        androidx.recyclerview.widget.RecyclerView skins = screen.findViewById(R.id.rv_skins);
        // The second skin in the list (position 1), chosen through its check mark.
        skins.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_checked).performClick();
        // The choice takes effect only on confirm.
        HomeTestSupport.tap(screen.findViewById(R.id.tv_ok));
        idle(100);
        // The chosen skin must be both active in SkinCompatManager and stored under "app_skin".
        assertEquals("young.skin", SkinCompatManager.getInstance().getCurSkinName());
        assertEquals("young.skin", PreferenceHelper.getDefault().getStringOrDefault("app_skin", ""));
        // Confirming starts the home screen again.
        assertEquals(GalleryActivity.class.getName(), next(screen));
    }

    @Test
    public void theBoardsSettingsShowItAndOpenItsScreens() {
        BoardTestSupport.connect();
        BoardTestSupport.bindToUser("123456");
        // Stores a page of two points (x, y, then 500 and 0 as the third value) so the clear below
        // has something to remove.
        RyDrawingManager.getInstance().storePage(new int[][]{{1000, 1000, 500}, {1000, 1000, 0}}, false);
        // The battery level is handed over as the "battery_info" extra.
        DeviceSettingActivity screen = HomeTestSupport.open(DeviceSettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DeviceSettingActivity.class)
                        .putExtra("battery_info", 80)).get();
        // Gives the board's replies time to fill the screen.
        idle(500);
        // the battery as its icon, the firmware version, the name, the storage used
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.battery_iv).getVisibility());
        // the battery at the row's end, where its value stands, not at the row's start
        assertTrue(screen.findViewById(R.id.battery_iv).getLeft() > 0);
        assertTrue(((TextView) screen.findViewById(R.id.dfu_tv)).getText().toString().startsWith("v"));
        assertEquals(RyDrawingManager.BOARD_NAME, ((TextView) screen.findViewById(R.id.bind_dev_name)).getText().toString());
        // The storage usage reads as a count with "/" in it; after the clear it starts with "0".
        assertTrue(((TextView) screen.findViewById(R.id.clear_page_tv)).getText().toString().contains("/"));

        HomeTestSupport.tap(screen.findViewById(R.id.clear_layout));
        // Confirms the clear in the dialog it opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        settle(() -> ((TextView) screen.findViewById(R.id.clear_page_tv)).getText().toString().startsWith("0"));
        assertTrue(((TextView) screen.findViewById(R.id.clear_page_tv)).getText().toString().startsWith("0"));

        HomeTestSupport.tap(screen.findViewById(R.id.rename_layout));
        assertEquals(ChangeDevNameActivity.class.getName(), next(screen));
        HomeTestSupport.tap(screen.findViewById(R.id.switch_mode_layout));
        assertEquals(ChooseDeviceModeActivity.class.getName(), next(screen));
        HomeTestSupport.tap(screen.findViewById(R.id.rebind_layout));
        // Only the rebind flag on the intent is checked, not its target class.
        Intent rebind = shadowOf(screen).getNextStartedActivity();
        assertTrue(rebind.getBooleanExtra("is_rebind", false));
        HomeTestSupport.tap(screen.findViewById(R.id.dfu_layout));
        assertEquals(UpdateActivity.class.getName(), next(screen));
    }

    @Test
    public void theBoardsSettingsOpenedBeforeItConnectsShowItOnceConnected() {
        // Disconnected first, so the screen opens with no board.
        com.calnefen.rydrawing.ble.BleManager.getInstance().disconnectDevice(false);
        idle(100);
        org.robolectric.android.controller.ActivityController<DeviceSettingActivity> screen =
                HomeTestSupport.open(DeviceSettingActivity.class,
                        new Intent(RuntimeEnvironment.getApplication(), DeviceSettingActivity.class));
        // The finally block tears the screen down even when an assertion fails.
        try {
            // the board connects while its settings are shown: they are asked of it then
            BoardTestSupport.connect();
            // Gives the queries made at connect time room to be answered while the screen is open.
            idle(500);
            assertEquals(android.view.View.VISIBLE, screen.get().findViewById(R.id.battery_iv).getVisibility());
            assertTrue(((TextView) screen.get().findViewById(R.id.dfu_tv)).getText().toString().startsWith("v"));
        } finally {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void anAppLanguageIsChosen() {
        AppLanguageActivity screen = HomeTestSupport.open(AppLanguageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AppLanguageActivity.class)).get();
        androidx.recyclerview.widget.RecyclerView languages = screen.findViewById(R.id.rv_reco_lang);
        // Stored value before the choice, to compare with afterwards.
        String before = PreferenceHelper.getDefault().getStringOrDefault("app_locale", "");
        // Clicks each row and then OK, stopping at the first that finishes the screen, so the test
        // does not depend on which row differs from the stored language.
        for (int i = 0; i < languages.getAdapter().getItemCount(); i++) {
            // Scrolled to first, since findViewHolderForAdapterPosition returns null for rows that
            // are not laid out.
            languages.scrollToPosition(i);
            idle(20);
            languages.findViewHolderForAdapterPosition(i).itemView.performClick();
            HomeTestSupport.tap(screen.findViewById(R.id.tv_ok));
            settle(screen::isFinishing);
            // Breaks out on success; otherwise the loop moves on to the next row.
            if (screen.isFinishing()) {
                break;
            }
        }
        // Fails if no language in the list finished the screen.
        assertTrue(screen.isFinishing());
        // the chosen language is kept for the app's next start
        assertFalse(before.equals(PreferenceHelper.getDefault().getStringOrDefault("app_locale", "")));
    }
}
