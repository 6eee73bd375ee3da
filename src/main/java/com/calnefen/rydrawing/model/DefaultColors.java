package com.calnefen.rydrawing.model;

/**
 * The default colours of the pens (ARGB).
 */
public final class DefaultColors {

    /**
     * Ink of the default pens: black.
     */
    public static final int DEFAULT_COLOR = 0xFF000000;

    /**
     * The colour plain strokes are drawn in (merged notes, the pen tab's default pen).
     */
    public static final int DEFAULT_PEN_COLOR = DEFAULT_COLOR;

    /**
     * Ink of the highlighter (pen type 2): yellow.
     */
    public static final int HIGHLIGHT_COLOR = 0xFFFFEB3B;

    /**
     * Ink of the gel pen (pen type 2), the highlighter of the pen tab: its reset pen's colour.
     */
    public static final int DEFAULT_GEL_PEN_COLOR = HIGHLIGHT_COLOR;

    /**
     * The colour a drawing or playback view paints with before a pen is applied.
     */
    public static final int PAINT_COLOR = DEFAULT_COLOR;

    public static final int DEFAULT_PAINT_COLOR = PAINT_COLOR;

    /**
     * The annotation highlighter's three colours (red, yellow, green) and three widths (small,
     * medium, large); the drawing screen's marker points pick from them, index 1 is the default.
     */
    public static final int[] MARKER_COLORS = {0xFFFF4D4D, HIGHLIGHT_COLOR, 0xFF4CD964};

    public static final float[] MARKER_SIZES = {20F, 40F, 60F};

    /**
     * The annotation pen's colours and widths, the same as the marker points'.
     */
    public static final int[] LINE_COLORS = MARKER_COLORS;

    public static final float[] LINE_WIDTHS = MARKER_SIZES;

    private DefaultColors() {
    }
}
