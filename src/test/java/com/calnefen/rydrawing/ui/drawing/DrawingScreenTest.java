/*
 * Drives the drawing screen under Robolectric with native graphics, so strokes made by touch and
 * by the board are drawn into a bitmap whose ink pixels can be counted. Each test opens a new page
 * through the DrawingScreenSupport helpers and acts on the canvas, the pen lists, popups or the
 * board's buttons. It then either closes the screen or leaves it, so the page is saved and read
 * back as a Note. The board is set up before every test, and the single RyDrawingManager instance
 * feeds pen points and button presses into the screen. Idling between steps lets the screen act
 * before each check.
 */
package com.calnefen.rydrawing.ui.drawing;

import static com.calnefen.rydrawing.ui.drawing.DrawingScreenSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.rydrawing.ble.BoardTestSupport;
import com.calnefen.rydrawing.db.NoteDbHelper;
import com.calnefen.rydrawing.activity.StampEditActivity;
import com.calnefen.rydrawing.model.DefaultPenUtils;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.Pen;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.widget.StampChoosePanel;
import com.calnefen.rydrawing.widget.drawingview.DrawingView;
import com.calnefen.rydrawing.widget.drawingview.PenSelectDialog;
import com.calnefen.rydrawing.widget.seekbar.SeekBarSize;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.List;

