/*
 * Stand-in of MyScript iink (com.myscript.iink), which no registry serves: not the real SDK. Only the
 * members the app calls. Export formats.
 */
package com.myscript.iink;

public enum MimeType {
    /** Plain text. */
    TEXT
}
