/*
 * Stand-in of MyScript iink (com.myscript.iink), the handwriting engine, which no registry serves:
 * not the real SDK, no recognition. Only the members the app calls.
 *
 * The licence check stays in force. The real engine is made only by create(certificate) and
 * refuses a certificate it does not accept with IllegalArgumentException("invalid certificate").
 * No valid certificate exists here, so this stand-in refuses every certificate it is given, in the
 * same way and at the same place; no Engine is ever made. Configuration, Renderer, Editor,
 * ContentPackage, ContentPart and ContentBlock come only from an Engine, so none of them exists
 * either: their methods throw the IllegalStateException of notCreated().
 */
package com.myscript.iink;

import java.io.File;
import java.io.IOException;

public final class Engine {

    static final String NOT_CREATED = "no iink engine: its licence certificate was refused";

    private Engine() {
    }

    /**
     * Refuses the certificate: throws IllegalArgumentException("invalid certificate"), as the real
     * engine does for a certificate it does not accept.
     */
    public static Engine create(byte[] certificate) {
        throw new IllegalArgumentException("invalid certificate");
    }

    static IllegalStateException notCreated() {
        return new IllegalStateException(NOT_CREATED);
    }

    public Configuration getConfiguration() {
        throw notCreated();
    }

    public Renderer createRenderer(float dpiX, float dpiY, IRenderTarget target) {
        throw notCreated();
    }

    public Editor createEditor(Renderer renderer) {
        throw notCreated();
    }

    public ContentPackage createPackage(File file) throws IOException {
        throw notCreated();
    }

    public boolean isClosed() {
        throw notCreated();
    }

    public void close() {
        throw notCreated();
    }
}
