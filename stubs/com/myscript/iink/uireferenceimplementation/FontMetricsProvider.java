/*
 * Stand-in of MyScript's iink UI reference implementation (com.myscript.iink.uireferenceimplementation),
 * which no registry serves: not the real module. Only the members the app calls. Gives the engine
 * text metrics from the screen's metrics and the app's fonts; no Engine is ever made (see
 * com.myscript.iink.Engine), so the engine never asks it.
 */
package com.myscript.iink.uireferenceimplementation;

import android.graphics.Typeface;
import android.util.DisplayMetrics;

import com.myscript.iink.text.IFontMetricsProvider;

import java.util.Map;

public class FontMetricsProvider implements IFontMetricsProvider {

    private final DisplayMetrics displayMetrics;
    private final Map<String, Typeface> typefaceMap;

    public FontMetricsProvider(DisplayMetrics displayMetrics, Map<String, Typeface> typefaceMap) {
        this.displayMetrics = displayMetrics;
        this.typefaceMap = typefaceMap;
    }
}