/**
 * The drawing screen's jobs: what is written reaches the page and the note, the pens, undo and
 * redo, the eraser, and the board's buttons.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingScreenTest {

    @Before
    public void board() {
        // Each test starts from the board setup that startWithBoard makes in DrawingScreenSupport,
        // so no test depends on another's board state.
        startWithBoard();
    }

    @Test
    public void strokesFromScreenAndBoardAreDrawnSavedAndComeBack() {
        ActivityController<DrawingMvpActivity> screen = openNewPage();
        DrawingView canvas = canvas(screen);
        // touchStroke takes view coordinates and boardStroke takes the board's own, much larger
        // coordinates; one stroke from each source must give two paths on the canvas and some ink
        // on its bitmap.
        touchStroke(canvas, 60, 150, 200, 260);
        boardStroke(1000, 1000, 5000, 3000);
        assertEquals(2, canvas.getPaths().size());
        assertTrue(inkPixels(canvas.getBitmap()) > 0);

        // leave ends the screen so the page is saved; the result code it leaves is expected to be
        // 400, and the saved note must hold both strokes as operations under CATEGORY.
        leave(screen);
        assertEquals(400, shadowOf(screen.get()).getResultCode());
        Note note = noteOf(screen);
        assertEquals(2, note.getOperationArray().size());
        assertEquals(CATEGORY, note.getParentUuid());

        // Reopening the page by the saved note's uuid must reload both strokes into the model and
        // draw ink again, so strokes survive the round trip through storage.
        ActivityController<DrawingMvpActivity> again = openPage(note.getUuid());
        assertEquals(2, model(again).getDrawingPaths().size());
        assertTrue(inkPixels(canvas(again).getBitmap()) > 0);
        close(again);
    }

    @Test
    public void aBoardStrokeStillOnTheBoardIsKeptWhenInputIsTurnedOff() {
        ActivityController<DrawingMvpActivity> screen = openNewPage();
        DrawingView canvas = canvas(screen);
        RyDrawingManager board = RyDrawingManager.getInstance();
        // Eleven pen points, i from 0 to 10, each 400 right and 200 down from the last, run from
        // (1000, 1000) to (5000, 3000) with 25 ms idled between them; no pen-up follows, so the
        // stroke is still open.
        for (int i = 0; i <= 10; i++) {
            board.penPoint(1000 + 400 * i, 1000 + 200 * i, 500);
            BoardTestSupport.idle(25);
        }
        // the pen is still on the board when the screen turns input off
        canvas.setInputEnabled(false);
        // The open stroke must become a path rather than be dropped when input goes off.
        assertEquals(1, canvas.getPaths().size());
        close(screen);
    }

    @Test
    public void undoAndRedo() {
        ActivityController<DrawingMvpActivity> screen = openNewPage();
        DrawingView canvas = canvas(screen);
        touchStroke(canvas, 60, 150, 200, 160);
        // Ink counts are taken after each stroke, so undo and redo are checked against exact pixel
        // counts as well as path counts: the redrawn bitmap must match the earlier state pixel for
        // pixel.
        int oneStroke = inkPixels(canvas.getBitmap());
        touchStroke(canvas, 60, 250, 200, 260);
        int twoStrokes = inkPixels(canvas.getBitmap());

        click(screen, R.id.iv_undo);
        assertEquals(1, canvas.getPaths().size());
        assertEquals(oneStroke, inkPixels(canvas.getBitmap()));
        click(screen, R.id.iv_redo);
        assertEquals(2, canvas.getPaths().size());
        assertEquals(twoStrokes, inkPixels(canvas.getBitmap()));
        close(screen);
    }

    @Test
    public void penChosenOnTheTabWithItsWidthAndColourIsKeptWithThePage() {
        ActivityController<DrawingMvpActivity> screen = openNewPage();
        // the selected pen tapped again opens the pen selector; the pencil is picked there and
        // made wider
        tapPen(screen, 0);
        // The pen selector is the latest dialog shown; the 600 ms idle lets it finish opening
        // before its pen list is tapped.
        PenSelectDialog dialog = (PenSelectDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        BoardTestSupport.idle(600);
        // Picking pen type 1 in the selector switches the canvas to it at once, and the selector's
        // opacity label then reads 80% for that pen.
        tapPen(dialog.getWindow().getDecorView(), R.id.plv_pens, 1);
        assertEquals(1, canvas(screen).getPaintType());
        TextView opacity = dialog.findViewById(R.id.tv_trans);
        assertEquals(screen.get().getString(R.string.drawboard_set_pen_line_alpha_android, "80%"),
                opacity.getText().toString());
        SeekBarSize width = dialog.findViewById(R.id.seekbar_size);
        float before = canvas(screen).getPaintWidth();
        // Ten DPAD_RIGHT key presses step the width seek bar up; the width is read only after the
        // dialog is dismissed and 100 ms idled, and it must end above the width read before.
        for (int i = 0; i < 10; i++) {
            width.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        dialog.dismiss();
        BoardTestSupport.idle(100);
        float chosenWidth = canvas(screen).getPaintWidth();
        assertTrue(chosenWidth > before);

        // a preset colour from the colour button's popup
        screen.get().findViewById(R.id.btn_color).performClick();
        // The colour button shows a popup window; the application's Robolectric shadow keeps the
        // latest popup, which is how its content view is reached.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // the custom colour's palette opens with its value bar whole
        popup.findViewById(R.id.iv_color_item_custom).performClick();
        BoardTestSupport.idle(1000);
        View value = popup.findViewById(R.id.sb_value);
        // After 1000 ms idle the value bar's measured height must equal the height in its layout
        // params, so it has opened to full size.
        assertEquals(value.getLayoutParams().height, value.getHeight());
        popup.findViewById(R.id.iv_color_item_1).performClick();
        BoardTestSupport.idle(100);
        // Preset 1's colour is read from resources, so the check holds whatever value that
        // resource has.
        int red = screen.get().getResources().getColor(R.color.color_preset1);
        assertEquals(red, canvas(screen).getPaintColor());

        touchStroke(canvas(screen), 60, 150, 200, 160);
        // After one stroke with the pencil, the saved note must keep pen type 1 as current, the
        // chosen width and colour on the pen at index 1, and paint type 1 on the stroke's
        // operation.
        leave(screen);
        Note note = noteOf(screen);
        assertEquals(1, note.getCurrentPenType());
        Pen pencil = note.getPens().get(1);
        assertEquals(chosenWidth, pencil.getLineWidth(), 0.01);
        assertEquals(red, pencil.getLineColor());
        assertEquals(1, note.getOperationArray().get(0).getPaintType());
    }

    @Test
    public void eraserTakesInkOffAndTheBoardPenDoesNotWriteWithIt() {
        ActivityController<DrawingMvpActivity> screen = openNewPage();
        DrawingView canvas = canvas(screen);
        touchStroke(canvas, 60, 150, 250, 150);
        int ink = inkPixels(canvas.getBitmap());
        // Pen type 4 is the eraser here: the same stroke drawn again with it must leave fewer ink
        // pixels than the first stroke left.
        tapPen(screen, 4);
        assertEquals(4, canvas.getPaintType());
        touchStroke(canvas, 60, 150, 250, 150);
        assertTrue(inkPixels(canvas.getBitmap()) < ink);

        int paths = canvas.getPaths().size();
        // A board stroke while the eraser is chosen must add no path.
        boardStroke(1000, 1000, 5000, 3000);
        assertEquals(paths, canvas.getPaths().size());
        close(screen);
    }

    @Test
    public void boardButtonBSavesThePageAndStartsANewUnmarkedOne() {
        ActivityController<DrawingMvpActivity> screen = openNewPage();
        boardStroke(1000, 1000, 5000, 3000);
        String first = model(screen).getNoteTitle();
        // The page is marked important before button B, so the test can check that the new page
        // starts without the star.
        RyDrawingManager.getInstance().pressImportantButton();
        BoardTestSupport.idle(200);
        RyDrawingManager.getInstance().pressButtonB();
        // The model's getNoteTitle value is used as the key for getNoteByUuid; the wait lasts
        // until the saved page is in the database, and the saved page must hold the one board
        // stroke.
        waitFor(() -> NoteDbHelper.getNoteByUuid(first) != null);
        BoardTestSupport.idle(100);
        Note saved = NoteDbHelper.getNoteByUuid(first);
        assertEquals(1, saved.getOperationArray().size());
        // The screen now shows another page: a different title value, an empty canvas, no star and
        // the new-page toast.
        assertFalse(first.equals(model(screen).getNoteTitle()));
        assertEquals(0, canvas(screen).getPaths().size());
        assertEquals(View.GONE, screen.get().findViewById(R.id.iv_star).getVisibility());
        assertEquals(screen.get().getString(R.string.drawboard_alert_new_page_success), lastToast());
        close(screen);
    }

    @Test
    public void boardKeyNoteButtonMarksThePageImportant() {
        ActivityController<DrawingMvpActivity> screen = openNewPage();
        boardStroke(1000, 1000, 5000, 3000);
        // The board's important button alone shows the star and, after leave, saves the note as
        // important.
        RyDrawingManager.getInstance().pressImportantButton();
        BoardTestSupport.idle(200);
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.iv_star).getVisibility());
        leave(screen);
        assertTrue(noteOf(screen).isImportant());
    }

    @Test
    public void aNewPageStartsWithTheDefaultPen() {
        // The default pen is saved before the screen opens; the asserts read the constructor's
        // arguments as paint type 3, alpha 200, colour 0xFF1E88E5 and width 20, and the fourth
        // argument, 0, is not checked.
        DefaultPenUtils.saveDefaultPen(new Pen(3, 200, 0xFF1E88E5, 0, 20f));
        ActivityController<DrawingMvpActivity> screen = openNewPage();
        DrawingView canvas = canvas(screen);
        assertEquals(3, canvas.getPaintType());
        assertEquals(0xFF1E88E5, canvas.getPaintColor());
        assertEquals(200, canvas.getPaintAlpha());
        assertEquals(20f, canvas.getPaintWidth(), 0.01);
        close(screen);
    }

    @Test
    public void paperChosenInTheStampEditorOpenedFromThePenTabIsKept() {
        ActivityController<DrawingMvpActivity> screen = openNewPage();
        boardStroke(1000, 1000, 5000, 3000);
        // Tapping pen type 102 starts the stamp editor for a result, with the page's title value
        // passed as the KEY_NOTE extra.
        tapPen(screen, 102);
        Intent open = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(model(screen).getNoteTitle(), open.getStringExtra("KEY_NOTE"));

        ActivityController<StampEditActivity> editor = BoardTestSupport.start(StampEditActivity.class, open);
        RecyclerView stickers = editor.get().findViewById(R.id.stampList);
        // Every background sticker with index 8 is clicked; each is scrolled to and idled first,
        // since the RecyclerView only has view holders for items it has laid out, and
        // findViewHolderForAdapterPosition returns null for the others.
        for (int i = 0; i < StampChoosePanel.StampData.stickers.size(); i++) {
            StampChoosePanel.StickerItem item = StampChoosePanel.StampData.stickers.get(i);
            if (item.getAction() == StampChoosePanel.TYPE_BG && item.getIndex() == 8) {
                stickers.scrollToPosition(i);
                BoardTestSupport.idle(50);
                stickers.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.ivSticker).performClick();
            }
        }
        editor.get().findViewById(R.id.iv_confirm).performClick();
        waitFor(() -> editor.get().isFinishing());
        // Robolectric does not pass the editor's result back on its own, so the editor's result
        // code and intent are handed to the drawing screen with receiveResult.
        shadowOf(screen.get()).receiveResult(open, shadowOf(editor.get()).getResultCode(),
                shadowOf(editor.get()).getResultIntent());
        BoardTestSupport.idle(100);

        leave(screen);
        // The chosen background, index 8, must be saved with the page as its background image
        // type.
        assertEquals(8, noteOf(screen).getBgImgType());
    }

    @Test
    public void playbackOfTheStrokesPausesAndResumesFromThePenTab() {
        ShadowSystemProperties.override("dalvik.vm.heapsize", "512m");
        ActivityController<DrawingMvpActivity> screen = openNewPage();
        touchStroke(canvas(screen), 60, 150, 200, 260);
        touchStroke(canvas(screen), 60, 250, 200, 360);

        // the playback presenter's entry, which the screen's zoom animation calls
        new ViewModelProvider(screen.get()).get(PlaybackPresenterImpl.class).showStrokes();
        View display = screen.get().findViewById(R.id.display_view);
        SeekBar progress = screen.get().findViewById(R.id.replay_seekbar);
        // Showing the strokes swaps the canvas out for the display view, and 80 ms of idle must
        // already move the replay progress past 0.
        assertEquals(View.VISIBLE, display.getVisibility());
        assertEquals(View.GONE, canvas(screen).getVisibility());
        BoardTestSupport.idle(80);
        assertTrue(progress.getProgress() > 0);

        // The same button pauses and resumes: progress must not move during 500 ms while paused;
        // once resumed, playback runs to 100 and the canvas comes back in place of the display.
        click(screen, R.id.btn_play_onoff);
        int paused = progress.getProgress();
        BoardTestSupport.idle(500);
        assertEquals(paused, progress.getProgress());

        click(screen, R.id.btn_play_onoff);
        waitFor(() -> canvas(screen).getVisibility() == View.VISIBLE);
        assertEquals(100, progress.getProgress());
        assertEquals(View.GONE, display.getVisibility());
        close(screen);
    }

    private static void tapPen(ActivityController<DrawingMvpActivity> screen, int penType) {
        // Taps a pen in the pen tab's list, found under the activity window's decor view.
        tapPen(screen.get().getWindow().getDecorView(), R.id.rv_pen_list, penType);
    }

    /** Taps the pen of that type in a pen list (the pen tab's or the pen selector's). */
    private static void tapPen(View root, int listId, int penType) {
        androidx.recyclerview.widget.RecyclerView pens = root.findViewById(listId);
        // Only the children the RecyclerView has laid out are searched; each row's tag holds the
        // pen item, and its penType field is read by reflection. If no row matches, the
        // AssertionError names the pen type.
        for (int i = 0; i < pens.getChildCount(); i++) {
            View pen = pens.getChildAt(i);
            Object item = pen.getTag();
            if (item != null && (int) org.robolectric.util.ReflectionHelpers.getField(item, "penType") == penType) {
                // debounce from DrawingScreenSupport runs before the click, and 600 ms of idle
                // after it lets the screen act on the tap before the caller checks anything.
                debounce();
                pen.performClick();
                BoardTestSupport.idle(600);
                return;
            }
        }
        throw new AssertionError("no pen " + penType + " in the list");
    }
}
