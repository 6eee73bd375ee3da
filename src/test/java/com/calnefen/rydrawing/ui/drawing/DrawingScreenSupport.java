package com.calnefen.rydrawing.ui.drawing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;

import app.data.model.CachedBitmaps;
import app.data.model.RxBus;

import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.rydrawing.ble.BoardTestSupport;
import com.calnefen.rydrawing.db.NoteDbHelper;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.widget.drawingview.DrawingView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The drawing screen as its callers open it: a new page in a category (uuidType 1) or a stored
 * page (uuidType 0), with a connected board in real-time mode; strokes drawn by finger on the
 * page or by the board's pen; the screen left by back as the user leaves it.
 */
final class DrawingScreenSupport {
    static final String CATEGORY = "category-1";

    private DrawingScreenSupport() {
    }

    static void startWithBoard() {
        BoardTestSupport.start();
        BoardTestSupport.connect();
    }

    static ActivityController<DrawingMvpActivity> openNewPage() {
        return open(new Intent(RuntimeEnvironment.getApplication(), DrawingMvpActivity.class)
                .putExtra(DrawingMvpActivity.KEY_UUID_TYPE, 1)
                .putExtra(DrawingMvpActivity.KEY_UUID, CATEGORY));
    }

    /**
     * A stored page, opened as the note viewer opens it: it hands the page's layers as a sticky
     * CachedBitmaps, here with none decoded, so the screen reads them from the note's files.
     */
    static ActivityController<DrawingMvpActivity> openPage(String uuid) {
        RxBus.getInstance().postSticky(new CachedBitmaps(null, null, null));
        return open(new Intent(RuntimeEnvironment.getApplication(), DrawingMvpActivity.class)
                .putExtra(DrawingMvpActivity.KEY_UUID_TYPE, 0)
                .putExtra(DrawingMvpActivity.KEY_UUID, uuid));
    }

    private static ActivityController<DrawingMvpActivity> open(Intent intent) {
        ActivityController<DrawingMvpActivity> screen = BoardTestSupport.start(DrawingMvpActivity.class, intent);
        BoardTestSupport.idle(500);
        return screen;
    }

    static DrawingView canvas(ActivityController<DrawingMvpActivity> screen) {
        return screen.get().findViewById(R.id.drawing_view);
    }

    /** A finger stroke across the page from (x0, y0) to (x1, y1), in view pixels. */
    static void touchStroke(DrawingView view, float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            float f = i / 10f;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * f, y0 + (y1 - y0) * f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        BoardTestSupport.idle(50);
    }

    /** A pen stroke on the board, in board units (about 8.4 per page pixel). */
    static void boardStroke(int x0, int y0, int x1, int y1) {
        RyDrawingManager board = RyDrawingManager.getInstance();
        for (int i = 0; i <= 10; i++) {
            board.penPoint(x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 500);
            BoardTestSupport.idle(25);
        }
        board.penPoint(x1, y1, 0);
        BoardTestSupport.idle(50);
    }

    /** A tap, after the screen's debounce (300 ms of the wall clock) has passed. */
    static void click(ActivityController<DrawingMvpActivity> screen, int id) {
        View view = screen.get().findViewById(id);
        debounce();
        view.performClick();
        BoardTestSupport.idle(600);
    }

    static void debounce() {
        try {
            Thread.sleep(350);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The text of the latest toast, which the app shows in its own view (ToastUtil). */
    static String lastToast() {
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        return toast == null ? null : firstText(toast.getView());
    }

    private static String firstText(View view) {
        if (view instanceof android.widget.TextView) {
            return ((android.widget.TextView) view).getText().toString();
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = firstText(group.getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    /** Back, as the user leaves the page: it is saved (on a worker) and the screen finishes. */
    static void leave(ActivityController<DrawingMvpActivity> screen) {
        BoardTestSupport.idle(600);
        debounce();
        screen.get().onBackPressed();
        waitFor(() -> screen.get().isFinishing());
        close(screen);
    }

    /** Runs the main thread while workers finish, up to 10 s. */
    static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            BoardTestSupport.idle(50);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Ends the screen as the system does, with the main thread running between the steps. */
    static void close(ActivityController<DrawingMvpActivity> screen) {
        screen.pause();
        BoardTestSupport.idle(100);
        screen.stop().destroy();
        BoardTestSupport.idle(10);
    }

    static int inkPixels(Bitmap bitmap) {
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y += 4) {
            for (int x = 0; x < bitmap.getWidth(); x += 4) {
                if ((bitmap.getPixel(x, y) >>> 24) != 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /** The note the screen reported back when it finished (result 400, KEY_NOTE_ID). */
    static Note noteOf(ActivityController<DrawingMvpActivity> screen) {
        long id = shadowOf(screen.get()).getResultIntent().getLongExtra(DrawingMvpActivity.KEY_NOTE_ID, -1);
        return NoteDbHelper.getNotesByIds(new long[]{id}).get(0);
    }

    static DrawingPresenter model(ActivityController<DrawingMvpActivity> screen) {
        return new ViewModelProvider(screen.get()).get(DrawingPresenter.class);
    }
}
