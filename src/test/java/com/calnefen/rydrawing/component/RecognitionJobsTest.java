/*
 * Exercises the handwriting service reached through the router path "/hwr/service": binding the
 * recognition service, storing and searching recognised text, and listing, choosing and deleting
 * recognition languages on RecoLanguageActivity. Before each test the local servers start, the
 * service is fetched, and the static singletons of the client, the language manager and the update
 * manager are nulled before hwr.init runs. The language tests open the screen through open(),
 * which keeps the controller in the screen field for closeScreen to tear down, and read each row
 * through row() and stateOf().
 */
package com.calnefen.rydrawing.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.recokit.HwrServiceClient;
import com.calnefen.recokit.RecognitionLanguageManager;
import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestStatics;
import com.calnefen.rydrawing.activity.RecoLanguageActivity;
import com.calnefen.rydrawing.base.DrawingApplication;
import com.calnefen.rydrawing.db.NoteDbHelper;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.RecoLanguage;
import com.calnefen.rydrawing.model.RecoResult;
import com.calnefen.rydrawing.update.LangUpdateManager;
import com.calnefen.rydrawing.utils.NoteSearchUtils;
import com.calnefen.rydrawing.utils.RegionUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import hwr.HwrService;
import hwr.RecoListener;
import localserver.LocalServers;

/**
 * The recognition service at "/hwr/service" as its callers use it: recognising a page (it ends at
 * the engine's licence check), the result kept per note and found by the search, and the
 * recognition language listed, chosen and kept.
 */
