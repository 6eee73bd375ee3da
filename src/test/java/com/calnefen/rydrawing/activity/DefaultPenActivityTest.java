/*
 * Robolectric tests of the default-pen settings screen and of DefaultPenUtils, which stores the
 * pen. The first test picks pen type 3 in the pen list, preset colour 3 in the colour popup, and a
 * wider width by D-pad presses on the size bar. It then confirms and reads the stored default
 * back. The second test saves a Pen directly and reads it back. The local idle advances the main
 * looper so queued and delayed work runs.
 */
package com.calnefen.rydrawing.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.ble.BoardTestSupport;
import com.calnefen.rydrawing.model.DefaultPenUtils;
import com.calnefen.rydrawing.model.Pen;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.widget.seekbar.SeekBarSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The default pen chosen in the settings' pen screen: its type from the pen tab, a preset colour
 * from the colour popup and a width; confirm keeps it, colour category included.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultPenActivityTest {

    @Test
    public void penTypeColourAndWidthChosenAreKeptAsTheDefaultPen() throws Exception {
        BoardTestSupport.start();
        ActivityController<DefaultPenActivity> controller = Robolectric.buildActivity(DefaultPenActivity.class).setup();
        DefaultPenActivity screen = controller.get();
        // Lets the pen list fill its rows before they are searched.
        idle(1000);

        RecyclerView pens = screen.findViewById(R.id.rv_pen_list);
        for (int i = 0; i < pens.getChildCount(); i++) {
            View pen = pens.getChildAt(i);
            // Each row's tag holds its pen; its private penType field is read by reflection, and
            // only rows of type 3 are clicked.
            if ((int) ReflectionHelpers.getField(pen.getTag(), "penType") == 3) {
                // Waits in real time, which idling the looper does not advance, before the click.
                Thread.sleep(350);
                pen.performClick();
            }
        }
        idle(600);
        screen.findViewById(R.id.btn_color).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.iv_color_item_3).performClick();
        SeekBarSize width = screen.findViewById(R.id.seekbar_size);
        for (int i = 0; i < 5; i++) {
            // Five presses to the right; the check below only asks that the width end up above 10.
            width.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        screen.findViewById(R.id.iv_confirm).performClick();
        idle(1000);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        Pen pen = DefaultPenUtils.getDefaultPen();
        assertEquals(3, pen.getType());
        assertEquals(screen.getResources().getColor(R.color.color_preset3), pen.getLineColor());
        // A preset colour is stored with category 0; a colour set directly, as in the second test,
        // is read back with category 1.
        assertEquals(0, pen.getColorCategory());
        assertTrue(pen.getLineWidth() > 10f);
    }

    @Test
    public void savedDefaultPenKeepsItsColourCategory() {
        BoardTestSupport.start();
        DefaultPenUtils.getDefaultPen();
        DefaultPenUtils.saveDefaultPen(new Pen(1, 200, 0xFF123456, 1, 8f));
        Pen pen = DefaultPenUtils.getDefaultPen();
        assertEquals(0xFF123456, pen.getLineColor());
        assertEquals(1, pen.getColorCategory());
    }

    private static void idle(long ms) {
        // Runs every main-looper task that falls due within the next ms milliseconds of virtual
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
