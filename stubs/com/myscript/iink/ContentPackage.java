/*
 * Stand-in of MyScript iink (com.myscript.iink), which no registry serves: not the real SDK. Only the
 * members the app calls. A content package (.iink file) made by Engine.createPackage; no Engine is
 * ever made (see Engine), so none exists and its methods throw.
 */
package com.myscript.iink;

public final class ContentPackage {

    private ContentPackage() {
    }

    public ContentPart createPart(String partType) {
        throw Engine.notCreated();
    }

    public void close() {
        throw Engine.notCreated();
    }
}
