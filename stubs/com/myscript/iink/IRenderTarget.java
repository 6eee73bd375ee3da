/*
 * Stand-in of MyScript iink (com.myscript.iink), which no registry serves: not the real SDK. Only the
 * members the app calls. What a renderer draws into; the engine asks it to redraw layers.
 */
package com.myscript.iink;

import java.util.EnumSet;

public interface IRenderTarget {

    enum LayerType {
        BACKGROUND,
        MODEL,
        TEMPORARY,
        CAPTURE
    }

    void invalidate(Renderer renderer, EnumSet<LayerType> layers);

    void invalidate(Renderer renderer, int x, int y, int width, int height, EnumSet<LayerType> layers);
}