@RunWith(RobolectricTestRunner.class)
public class RecognitionJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HwrService hwr;
    private ActivityController<RecoLanguageActivity> screen;

    @Before
    public void freshProcess() throws Exception {
        LocalServers.start();
        // The service is fetched first, and init runs last, so it works with the reset statics and
        // the freshly loaded app locale.
        hwr = (HwrService) ARouter.getInstance().build("/hwr/service").navigation();
        // process singletons made for an earlier test's app: made again, as in a new process
        clear(HwrServiceClient.class, "instance");
        clear(RecognitionLanguageManager.class, "instance");
        clear(LangUpdateManager.class, "sInstance");
        TestStatics.reset();
        RegionUtils.loadAppLocale();
        hwr.init(app);
    }

    @After
    public void closeScreen() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    /**
     * Nulls a private static field by reflection; getDeclaredField throws when the class has no
     * such field, which fails the setup.
     */
    private static void clear(Class<?> type, String field) throws Exception {
        Field instance = type.getDeclaredField(field);
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void recognisingAPageBindsTheServiceAndStopsAtTheLicenceCheck() {
        List<String> heard = new ArrayList<>();
        // as the drawing screen does: the current language, then its listener
        hwr.recognizeImage(app, null, hwr.getCurrentLanguage());
        // Each callback only records a label in heard, so the test can check the order of the
        // calls; the labels are the test's own.
        hwr.registerOnResultListener(new RecoListener() {
            public void onStart() { heard.add("disconnected"); }
            public void onProgress(String message) { heard.add("engine: " + message); }
            public void onFailure(Exception e) { heard.add("failure: " + e); }
            public void onFinish() { heard.add("bound"); }
            public void onSuccess(String text) { heard.add("text: " + text); }
            public void onError() { heard.add("error"); }
        });
        // Running the main looper lets the bind and the engine's answer happen before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        Intent bound = shadowOf(app).getNextStartedService();
        assertEquals(com.calnefen.recokit.aidl.HwrService.class.getName(), bound.getComponent().getClassName());
        assertEquals("en_US", bound.getStringExtra("lan"));
        // No certificate extra is sent, and the engine answers with the progress message "invalid
        // certificate" followed by onFinish.
        assertNull(bound.getByteArrayExtra("certificate"));
        // the engine refused the certificate: the caller hears it, then that it is bound
        assertEquals(List.of("engine: invalid certificate", "bound"), heard);

        // the caller releases it on the refusal (the drawing screen's recognition): the service is
        // unbound and destroyed, and the app goes on to show its message
        hwr.release();
        shadowOf(Looper.getMainLooper()).idle();
        // After release and one more idle, exactly one service connection has been unbound.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void aNotesResultIsStoredOnceAndItsTextIsFoundBySearch() {
        // the start opens the notes database (nobody signed in: the shared one)
        ((DrawingApplication) app).getLoginState();
        Note shopping = note("Page 1");
        Note calls = note("Page 2");
        // the first text of a note is stored new, later texts replace it
        hwr.removeResult(result(shopping, "shopping list", 2));
        hwr.removeResult(result(shopping, "shopping list: milk, bread", 5));
        RecoResult stored = hwr.getResult(shopping.getUuid());
        assertEquals("shopping list: milk, bread", stored.getRecoText());
        assertEquals(5, stored.getRecoNum());
        stored.setRecoText("shopping list: milk, bread, eggs");
        // addResult writes the edited text back for the same note, and that is the text the "eggs"
        // lookup finds later.
        hwr.addResult(stored);
        hwr.removeResult(result(calls, "call the bakery", 1));

        // the notes search asks /hwr/service for the notes whose recognised text holds the words
        List<Note> found = NoteSearchUtils.searchNotes("bread", NoteSearchUtils.SEARCH_BY_TEXT, null);
        assertEquals(1, found.size());
        assertEquals(shopping.getUuid(), found.get(0).getUuid());
        assertEquals(2, NoteSearchUtils.searchNotes("a", NoteSearchUtils.SEARCH_ALL, null).size());
        assertEquals(1, hwr.getRecoResults("eggs").size());
        // After deleteResult the bakery text is gone, so the text search finds nothing.
        hwr.deleteResult(calls.getUuid());
        assertTrue(NoteSearchUtils.searchNotes("bakery", NoteSearchUtils.SEARCH_BY_TEXT, null).isEmpty());
    }

    private static Note note(String name) {
        Note note = new Note();
        note.setNoteName(name);
        NoteDbHelper.insertNote(note);
        return note;
    }

    private static RecoResult result(Note note, String text, int strokes) {
        RecoResult result = new RecoResult();
        result.setNoteUuid(note.getUuid());
        result.setRecoText(text);
        result.setRecoNum(strokes);
        result.setLanguage("English (US)");
        return result;
    }

    @Test
    public void theRecognitionLanguageIsListedChosenAndKept() {
        assertEquals("English (US)", hwr.getCurrentLanguage());
        RecoLanguageActivity languages = open();
        // the built-in three can be chosen, the others wait for their language pack
        assertEquals(1, stateOf(languages, "English (US)"));
        assertEquals(0, stateOf(languages, "English (UK)"));
        assertEquals(0, stateOf(languages, "Chinese (Simplified)"));
        assertEquals(2, stateOf(languages, "Deutsch"));
        assertEquals(14, ((androidx.recyclerview.widget.RecyclerView)
                languages.findViewById(R.id.rv_reco_lang)).getAdapter().getItemCount());

        // Clicking the UK row moves the selection; the idle lets the list redraw before the states
        // are read.
        row(languages, "English (UK)").findViewById(R.id.rl_reco_lan_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, stateOf(languages, "English (UK)"));
        assertEquals(0, stateOf(languages, "English (US)"));

        // kept: the service and a new language screen find the choice
        assertEquals("English (UK)", hwr.getCurrentLanguage());
        // Of the three languages getLanguagesByRegion returns for the current one, only en_GB has
        // state 1.
        List<RecoLanguage> usable = hwr.getLanguagesByRegion(hwr.getCurrentLanguage());
        assertEquals(3, usable.size());
        for (RecoLanguage language : usable) {
            assertEquals(language.getKey().equals("en_GB") ? 1 : 0, language.getState());
        }
        // The first screen is destroyed before a new one opens, because open() overwrites the
        // screen field that closeScreen tears down.
        screen.pause().stop().destroy();
        assertEquals(1, stateOf(open(), "English (UK)"));
    }

    @Test
    public void deletingTheCurrentLanguagesPackFallsBackToTheDevicesLanguage() {
        // a German pack kept by its download, and chosen
        RecognitionLanguageManager.getInstance().saveLanguageVersion("de_DE", "1.0");
        RecognitionLanguageManager.getInstance().saveCurrentLanguage("Deutsch");
        assertTrue(hwr.isLanguageSupported("de_DE"));
        RecoLanguageActivity languages = open();
        assertEquals(1, stateOf(languages, "Deutsch"));

        // Delete, then confirm in the dialog: Deutsch goes back to 2, the selection and current
        // language fall back to English (US), and de_DE is no longer supported.
        row(languages, "Deutsch").findViewById(R.id.rl_reco_item_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, stateOf(languages, "Deutsch"));
        assertEquals(1, stateOf(languages, "English (US)"));
        assertEquals("English (US)", hwr.getCurrentLanguage());
        assertFalse(hwr.isLanguageSupported("de_DE"));
    }

    private RecoLanguageActivity open() {
        // setup() takes the activity through create, start and resume, and the idle lets posted
        // work fill the list.
        screen = Robolectric.buildActivity(RecoLanguageActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    /**
     * Searches only the rows attached to the RecyclerView at that moment, so a language must be
     * laid out to be found; a missing name fails with AssertionError.
     */
    private static View row(RecoLanguageActivity screen, String name) {
        androidx.recyclerview.widget.RecyclerView list = screen.findViewById(R.id.rv_reco_lang);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tv_reco_lan_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /**
     * The selected mark is checked first, giving 1; otherwise a visible status frame gives 2, and
     * anything else 0.
     */
    private static int stateOf(RecoLanguageActivity screen, String name) {
        View row = row(screen, name);
        if (row.findViewById(R.id.iv_reco_lan_select_status).getVisibility() == View.VISIBLE) {
            return 1;
        }
        return row.findViewById(R.id.fl_status).getVisibility() == View.VISIBLE ? 2 : 0;
    }
}
