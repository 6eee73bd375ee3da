package org.apache.harmony.x.imageio.plugins;

import java.io.IOException;
import java.util.Arrays;

import javax.imageio.stream.ImageInputStream;

/**
 * Small replacement of Apache Harmony's image-signature helper (not served): the header bytes that
 * name an image format, with only the members the project's GifImageReaderSpi uses.
 */
public enum ImageSignature {
    GIF87a("GIF87a"),
    GIF89a("GIF89a");

    private final byte[] bytes;

    ImageSignature(String text) {
        bytes = text.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    }

    public boolean verify(byte[] signature) {
        return signature != null && Arrays.equals(bytes, signature);
    }

    /** The first n bytes of an image stream, read without moving it; null for other inputs. */
    public static byte[] readSignature(Object input, int n) throws IOException {
        if (!(input instanceof ImageInputStream)) {
            return null;
        }
        ImageInputStream stream = (ImageInputStream) input;
        byte[] signature = new byte[n];
        stream.mark();
        try {
            stream.readFully(signature);
        } catch (java.io.EOFException e) {
            return null;
        } finally {
            stream.reset();
        }
        return signature;
    }
}
