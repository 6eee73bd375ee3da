package com.calnefen.rydrawing.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.calnefen.rydrawing.ble.BoardTestSupport;
import com.calnefen.rydrawing.db.CategoryDBHelper;
import com.calnefen.rydrawing.db.DrawingPathDbHelper;
import com.calnefen.rydrawing.db.NoteDbHelper;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.update.UpdateManager;
import com.calnefen.rydrawing.utils.NoteUtils;
import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.widget.drawingview.Point;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import localserver.StorageServer;
import localserver.UpdateServer;

/**
 * The home ring tests' world: the board tests' one (a signed-in user with a database, the board,
 * the local servers) with the storage and update servers, the update manager made for this test's
 * app, and the user's notebooks and notes.
 */
public final class HomeTestSupport {

    private HomeTestSupport() {
    }

    public static void start() {
        BoardTestSupport.start();
        // the gallery asks for the storage at its start; the user has allowed it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StorageServer.install();
        // the store tab's page engine, which the note service makes at the app's start
        com.tencent.sonic.sdk.SonicEngine.createInstance(
                new com.calnefen.rydrawing.sonic.SonicRuntimeImpl(RuntimeEnvironment.getApplication()),
                new com.tencent.sonic.sdk.SonicConfig.Builder().build());
        UpdateServer.install();
        ReflectionHelpers.setStaticField(UpdateManager.class, "sInstance", null);
        UpdateManager.initialize(RuntimeEnvironment.getApplication());
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets background work (the database reads on Rx's threads) end and its results arrive. */
    public static void settle(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A tap as the user makes it, apart from the last one (the screens drop taps within 500 ms). */
    public static void tap(android.view.View view) {
        ReflectionHelpers.setStaticField(com.calnefen.rydrawing.utils.FastClickUtils.class, "lastClickTime", 0L);
        ReflectionHelpers.setStaticField(com.calnefen.rydrawing.utils.FastClickUtils.class, "lastCallTime", 0L);
        view.performClick();
    }

    public static <A extends Activity> ActivityController<A> open(Class<A> type, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        idle(100);
        return controller;
    }

    public static Category category(String name) {
        Category category = new Category(name);
        CategoryDBHelper.insertCategory(category);
        return category;
    }

    /** A note with one stroke and its rendered picture, in the category (null: the default one). */
    public static Note note(String name, Category category, long createDate) {
        Note note = new Note();
        note.setNoteName(name);
        note.setParentUuid(category == null ? null : category.getUuid());
        note.setCreateDate(createDate);
        note.setModifiedDate(createDate);
        note.setSortTimestamp(createDate);
        NoteDbHelper.insertNote(note);
        DrawingPath stroke = new DrawingPath();
        stroke.setNoteUuid(note.getUuid());
        stroke.setNumber(1);
        stroke.setPaintAlpha(255);
        stroke.setPaintWidth(5f);
        stroke.addPoint(new Point(100, 100, 1500, 0));
        stroke.addPoint(new Point(400, 300, 1500, 16));
        stroke.copyBytesToArray();
        DrawingPathDbHelper.insertDrawingPaths(Collections.singletonList(stroke));
        note.setCurOprNo(1);
        note.setImageFileName(NoteUtils.renderPathsToFile(DrawingPathDbHelper.getDrawingPaths(note.getUuid()), ""));
        NoteDbHelper.updateNote(note);
        return note;
    }
}
