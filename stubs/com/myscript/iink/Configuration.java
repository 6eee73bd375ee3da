/*
 * Stand-in of MyScript iink (com.myscript.iink), which no registry serves: not the real SDK. Only the
 * members the app calls. An engine's configuration; no Engine is ever made (see Engine), so none
 * exists and its methods throw.
 */
package com.myscript.iink;

public final class Configuration {

    private Configuration() {
    }

    public void setString(String key, String value) {
        throw Engine.notCreated();
    }

    public void setBoolean(String key, boolean value) {
        throw Engine.notCreated();
    }

    public void setStringArray(String key, String[] value) {
        throw Engine.notCreated();
    }
}
