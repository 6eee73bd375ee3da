/*
 * Static helpers that build the PenItem lists shown in the pen tab, map pen types to icons, and
 * map colors to the six preset colors. The preset table is read from app resources once, and
 * colorName, colorIndex and isPresetColor all compare against it in the same order.
 * createPenItemsFor chooses which pen leads the list from the caller's Pen records, using
 * isSupportedPen and each pen's interval value, and stamps the chosen pen's interval with the
 * current time.
 */
package com.calnefen.rydrawing.widget.pentab;

import android.content.Context;

import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.model.Pen;
import com.calnefen.rydrawing.note.R;

import java.util.ArrayList;
import java.util.List;

// pen types: 0 pen, 1 pencil, 2 gel ink pen, 3 brush, 4 eraser
public class PenTabUtils {

    /**
     * Read once, when the class is initialized, from the global application context, so that
     * context must be obtainable before any method here is first used.
     */
    private static final int[] presetColors =
            {AppGlobals.getAppContext().getResources().getColor(R.color.color_preset1),
                    AppGlobals.getAppContext().getResources().getColor(R.color.color_preset2),
                    AppGlobals.getAppContext().getResources().getColor(R.color.color_preset3),
                    AppGlobals.getAppContext().getResources().getColor(R.color.color_preset4),
                    AppGlobals.getAppContext().getResources().getColor(R.color.color_preset5),
                    AppGlobals.getAppContext().getResources().getColor(R.color.color_preset6)};

    private PenTabUtils() {

    }

    public static List<PenItem> createPenItems(Context context) {
        // Three items are added: types 0, 1 and 3, each passing the same icon as normal and
        // selected icon.
        List<PenItem> penItems = new ArrayList<>(10);
        PenItem penItem = new PenItem(context, 0,
                penIconRes(0), penIconRes(0), R.dimen.x95,
                R.dimen.pen_item_width, R.dimen.pen_item_height,
                60
        );
        penItems.add(penItem);
        PenItem pencilPenItem = new PenItem(context, 1,
                penIconRes(1), penIconRes(1), R.dimen.changeable_pen_item_dim_left,
                R.dimen.pen_item_width, R.dimen.pen_item_height,
                140);
        penItems.add(pencilPenItem);
        PenItem brushPenItem = new PenItem(context, 3,
                penIconRes(3), penIconRes(3), R.dimen.changeable_pen_item_dim_left,
                R.dimen.pen_item_width, R.dimen.pen_item_height,
                180);
        penItems.add(brushPenItem);
        return penItems;
    }

    /**
     * Checks presets in index order, so if two presets were equal the first name wins; a
     * non-preset color returns its signed decimal value, e.g. 0xFF123456 gives "-15584170".
     */
    public static String colorName(int color) {
        if (color == presetColors[0]) {
            return "red";
        }
        if (color == presetColors[1]) {
            return "orange";
        }
        if (color == presetColors[2]) {
            return "blue";
        }
        if (color == presetColors[3]) {
            return "green";
        }
        if (color == presetColors[4]) {
            return "cyan";
        }
        if (color == presetColors[5]) {
            return "black";
        }
        return String.valueOf(color);
    }

    /**
     * Linear scan that returns the first pen of the type, or null when none matches.
     */
    private static Pen findPen(List<Pen> penList, int type) {
        for (Pen pen : penList) {
            if (pen.getType() == type) {
                return pen;
            }
        }
        return null;
    }

    /**
     * Unknown types keep the pen icon set here, so penIconRes(7) returns the same icon as type 0.
     */
    public static int penIconRes(int penType) {
        int iconRes = R.drawable.note_skin_btn_home_pen;
        switch (penType) {
            case 1:
                iconRes = R.drawable.note_skin_btn_home_pencil;
                break;
            case 0:
                iconRes = R.drawable.note_skin_btn_home_pen;
                break;
            case 4:
                iconRes = R.drawable.note_skin_btn_home_eraser;
                break;
            case 3:
                iconRes = R.drawable.note_skin_btn_home_brush;
                break;
            case 2:
                iconRes = R.drawable.note_skin_btn_home_gelinkpen;
                break;
        }
        return iconRes;
    }

