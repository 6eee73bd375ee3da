/*
 * Drives note sharing against the local cloud servers that CloudTestSupport sets up. NoteShareTask
 * uploads a note and returns a link, and another user opens that link through the splash and home
 * screens to reach the copy preview and save the note. Other cases check that a full cloud stops a
 * share before any upload and that a note with an unknown cloud id is uploaded under a new one.
 * Saving while signed out must lead to login, and a link opened while the home screen runs must
 * reuse it. Screens are built by hand from the intents the app starts, with looper time advanced
 * in small steps.
 */
package com.calnefen.rydrawing.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.account.AccountTestSupport;
import com.calnefen.rydrawing.activity.GalleryActivity;
import com.calnefen.rydrawing.activity.SplashActivity;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.db.DrawingPathDbHelper;
import com.calnefen.rydrawing.db.NoteDbHelper;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.account.mvp.login.LoginEntryActivity;
import com.calnefen.rydrawing.widget.dialog.CopyNotePreviewDialog;
import com.calnefen.rydrawing.widget.dialog.LoginDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import localserver.ObjectStore;
import localserver.StorageServer;

@RunWith(RobolectricTestRunner.class)
public class CloudShareTest extends CloudTestSupport {

    /**
     * Wraps the note in a one-item gallery list and runs the share on the test thread, returning
     * its error code, link and image.
     */
    private NoteShareTask.ShareResult share(Note note) {
        GalleryItem item = new GalleryItem();
        item.setNote(note);
        return new NoteShareTask(RuntimeEnvironment.getApplication(), Collections.singletonList(item), true).share();
    }

    @Test
    public void aNoteIsSharedAsALink() {
        signIn("3001", "phone-a");
        Note recipe = note("Recipe", null);

        NoteShareTask.ShareResult shared = share(recipe);

        // An error code of 0 is the success case in these tests.
        assertEquals(0, shared.errorCode);
        assertTrue(shared.url, shared.url.startsWith("https://www.notes.example/share/note?sign="));
        assertEquals(150, shared.image.getWidth());
        String bucket = ObjectStore.host(StorageServer.APP_ID, StorageServer.BUCKET, StorageServer.REGION);
        // The thumbnail upload is found under the user's screenshot/min/ prefix in the bucket.
        assertTrue(server.getObjectStore().bytesUnder(bucket, "3001/screenshot/min/") > 0);
        NoteDbHelper.clearDao();
        // The ids parameter is the note's service id with "-1" added; a service id of 42 gives
        // "42-1".
        assertEquals(recipe.getServiceId() + "-1", Uri.parse(shared.url).getQueryParameter("ids"));
    }

