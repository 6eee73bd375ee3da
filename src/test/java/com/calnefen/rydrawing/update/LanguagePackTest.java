/*
 * Opens the recognition language screen against the local servers and drives one pack's download
 * from its list. Before each test, the two process-wide managers are cleared by reflection, the
 * app locale is loaded and the handwriting service is initialised with this app. The test then
 * waits until the update manager has the server's list. It downloads the German pack through the
 * row's status icon and a confirm dialog, and checks the unzipped files and the recorded version.
 */
package com.calnefen.rydrawing.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.recokit.RecognitionLanguageManager;
import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestStatics;
import com.calnefen.rydrawing.activity.RecoLanguageActivity;
import com.calnefen.rydrawing.utils.RegionUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import hwr.HwrService;
import localserver.LocalServers;
import localserver.UpdateServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Handwriting language packs from the update server, through the language screen: listed, one
 * downloaded, unzipped into files/lang and its version kept.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguagePackTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * screen is set by the test itself; tearDown takes it down, so any test added here must set
     * it.
     */
    private ActivityController<RecoLanguageActivity> screen;

    @Before
    public void setUp() throws Exception {
        // Statics are reset and the local servers started before the update server is installed on
        // them.
        TestStatics.reset();
        LocalServers.start();
        UpdateServer.install();
        // process singletons made for an earlier test's app: made again, as in a new process
        for (Class<?> type : new Class<?>[]{RecognitionLanguageManager.class, LangUpdateManager.class}) {
            // The field names differ: sInstance for LangUpdateManager and instance for
            // RecognitionLanguageManager.
            Field instance = type.getDeclaredField(type == LangUpdateManager.class ? "sInstance" : "instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The locale is loaded first; the handwriting service is then looked up through ARouter by
        // its path and initialised with this app before any screen opens.
        RegionUtils.loadAppLocale();
        ((HwrService) ARouter.getInstance().build("/hwr/service").navigation()).init(app);
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
    }

    @Test
    public void aPackIsListedDownloadedUnzippedAndItsVersionKept() throws Exception {
        screen = Robolectric.buildActivity(RecoLanguageActivity.class).setup();
        // Opening the screen starts the list fetch; the test waits until the manager holds the
        // server's reply.
        FirmwareUpdateTest.await(() -> LangUpdateManager.getInstance().getLangUpdateInfo() != null);
        List<String> listed = new ArrayList<>();
        for (LanguageItem item : LangUpdateManager.getInstance().getLangUpdateInfo().getData()) {
            listed.add(item.getLang() + " " + item.getVersion());
        }
        // The server must list six packs, one of them de_DE at version 1.0; on failure the message
        // shows the whole list.
        assertTrue(listed.toString(), listed.contains("de_DE 1.0") && listed.size() == 6);

        row("Deutsch").findViewById(R.id.iv_reco_lan_res_status).performClick();
        // not on Wi-Fi: the screen asks before it downloads over mobile data
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        // The wait ends once a version is recorded for de_DE, which happens only after download
        // and unzip.
        FirmwareUpdateTest.await(() -> !RecognitionLanguageManager.getInstance().getLanguageVersion("de_DE").isEmpty());

        assertEquals("1.0", RecognitionLanguageManager.getInstance().getLanguageVersion("de_DE"));
        File lang = new File(app.getFilesDir(), "lang");
        assertTrue(new File(lang, "recognition-assets/conf/de_DE.conf").isFile());
        assertTrue(new File(lang, "recognition-assets/resources/de_DE/de_DE-ak-cur.res").length() > 0);
        // The main looper is idled so the list shows the new state, with the Deutsch row's status
        // frame hidden.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, row("Deutsch").findViewById(R.id.fl_status).getVisibility());
    }

    /**
     * Finds a language row by its shown name among the list's laid-out children, and throws an
     * AssertionError when none matches.
     */
    private View row(String name) {
        RecyclerView list = screen.get().findViewById(R.id.rv_reco_lang);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tv_reco_lan_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError(name + " is not listed");
    }
}