    /**
     * Returns the position of the color in the preset table, checked in order, or -1 if it is not
     * a preset.
     */
    public static int colorIndex(int color) {
        if (color == presetColors[0]) {
            return 0;
        }
        if (color == presetColors[1]) {
            return 1;
        }
        if (color == presetColors[2]) {
            return 2;
        }
        if (color == presetColors[3]) {
            return 3;
        }
        if (color == presetColors[4]) {
            return 4;
        }
        if (color == presetColors[5]) {
            return 5;
        }
        return -1;
    }

    /**
     * Returns two items: the lead pen and the gel ink pen (type 2), both with x78 padding and
     * maxWidth 140.
     */
    public static List<PenItem> createPenItemsFor(Context context, List<Pen> penList, int preferredPen) {
        // A supported preferred pen keeps its type, and its Pen record in the caller's list gets
        // the current time as interval, so it wins a later fallback scan.
        if (PenTabUtils.isSupportedPen(preferredPen)) {
            Pen pen = findPen(penList, preferredPen);
            if (pen != null) {
                pen.setInterval(System.currentTimeMillis());
            }
        } else {
            // fall back to the most recently used supported pen
            long latestInterval = 0;
            // Starting from type 0 with interval 0 means type 0 is kept when no supported pen has
            // a positive interval.
            preferredPen = 0;
            for (Pen pen : penList) {
                long interval = pen.getInterval();
                int penType = pen.getType();
                if (PenTabUtils.isSupportedPen(penType)) {
                    if (interval > latestInterval) {
                        latestInterval = interval;
                        preferredPen = pen.getType();
                    } else if (interval == latestInterval && penType == 0) {
                        preferredPen = pen.getType();
                    }
                }
            }
        }
        // The lead item uses maxWidth 140 whatever type was chosen.
        List<PenItem> penItems = new ArrayList<>(5);
        PenItem penItem = new PenItem(context, preferredPen,
                penIconRes(preferredPen), penIconRes(preferredPen), R.dimen.x78,
                R.dimen.pen_item_width, R.dimen.pen_item_height,
                140
        );
        penItems.add(penItem);
        penItems.add(new PenItem(context, 2,
                R.drawable.note_skin_btn_home_gelinkpen,
                R.drawable.note_skin_btn_home_gelinkpen, R.dimen.x78,
                R.dimen.pen_item_width, R.dimen.pen_item_height,
                140));
        return penItems;
    }

    /**
     * Four items in order 0, 1, 3, 2; the pen's padding id is 0, so its getPadding returns 0,
     * while the others use different padding dimensions.
     */
    public static List<PenItem> createDefaultPenItems(Context context) {
        List<PenItem> penItems = new ArrayList<>(10);
        PenItem penItem = new PenItem(context, 0,
                R.drawable.note_skin_btn_home_pen,
                R.drawable.note_skin_btn_home_pen, 0,
                R.dimen.pen_item_width, R.dimen.pen_item_height,
                60
        );
        penItems.add(penItem);
        PenItem pencilPenItem = new PenItem(context, 1,
                R.drawable.note_skin_btn_home_pencil,
                R.drawable.note_skin_btn_home_pencil, R.dimen.x76,
                R.dimen.pen_item_width, R.dimen.pen_item_height,
                140);
        penItems.add(pencilPenItem);
        PenItem brushPenItem = new PenItem(context, 3,
                R.drawable.note_skin_btn_home_brush,
                R.drawable.note_skin_btn_home_brush, R.dimen.x74,
                R.dimen.pen_item_width, R.dimen.pen_item_height,
                180);
        penItems.add(brushPenItem);
        PenItem fountainPenItem = new PenItem(context, 2,
                R.drawable.note_skin_btn_home_gelinkpen,
                R.drawable.note_skin_btn_home_gelinkpen, R.dimen.x71,
                R.dimen.pen_item_width, R.dimen.pen_item_height,
                140);
        penItems.add(fountainPenItem);
        return penItems;
    }

    /**
     * Types 2 and 4 are not supported, so they never lead createPenItemsFor and PenTabView selects
     * them without animation.
     */
    public static boolean isSupportedPen(int penType) {
        return penType == 0 || penType == 1|| penType==3;
    }

    /**
     * Gives the same answer as colorIndex(color) != -1.
     */
    public static boolean isPresetColor(int color) {
        for (int presetColor : presetColors) {
            if (color == presetColor) {
                return true;
            }
        }
        return false;
    }
}
