/*
 * Exercises BleManager with the board from RyDrawingManager, connected before each test through
 * BoardTestSupport. Live pen points reach the drawing listener only once a screen in real-time
 * mode is up. Battery, storage and version queries come back as bus events. Pages stored on the
 * board turn into notes, each with a PNG and one stroke, after a sync. One test swaps the RxJava
 * IO scheduler, and the handler is reset after every test.
 */
package com.calnefen.rydrawing.ble;

import static com.calnefen.rydrawing.ble.BoardTestSupport.connect;
import static com.calnefen.rydrawing.ble.BoardTestSupport.events;
import static com.calnefen.rydrawing.ble.BoardTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.ble.event.BatteryEvent;
import com.calnefen.rydrawing.ble.event.DeviceInfoEvent;
import com.calnefen.rydrawing.ble.event.DeviceSyncEvent;
import com.calnefen.rydrawing.ble.event.StorageInfoEvent;
import com.calnefen.rydrawing.db.DrawingPathDbHelper;
import com.calnefen.rydrawing.db.NoteDbHelper;
import com.calnefen.rydrawing.model.Note;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {

    /** A screen that draws the board's strokes live, as the drawing screen does. */
    public static class LiveScreen extends BleBaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so that whatever the base class builds there
            // already uses it.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        protected int getDeviceMode() {
            // Real-time mode is what lets the board's points through to the drawing listener while
            // this screen is up.
            return DEVICE_MODE_REALTIME;
        }
    }

    /**
     * The board the tests drive as if its pen and buttons were used.
     */
    private final RyDrawingManager board = RyDrawingManager.getInstance();

    @Before
    public void setUp() {
        BoardTestSupport.start();
        connect();
    }

    @After
    public void tearDown() {
        // Removes the IO scheduler handler set in the sync test so later tests get the normal IO
        // scheduler.
        RxJavaPlugins.reset();
    }

    @Test
    public void liveStrokesReachTheDrawingListenerOnAScreenThatDrawsLive() {
        List<int[]> drawn = new ArrayList<>();
        // Keeps x, y and pressure and ignores the fourth argument.
        BleManager.getInstance().setDrawingDataListener((x, y, p, t) -> drawn.add(new int[]{x, y, p}));
        // files sync after connecting: what is written is kept on the board
        board.penPoint(10, 10, 300);
        idle(50);
        // With no live screen the point is not forwarded.
        assertTrue(drawn.isEmpty());

        Robolectric.buildActivity(LiveScreen.class).setup();
        idle(50);
        board.penPoint(100, 200, 500);
        board.penPoint(120, 210, 480);
        // A point with pressure 0 is still delivered, as the third entry checked below.
        board.penPoint(120, 210, 0);
        idle(50);
        assertEquals(3, drawn.size());
        assertEquals(480, drawn.get(1)[2]);
        assertEquals(0, drawn.get(2)[2]);
    }

    @Test
    public void batteryStorageAndVersionAreReported() {
        // The collectors are registered before the queries so the replies are caught.
        List<BatteryEvent> battery = events(BatteryEvent.class);
        List<StorageInfoEvent> storage = events(StorageInfoEvent.class);
        List<DeviceInfoEvent> info = events(DeviceInfoEvent.class);
        board.setBattery(35, true);
        // One stored page, so the storage reply should report a page count of one; the used space
        // of 60 checked below is the figure the board reports for it.
        board.storePage(new int[][]{{1, 1, 400}, {2, 2, 400}, {3, 3, 0}}, false);

        board.getBatteryInfo();
        board.getDeviceStorageInfo();
        board.getDeviceDescInfo();
        idle(50);

        assertEquals(10000, battery.get(0).priority);
        assertEquals(35, battery.get(0).level);
        assertTrue(battery.get(0).charging);
        assertEquals(1, storage.get(0).pageCount);
        assertEquals(60, storage.get(0).usedSpace);
        // 16 * 1024 * 1024 is 16,777,216 bytes.
        assertEquals(16 * 1024 * 1024, storage.get(0).totalSpace);
        assertEquals("1.0.3", info.get(0).version);
        // Version 1.0.3 packed one byte per part: 0x01, 0x00, 0x03 gives 0x010003, which is 65539.
        assertEquals(0x010003, info.get(0).firmwareVersionCode);
    }

    @Test
    public void pagesStoredOnTheBoardAreSyncedIntoNotes() {
        // Trampoline runs IO-scheduled work on the calling thread, so the sync's database and file
        // work completes within the idle calls.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // Two pages, the first stored with the flag true and the second with false; the importance
        // types 1 and 2 checked below are expected to come one from each.
        board.storePage(new int[][]{{800, 800, 500}, {1600, 1200, 520}, {2400, 1600, 510}}, true);
        board.storePage(new int[][]{{900, 900, 400}, {1000, 1900, 400}}, false);
        List<StorageInfoEvent> storage = events(StorageInfoEvent.class);
        List<DeviceSyncEvent> pushed = events(DeviceSyncEvent.class);

        // button A asks for a sync; the gallery answers with a storage request and syncs the pages
        board.pressButtonA();
        idle(50);
        // A sync request pushed by button A arrives as a DeviceSyncEvent of type 1.
        assertEquals(1, pushed.get(0).type);
        board.getDeviceStorageInfo();
        idle(50);
        StorageInfoEvent event = storage.get(0);
        // The page count and used space from the storage reply are passed to the sync, as the
        // gallery does.
        BleManager.getInstance().syncPages(event.usedSpace, event.pageCount);
        idle(1000);

        // Notes with an empty parent; both synced pages are expected there.
        List<Note> notes = NoteDbHelper.getNotesByParent("");
        assertEquals(2, notes.size());
        List<Integer> importance = new ArrayList<>();
        for (Note note : notes) {
            importance.add(note.getImportanceType());
            // The page's image is expected under the RoWrite folder in the app's files directory,
            // with content.
            File png = new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), "RoWrite"),
                    note.getImageFileName());
            assertTrue(png.length() > 0);
            List<DrawingPath> strokes = DrawingPathDbHelper.getDrawingPaths(note.getUuid());
            assertEquals(1, strokes.size());
            // The note's operation number matches its stroke count, which is one.
            assertEquals(note.getCurOprNo(), strokes.size());
            // no paper chosen: a new page's white paper
            assertEquals(5, note.getBgImgType());
        }
        // The two pages produced different importance types, one of each.
        assertTrue(importance.contains(1) && importance.contains(2));
    }
}
