package com.calnefen.rydrawing.cloud;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.calnefen.login.api.LoginHelper;
import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.TestStatics;
import com.calnefen.rydrawing.account.model.UserInfo;
import com.calnefen.rydrawing.base.ServletManager;
import com.calnefen.rydrawing.cloud.model.UserConfig;
import com.calnefen.rydrawing.db.CategoryDBHelper;
import com.calnefen.rydrawing.db.DrawingPathDbHelper;
import com.calnefen.rydrawing.db.NoteDbHelper;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.utils.FileUtils;
import com.calnefen.rydrawing.utils.MediaStoreUtils;
import com.calnefen.rydrawing.utils.NoteUtils;
import com.calnefen.rydrawing.utils.PreferenceHelper;
import com.calnefen.rydrawing.widget.drawingview.Point;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.data.model.LegacyRxBus;
import app.db.DbHelper;
import localserver.LocalServers;
import localserver.StorageServer;

/**
 * The cloud tests' world: the local servers with a new storage server and object store, a
 * signed-in user whose phones are databases ("devices"), the cloud singletons of earlier tests
 * replaced as a new start of the app makes them, and the user's hand: notes with strokes,
 * categories, a forced sync awaited on the bus.
 */
public abstract class CloudTestSupport {

    protected StorageServer server;
    protected final List<CloudSyncEvent> events = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Long> lastSyncOfDevice = new HashMap<>();
    private String device;

    @Before
    public void startServers() {
        TestStatics.reset();
        LocalServers.start();
        server = StorageServer.install();
        ((List<?>) ReflectionHelpers.getField(ServletManager.getInstance(), "observers")).clear();
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(CosManager.class, "instance", null);
        CosManager.initInstance(app);
        // the bus as a new process makes it: screens of earlier tests stay subscribed to the old one
        ReflectionHelpers.setStaticField(app.data.model.RxBus.class, "instance", null);
        NoteCopyManager.requireInstance().dispose();
        ReflectionHelpers.setStaticField(NoteCopyManager.class, "instance", null);
        NoteCopyManager.getInstance(app);
        LegacyRxBus.getInstance().<CloudSyncEvent>register(CloudSyncEvent.class).subscribe(events::add);
    }

    @After
    public void stopSync() {
        CloudManager.getInstance().release();
        LegacyRxBus.getInstance().unregisterAll(CloudSyncEvent.class);
    }

    /** Signs the user in on a phone (its database), as the app does after a login. */
    protected void signIn(String uid, String phone) {
        UserInfo user = new UserInfo();
        user.setUserId(Long.valueOf(uid));
        user.setToken("token-" + uid);
        LoginHelper.setUserInfo(user);
        usePhone(phone);
    }

    /** Switches to another phone of the user: its database, its last sync time, the sync restarted. */
    protected void usePhone(String phone) {
        if (device != null) {
            lastSyncOfDevice.put(device, SyncSettings.getLastSyncTime());
        }
        device = phone;
        DbHelper.getInstance().initDatabase(RuntimeEnvironment.getApplication(), phone + ".db");
        SyncSettings.setLastSyncTime(lastSyncOfDevice.getOrDefault(phone, 0L));
        UserConfig.getInstance().initConfig();
        CloudManager.getInstance().init();
    }

    /** The same user on a new phone: an empty database, no files of the notes, no settings. */
    protected void freshInstall(String phone) {
        FileUtils.deleteFilesInDir(new File(MediaStoreUtils.getRoWriteDir()));
        PreferenceHelper.getDefault().clearWithMode(true);
        usePhone(phone);
    }

    /** Starts a sync as pull-to-refresh does and waits for its end on the bus; the events of the run. */
    protected List<CloudSyncEvent> sync() {
        events.clear();
        assertTrue(CloudManager.getInstance().forceStartSync() == CloudSyncStatus.STATE_START_SUCCESS);
        return awaitSyncEnd();
    }

    protected List<CloudSyncEvent> awaitSyncEnd() {
        idleUntil(() -> lastState() == 2);
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    protected int lastState() {
        synchronized (events) {
            return events.isEmpty() ? 0 : events.get(events.size() - 1).state;
        }
    }

    /** The error code of a failed run, 0 when the run ended without one. */
    protected static int errorOf(List<CloudSyncEvent> run) {
        for (CloudSyncEvent event : run) {
            if (event.state == 3) {
                return (Integer) event.data;
            }
        }
        return 0;
    }

    protected static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The phone's default notebook, as the home screen makes it. */
    protected static Category defaultCategory() {
        Category home = new Category("My notebook");
        home.setDefault();
        CategoryDBHelper.insertCategory(home);
        return home;
    }

    protected static Category category(String name) {
        Category category = new Category(name);
        CategoryDBHelper.insertCategory(category);
        return category;
    }

    /** A new note with one stroke, its image rendered, in the category (null: at the root). */
    protected static Note note(String name, Category category) {
        Note note = new Note();
        note.setNoteName(name);
        note.setParentUuid(category == null ? null : category.getUuid());
        NoteDbHelper.insertNote(note);
        addStroke(note);
        return note;
    }

    /** One more stroke on the note, as the drawing screen adds it. */
    protected static void addStroke(Note note) {
        DrawingPath stroke = new DrawingPath();
        stroke.setNoteUuid(note.getUuid());
        stroke.setNumber(note.getCurOprNo() + 1);
        stroke.setPaintColor(0xFF000000);
        stroke.setPaintAlpha(255);
        stroke.setPaintWidth(5f);
        stroke.addPoint(new Point(100 + 50 * note.getCurOprNo(), 100, 1500, 0));
        stroke.addPoint(new Point(400, 300 + 50 * note.getCurOprNo(), 1500, 16));
        stroke.copyBytesToArray();
        DrawingPathDbHelper.insertDrawingPaths(Collections.singletonList(stroke));
        note.setCurOprNo(stroke.getNumber());
        note.setImageFileName(NoteUtils.renderPathsToFile(DrawingPathDbHelper.getDrawingPaths(note.getUuid()), ""));
        NoteDbHelper.markModified(note);
    }
}
