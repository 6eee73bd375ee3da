/*
 * Drives the stamp editor end to end with native graphics: a note row is stored, a blank 1080 by
 * 1512 bitmap is posted as a sticky BitmapHolder, and the editor is launched with the note's uuid
 * and paper type. The test picks a photo through the album sheet, drags the stamp it becomes,
 * picks paper 8 from the sticker list and confirms. It then checks the result intent, the
 * composite file and the stamps stored for the note. The helpers share the main looper: idle only
 * advances virtual time, while waitFor also sleeps real time so work on other threads can finish.
 */
package com.calnefen.rydrawing.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.ble.BoardTestSupport;
import com.calnefen.rydrawing.db.NoteDbHelper;
import com.calnefen.rydrawing.db.StampDbHelper;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.Stamp;
import com.calnefen.rydrawing.model.StampListInfo;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.MediaStoreUtils;
import com.calnefen.rydrawing.widget.StampChoosePanel;
import com.calnefen.rydrawing.widget.drawingview.StampEditView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.data.model.BitmapHolder;
import app.data.model.RxBus;

/**
 * The stamp editor as the drawing screen opens it (the note's uuid and paper, the page's layers as
 * a sticky BitmapHolder): a photo from the album placed as a stamp, moved, and a paper chosen;
 * confirm stores the stamps and returns the composite and the paper.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StampEditActivityTest {

    /**
     * Builds the launch intent and holds the photo file in its cache directory.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created in setUp; its uuid links the launch intent to the stamps read back from
     * StampDbHelper at the end.
     */
    private Note note;

    @Before
    public void note() {
        // Resets statics, signs a user in and opens the database, so upsertNote below has a
        // database to write to.
        BoardTestSupport.start();
        note = new Note();
        note.setNoteName("page");
        // The note starts on paper type 5, so the later check for 8 shows the paper picked in the
        // editor rather than the note's own.
        note.updateBackgroundType(5);
        NoteDbHelper.upsertNote(note);
    }

    @Test
    public void photoPlacedAsStampMovedAndSavedWithThePaperChosen() throws Exception {
        // Sticky, so the bitmap is still held by the bus whenever the editor subscribes, even
        // though it is posted before the editor exists.
        RxBus.getInstance().postSticky(new BitmapHolder(Bitmap.createBitmap(1080, 1512, Bitmap.Config.ARGB_8888)));
        Intent intent = new Intent(app, StampEditActivity.class)
                .putExtra("KEY_NOTE", note.getUuid())
                .putExtra("KEY_BG_IMG_TYPE", note.getBgImgType());
        ActivityController<StampEditActivity> controller = Robolectric.buildActivity(StampEditActivity.class, intent).setup();
        StampEditActivity editor = controller.get();
        // Runs the main-thread work queued during creation before any click is made.
        idle(100);

        // a photo from the album
        editor.findViewById(R.id.iv_add_img).performClick();
        // The add-image click opens a dialog; its decor view is searched for the album button by
        // its visible text.
        ViewGroup sheet = (ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView();
        buttonWithText(sheet, editor.getString(R.string.drawboard_paper_style_photo_album)).performClick();
        // The album choice starts an ACTION_PICK for a result; the test answers it with the red
        // PNG from photo(), as a gallery app would.
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo()));
        StampEditView stamps = editor.findViewById(R.id.view_stamp_edit);
        // Wait until exactly one stamp exists and its bitmap is loaded; on timeout waitFor returns
        // quietly and the get below fails instead.
        waitFor(() -> stamps.getStamps().size() == 1 && stamps.getStamps().get(0).getBitmap() != null);
        Stamp stamp = stamps.getStamps().get(0);
        float[] before = translation(stamp);

        // moved by a finger from its middle
        float[] centre = {stamp.getMappedCenter().x, stamp.getMappedCenter().y};
        // The drag starts on the stamp's mapped centre so the touch lands on the stamp, and ends
        // 60 px right and 40 px down.
        drag(stamps, centre[0], centre[1], centre[0] + 60, centre[1] + 40);
        float[] after = translation(stamp);
        // With a delta of 0.5, this passes only if the x translation moved by more than half a
        // pixel.
        assertNotEquals(before[0], after[0], 0.5f);

        // paper 8 from the panel's paper stickers
        RecyclerView stickers = editor.findViewById(R.id.stampList);
        // Paper 8 is found in the panel's static sticker data, not by its place on screen.
        clickSticker(stickers, 8);

        editor.findViewById(R.id.iv_confirm).performClick();
        // Confirm finishes the editor only after its work is done, so the result is read once
        // isFinishing turns true.
        waitFor(editor::isFinishing);
        Intent result = shadowOf(editor).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(8, result.getIntExtra("KEY_RESULT_BG_IMG_TYPE", -1));
        String composite = result.getStringExtra("KEY_RESULT_IMG_FILE_NAME");
        // The result carries a file name, which MediaStoreUtils.getRoWritePath turns into the path
        // checked here.
        assertTrue(new File(MediaStoreUtils.getRoWritePath(composite)).exists());
        StampListInfo saved = StampDbHelper.getStampListInfo(note.getUuid());
        assertEquals(1, saved.getStamps().size());
        // The stored stamp keeps the dragged x translation to within half a pixel.
        assertEquals(after[0], translation(saved.getStamps().get(0))[0], 0.5f);
        // Driving the editor to destroy ends its subscriptions before the next test.
        controller.pause().stop().destroy();
    }

    private Uri photo() throws Exception {
        // A 200 by 100 solid red PNG in the cache directory, handed back as a file Uri the way a
        // picker would return one.
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Matrix.getValues fills nine values in row-major order; indexes 2 and 5 are the x and y
     * translation.
     */
    private static float[] translation(Stamp stamp) {
        float[] values = new float[9];
        stamp.getMatrix().getValues(values);
        return new float[]{values[2], values[5]};
    }

    /**
     * Sends a down, five evenly spaced moves 10 ms apart and an up at 60 ms. For example, from
     * (100, 100) to (160, 140) the first move goes to (112, 108). The 20 ms idle then runs any
     * work the gesture posted.
     */
    private static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0));
        idle(20);
    }

    /**
     * Uses the list index as the adapter position, so the adapter must show the stickers in this
     * list's order. It scrolls first because findViewHolderForAdapterPosition gives null for a row
     * that is not laid out. It throws if no background entry has that index.
     */
    private static void clickSticker(RecyclerView stickers, int paper) {
        for (int i = 0; i < StampChoosePanel.StampData.stickers.size(); i++) {
            StampChoosePanel.StickerItem item = StampChoosePanel.StampData.stickers.get(i);
            if (item.getAction() == StampChoosePanel.TYPE_BG && item.getIndex() == paper) {
                stickers.scrollToPosition(i);
                idle(50);
                RecyclerView.ViewHolder holder = stickers.findViewHolderForAdapterPosition(i);
                holder.itemView.findViewById(R.id.ivSticker).performClick();
                idle(100);
                return;
            }
        }
        throw new AssertionError("no paper " + paper);
    }

    /**
     * Searches the view tree depth first, comparing the button text with contentEquals so a
     * CharSequence of any kind matches. It returns null when nothing matches, and the click on the
     * result then throws.
     */
    private static Button buttonWithText(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && text.contentEquals(((Button) child).getText())) {
                return (Button) child;
            }
            if (child instanceof ViewGroup) {
                Button found = buttonWithText((ViewGroup) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Polls for up to 10 seconds of real time; each round advances the looper 50 ms and sleeps 10
     * ms. It returns without failing on timeout, so the caller's next assertion reports the
     * failure.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            idle(50);
            Thread.sleep(10);
        }
    }
}
