/*
 * Stand-in of MyScript iink (com.myscript.iink), which no registry serves: not the real SDK, no
 * recognition. Only the members the app calls. An editor is made by Engine.createEditor; no Engine
 * is ever made (see Engine), so none exists and its methods throw.
 */
package com.myscript.iink;

import com.myscript.iink.text.IFontMetricsProvider;

public final class Editor {

    private Editor() {
    }

    public Engine getEngine() {
        throw Engine.notCreated();
    }

    public void setViewSize(int width, int height) {
        throw Engine.notCreated();
    }

    public void setFontMetricsProvider(IFontMetricsProvider fontMetricsProvider) {
        throw Engine.notCreated();
    }

    public void setPart(ContentPart part) {
        throw Engine.notCreated();
    }

    public void pointerDown(float x, float y, long t, float f, PointerType pointerType, int pointerId) {
        throw Engine.notCreated();
    }

    public void pointerMove(float x, float y, long t, float f, PointerType pointerType, int pointerId) {
        throw Engine.notCreated();
    }

    public void pointerUp(float x, float y, long t, float f, PointerType pointerType, int pointerId) {
        throw Engine.notCreated();
    }

    public void pointerEvents(PointerEvent[] events, boolean processGestures) {
        throw Engine.notCreated();
    }

    public void waitForIdle() {
        throw Engine.notCreated();
    }

    public boolean isIdle() {
        throw Engine.notCreated();
    }

    public ContentBlock getRootBlock() {
        throw Engine.notCreated();
    }

    public String export_(ContentBlock block, MimeType mimeType) {
        throw Engine.notCreated();
    }

    public void clear() {
        throw Engine.notCreated();
    }

    public void close() {
        throw Engine.notCreated();
    }
}
