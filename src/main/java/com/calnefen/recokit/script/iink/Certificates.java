package com.calnefen.recokit.script.iink;

/**
 * The licence certificate IinkRecognizer hands the iink engine when the service was bound without
 * one. The app's certificate is licence material of the engine's maker and is not part of this
 * source; this build holds none, so the engine refuses what is given here and recognition ends at
 * that check.
 */
public final class Certificates {

    private static final byte[] NONE = new byte[0];

    private Certificates() {
    }

    /**
     * The certificate bytes: none (an empty array) in this build.
     */
    public static byte[] getCertificate() {
        return NONE.clone();
    }
}
