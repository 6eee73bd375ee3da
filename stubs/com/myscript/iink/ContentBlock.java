/*
 * Stand-in of MyScript iink (com.myscript.iink), which no registry serves: not the real SDK. Only the
 * members the app calls. A block of a part's content, given by an Editor; no Engine is ever made
 * (see Engine), so none exists.
 */
package com.myscript.iink;

public final class ContentBlock {

    private ContentBlock() {
    }
}