    @Test
    public void aSharedNoteIsSavedIntoAnotherUsersNotes() {
        signIn("3001", "phone-a");
        NoteShareTask.ShareResult shared = share(note("Recipe", null));

        // A signs out; B signs in on another phone
        signIn("3002", "phone-b");
        // Re-creates the board manager and grants storage permissions for user B's session.
        Application app = signedInPhone();
        openLink(shared.url);
        // the splash stays at least 800 ms; the home takes the link 200 ms after it subscribed
        idleUntil(() -> nextScreenAfter(50));
        // The home is built from the intent the splash started; it in turn starts the preview
        // checked below.
        ActivityController<GalleryActivity> home = Robolectric.buildActivity(GalleryActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        idleUntil(() -> nextScreenAfter(50));
        // The home is destroyed before the preview is read, ending its subscriptions.
        home.pause().stop().destroy();
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals(CopyNotePreviewDialog.class.getName(), preview.getComponent().getClassName());
        CopyNotePreviewDialog dialog = Robolectric.buildActivity(CopyNotePreviewDialog.class, preview).setup().get();
        // the shared note's thumbnail, loaded from the object store
        assertTrue(((ImageView) dialog.findViewById(R.id.iv_note)).getDrawable() != null);
        dialog.findViewById(R.id.btn_confirm).performClick();

        // The save is done once the success toast has been shown.
        idleUntil(() -> AccountTestSupport.toastShown(app.getString(R.string.social_share_save_page_success)));
        NoteDbHelper.clearDao();
        // among B's notes (the home screen's start may add notes of its own)
        List<Note> mine = NoteDbHelper.getVisibleNotes();
        // Only notes named Recipe are kept; exactly one copy must exist, and it must carry the
        // original's one stroke.
        mine.removeIf(note -> !"Recipe".equals(note.getNoteName()));
        assertEquals(1, mine.size());
        assertEquals(1, DrawingPathDbHelper.getDrawingPaths(mine.get(0).getUuid()).size());
        // the box turned cloud sync on for this user
        assertTrue(SyncSettings.load().autoSync);
    }

    @Test
    public void aFullCloudStopsTheShareBeforeAnyUpload() {
        signIn("3003", "phone-a");
        // Total space 0 for this user, so the share has no room.
        server.setTotalSpace("3003", 0);

        NoteShareTask.ShareResult shared = share(note("Recipe", null));

        assertEquals(NoteShareTask.ShareResult.CODE_CAPACITY_LOW, shared.errorCode);
        String bucket = ObjectStore.host(StorageServer.APP_ID, StorageServer.BUCKET, StorageServer.REGION);
        // Nothing at all was stored under this user's prefix.
        assertEquals(0, server.getObjectStore().bytesUnder(bucket, "3003/"));
    }

    @Test
    public void aNoteTheCloudNoLongerHasIsSharedAsANewOne() {
        signIn("3004", "phone-a");
        Note recipe = note("Recipe", null);
        // A service id the server never issued, marked as already uploaded, so the share meets a
        // note the cloud does not have.
        recipe.setServiceId("999999");
        recipe.setServerOprNo(1);
        recipe.setStatus(3);
        NoteDbHelper.updateNote(recipe);

        NoteShareTask.ShareResult shared = share(recipe);

        assertEquals(0, shared.errorCode);
        NoteDbHelper.clearDao();
        String serviceId = NoteDbHelper.getNoteByUuid(recipe.getUuid()).getServiceId();
        assertEquals(serviceId + "-1", Uri.parse(shared.url).getQueryParameter("ids"));
        // The note received a new, non-empty service id different from the made-up one.
        assertTrue(!serviceId.isEmpty() && !serviceId.equals("999999"));
    }

    @Test
    public void savingASharedNoteWhileSignedOutAsksToSignInFirst() {
        signIn("3005", "phone-a");
        NoteShareTask.ShareResult shared = share(note("Recipe", null));
        Uri link = Uri.parse(shared.url);
        // Signs out by clearing the user info, then re-creates the board manager for the
        // signed-out state.
        com.calnefen.login.api.LoginHelper.setUserInfo(null);
        Application app = RuntimeEnvironment.getApplication();
        BleManager.initialize(app);

        // Handles the copy request directly with the link's sign parameter, without going through
        // the splash and home screens.
        NoteCopyManager.requireInstance().handleCopyRequest(link.getQueryParameter("sign"), "1", 1);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginDialog.class.getName(), intent.getComponent().getClassName());
        LoginDialog dialog = Robolectric.buildActivity(LoginDialog.class, intent).setup().get();
        // The left button leads to the login entry screen and closes the dialog.
        dialog.findViewById(R.id.btn_left).performClick();

        assertEquals(LoginEntryActivity.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void aLinkOpenedWhileTheAppRunsShowsThePreviewOverTheRunningHome() {
        signIn("3006", "phone-a");
        NoteShareTask.ShareResult shared = share(note("Recipe", null));
        Application app = signedInPhone();
        // The home is created and sent to the background, so it is running but not in front when
        // the link opens.
        ActivityController<GalleryActivity> home = Robolectric.buildActivity(GalleryActivity.class,
                new Intent(app, GalleryActivity.class)).setup().pause().stop();

        openLink(shared.url);
        // the splash brings the running home to the front, then the preview opens over it
        idleUntil(() -> nextScreenAfter(50));
        Intent front = shadowOf(app).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), front.getComponent().getClassName());
        // CLEAR_TOP with SINGLE_TOP hands the intent to the existing home through onNewIntent
        // instead of creating a second one.
        int reuse = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals(reuse, front.getFlags() & reuse);
        // Delivers the intent as onNewIntent and brings the home back to resumed, as the system
        // would.
        home.newIntent(front).restart().resume();
        idleUntil(() -> nextScreenAfter(50));
        assertEquals(CopyNotePreviewDialog.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        home.pause().stop().destroy();
    }

    /** The phone of a signed-in user with the board manager; the home may use the storage. */
    private static Application signedInPhone() {
        Application app = RuntimeEnvironment.getApplication();
        BleManager.initialize(app);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return app;
    }

    /** The link opened as a browser opens it: the screen whose filter takes it starts. */
    private static void openLink(String url) {
        Application app = RuntimeEnvironment.getApplication();
        // BROWSABLE is the category a browser adds. resolveActivity returns the activity whose
        // filter matches, and gives null if none matches. The test then builds SplashActivity
        // itself with that intent.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        ActivityInfo taker = app.getPackageManager().resolveActivity(view, 0).activityInfo;
        view.setClassName(app, taker.name);
        Robolectric.buildActivity(SplashActivity.class, view).setup();
    }

    /** The clock moves on; true once the app has started a screen. */
    private static boolean nextScreenAfter(long ms) {
        // Advances 50 ms, then peeks without taking, so the started intent is still there for
        // getNextStartedActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
    }

}
