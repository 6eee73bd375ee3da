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

    private DefaultColors() {
    }
}
