/*
 * Stand-in of MyScript iink (com.myscript.iink), which no registry serves: not the real SDK. Only the
 * members the app calls. A part of a content package; no Engine is ever made (see Engine), so none
 * exists and its methods throw.
 */
package com.myscript.iink;

public final class ContentPart {

    private ContentPart() {
    }

    public void close() {
        throw Engine.notCreated();
    }
}
