/*
 * Drives full sync runs between simulated phones of one user, using the local storage server and
 * helpers of CloudTestSupport. Each test builds local data, runs sync(), which waits until the
 * last bus event has state 2, and checks the result through errorOf, the note and category
 * databases, the object store and CloudConnectClient queries. usePhone and freshInstall swap the
 * database and last sync time, so a sync on one phone followed by a sync on another carries
 * changes across. The fields keep the items writeNotes made, so later steps can look them up by
 * UUID on any phone.
 */
package com.calnefen.rydrawing.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.base.BaseFragment;
import com.calnefen.rydrawing.cloud.model.UserCloudCapacity;
import com.calnefen.rydrawing.cloud.model.UserColors;
import com.calnefen.rydrawing.cloud.model.UserConfig;
import com.calnefen.rydrawing.cloud.network.CloudConnectClient;
import com.calnefen.rydrawing.cloud.proto.NoteProto;
import com.calnefen.rydrawing.db.CategoryDBHelper;
import com.calnefen.rydrawing.db.DrawingPathDbHelper;
import com.calnefen.rydrawing.db.NoteDbHelper;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.UserColor;
import com.calnefen.rydrawing.utils.MediaStoreUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import localserver.ObjectStore;
import localserver.StorageServer;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest extends CloudTestSupport {

    private Category travel;
    private Note shopping;
    private Note tickets;

    /** On phone-a: the default notebook, "Travel" with "Tickets", "Shopping" at the root with its own background. */
    private void writeNotes() throws IOException {
        signIn("2001", "phone-a");
        defaultCategory();
        travel = category("Travel");
        tickets = note("Tickets", travel);
        shopping = note("Shopping", null);
        // FileOutputStream does not create missing directories, so the parent folder is made
        // first; the 40x40 PNG gives the background file real bytes to upload.
        MediaStoreUtils.getRoWriteFile("bg-shopping.png").getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(MediaStoreUtils.getRoWritePath("bg-shopping.png"))) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shopping.updateCustomBackground("bg-shopping.png");
        NoteDbHelper.markModified(shopping);
    }

    @Test
    public void forcedSyncUploadsNewAndChangedNotesCategoriesAndFiles() throws IOException {
        writeNotes();

        assertEquals(0, errorOf(sync()));

        // Asked with "0", the cloud must hold four clusters, the same number as the two categories
        // and two notes writeNotes created.
        assertEquals(4, CloudConnectClient.getInstance().getCloudUpdateData("0").getData().getClusterCount());
        NoteDbHelper.clearDao();
        // Reloaded after clearDao, Shopping and Travel are both expected at status 2 once the
        // upload is done.
        Note synced = NoteDbHelper.getNoteByUuid(shopping.getUuid());
        assertEquals(2, synced.getStatus());
        assertEquals(2, CategoryDBHelper.getByUuid(travel.getUuid()).getStatus());
        // The bucket host is built from the storage server's app id, bucket and region, and the
        // background must have more than zero bytes under the user id 2001 in its background
        // folder.
        String bucket = ObjectStore.host(StorageServer.APP_ID, StorageServer.BUCKET, StorageServer.REGION);
        assertTrue(server.getObjectStore().bytesUnder(bucket, "2001/background/bg-shopping.png") > 0);
        UserCloudCapacity capacity = CloudManager.getInstance().getCapacity();
        // 500 * 1024 * 1024 = 524,288,000 bytes is the total expected for a user whose space was
        // never set, and used space must be above zero after the upload.
        assertEquals(500L * 1024 * 1024, capacity.getTotalSpace());
        assertTrue(capacity.getUsedSpace() > 0);

        // changed: a second stroke goes up with the next sync
        addStroke(synced);
        assertEquals(0, errorOf(sync()));
        // Fetched by its service id, the cloud copy must hold two draws: the stroke note() gave it
        // and the one addStroke just added.
        NoteProto.Note cloudNote = CloudConnectClient.getInstance().pullNote(0, synced.getServiceId()).getData().getNote();
        assertEquals(2, cloudNote.getDrawsCount());
    }

    @Test
    public void freshInstallOfTheSameUserPullsEverythingBack() throws IOException {
        writeNotes();
        sync();

        // freshInstall wipes the note files and preferences and opens an empty phone-b database,
        // so the null check shows nothing was carried over before the sync.
        freshInstall("phone-b");
        assertNull(NoteDbHelper.getNoteByUuid(shopping.getUuid()));
        assertEquals(0, errorOf(sync()));

        NoteDbHelper.clearDao();
        Note pulled = NoteDbHelper.getNoteByUuid(shopping.getUuid());
        assertEquals("Shopping", pulled.getNoteName());
        // One drawing path, the single stroke Shopping was given; the rendered image and the
        // background file must both be back on disk.
        assertEquals(1, DrawingPathDbHelper.getDrawingPaths(pulled.getUuid()).size());
        assertTrue(MediaStoreUtils.getRoWriteFile(pulled.getImageFileName()).exists());
        assertTrue(MediaStoreUtils.getRoWriteFile("bg-shopping.png").exists());
        assertEquals("Travel", CategoryDBHelper.getByUuid(travel.getUuid()).getName());
        // Tickets still has Travel as its parent, so the link to the category comes back with the
        // note.
        assertEquals(travel.getUuid(), NoteDbHelper.getNoteByUuid(tickets.getUuid()).getParentUuid());
    }

    @Test
    public void deletionsAndMovesTravelBothWays() throws IOException {
        writeNotes();
        // Both phones are brought to the same state first: phone-a uploads, then phone-b pulls
        // everything.
        sync();
        freshInstall("phone-b");
        sync();

        // phone-b deletes "Shopping" and moves "Tickets" out of "Travel"
        NoteDbHelper.removeNote(NoteDbHelper.getNoteByUuid(shopping.getUuid()));
        // A null target takes Tickets out of Travel, and blockingFirst waits for the move to
        // finish before the sync starts.
        NoteDbHelper.moveNotesToCategory(travel.getUuid(),
                Collections.singletonList(NoteDbHelper.getNoteByUuid(tickets.getUuid())), null).blockingFirst();
        assertEquals(0, errorOf(sync()));
        // usePhone stores phone-b's last sync time and restores phone-a's own before phone-a
        // syncs.
        usePhone("phone-a");
        assertEquals(0, errorOf(sync()));
        NoteDbHelper.clearDao();
        assertNull(NoteDbHelper.getNoteByUuid(shopping.getUuid()));
        // The moved note comes back with an empty string as its parent, not null.
        assertEquals("", NoteDbHelper.getNoteByUuid(tickets.getUuid()).getParentUuid());

        // phone-a deletes "Travel"
        CategoryDBHelper.setDeleteStatus(CategoryDBHelper.getByUuid(travel.getUuid()));
        assertEquals(0, errorOf(sync()));
        usePhone("phone-b");
        assertEquals(0, errorOf(sync()));
        assertNull(CategoryDBHelper.getCategoryByUuid(travel.getUuid()));
    }

    @Test
    public void autoSyncFollowsItsSettingAndRunsAgainAfterTheFirst() {
        signIn("2002", "phone-a");
        Note first = note("First", null);
        CloudManager cloud = CloudManager.getInstance();
        // While auto sync is still off, startSyncIfIdle returns STATE_IDLE and puts nothing on the
        // bus.
        assertEquals(CloudSyncStatus.STATE_IDLE, cloud.startSyncIfIdle());
        assertTrue(events.isEmpty());

        // the settings switch turns auto sync on, as AppSettingActivity does
        SyncSettings settings = cloud.getSyncSettings();
        settings.autoSync = true;
        cloud.updateSettings(settings);
        assertEquals(CloudSyncStatus.STATE_START_SUCCESS, cloud.startSyncIfIdle());
        awaitSyncEnd();
        assertEquals(CloudSyncStatus.STATE_IDLE, cloud.getSyncState());
        // SyncSettings.load() reads the switch back, which shows that updateSettings saved it.
        assertTrue(SyncSettings.load().autoSync);

        events.clear();
        Note second = note("Second", null);
        // Advancing the main looper by one SYNC_INTERVAL_MS fires the next run; Second was created
        // after the first run, so that run must upload it, and both notes end at status 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SyncSettings.SYNC_INTERVAL_MS));
        awaitSyncEnd();
        NoteDbHelper.clearDao();
        assertEquals(2, NoteDbHelper.getNoteByUuid(first.getUuid()).getStatus());
        assertEquals(2, NoteDbHelper.getNoteByUuid(second.getUuid()).getStatus());

        // off again: the next run does not come
        settings.autoSync = false;
        cloud.updateSettings(settings);
        events.clear();
        // With auto sync off, a full interval passes with no event on the bus.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SyncSettings.SYNC_INTERVAL_MS));
        assertTrue(events.isEmpty());
    }

    @Test
    public void capacityIsReadAndAFullCloudStopsTheUpload() {
        signIn("2003", "phone-a");
        // The total space is set to 100 so the note, with its stroke and rendered image, does not
        // fit.
        server.setTotalSpace("2003", 100);
        Note page = note("Page", null);

        // The run ends with error code 1700, yet the capacity it read is kept, the note stays at
        // status 1 and the cloud holds no clusters.
        assertEquals(1700, errorOf(sync()));

        assertEquals(100, CloudManager.getInstance().getCapacity().getTotalSpace());
        NoteDbHelper.clearDao();
        assertEquals(1, NoteDbHelper.getNoteByUuid(page.getUuid()).getStatus());
        assertEquals(0, CloudConnectClient.getInstance().getCloudUpdateData("0").getData().getClusterCount());
    }

    @Test
    public void userColoursSync() {
        signIn("2004", "phone-a");
        UserColors colors = UserConfig.getInstance().getUserColors();
        // The colours have update times 1000 and 2000; after the round trip the 2000 one comes
        // first in the list and the collection's update time is 2000.
        colors.addColor(new UserColor(0xFFFF0000, 1000L));
        colors.addColor(new UserColor(0xFF0000FF, 2000L));
        assertEquals(0, errorOf(sync()));

        freshInstall("phone-b");
        // freshInstall cleared the preferences, so phone-b starts with no colours.
        assertEquals(0, UserConfig.getInstance().getUserColors().size());
        assertEquals(0, errorOf(sync()));

        List<UserColor> pulled = UserConfig.getInstance().getUserColors().getColorList();
        assertEquals(2, pulled.size());
        assertEquals(0xFF0000FF, pulled.get(0).getColor());
        assertEquals(2000L, UserConfig.getInstance().getUserColors().getUpdateTime());
    }

    /**
     * A bare activity and fragment that give syncWithLocalData a fragment attached to a running
     * activity, so it can show its dialog; Gallery only needs some layout to inflate.
     */
    public static class Host extends BaseActivity {
    }

    public static class Gallery extends BaseFragment {
        @Override
        protected int getLayoutId() {
            return R.layout.note_layout_login_dialog;
        }
    }

    @Test
    public void manyLocalChangesPromptToTurnSyncOn() {
        signIn("2005", "phone-a");
        // Twenty-one local notebooks, the count the prompt message must show as "21".
        for (int i = 0; i < 21; i++) {
            category("Notebook " + i);
        }
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        Gallery gallery = new Gallery();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, gallery).commitNow();
        // A one-element array lets the callback lambda hand back the status it receives.
        CloudSyncStatus[] started = new CloudSyncStatus[1];

        CloudManager.getInstance().syncWithLocalData(gallery, state -> started[0] = state);
        // idleUntil keeps running the main looper until a SyncTipDialog is the latest dialog, and
        // fails after 20 seconds.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof SyncTipDialog);
        SyncTipDialog prompt = (SyncTipDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.getString(R.string.cloud_storage_sync_local_explanation_android, "21"),
                ((TextView) prompt.findViewById(R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, prompt.findViewById(R.id.cb_never_remind).getVisibility());
        // Accepting the prompt must start the sync with STATE_START_SUCCESS and save auto sync as
        // on, and the run must then end without an error.
        prompt.findViewById(R.id.positiveButton).performClick();

        assertEquals(CloudSyncStatus.STATE_START_SUCCESS, started[0]);
        assertTrue(SyncSettings.load().autoSync);
        assertEquals(0, errorOf(awaitSyncEnd()));
    }
}
