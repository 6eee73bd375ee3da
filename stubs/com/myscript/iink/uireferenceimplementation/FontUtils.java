/*
 * Stand-in of MyScript's iink UI reference implementation (com.myscript.iink.uireferenceimplementation),
 * which no registry serves: not the real module. Only the members the app calls.
 */
package com.myscript.iink.uireferenceimplementation;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class FontUtils {

    private static final int NAME_ID_FAMILY = 1;
    private static final int PLATFORM_MACINTOSH = 1;
    private static final int PLATFORM_WINDOWS = 3;

    private FontUtils() {
    }

    /**
     * The family name of a TrueType/OpenType font in the assets, read from the font's 'name' table
     * (name id 1; the Windows record if there is one, else the Macintosh one), or null when the file
     * cannot be read or holds no such name.
     */
    public static String getFontName(AssetManager assets, String fontPath) {
        byte[] font;
        try (InputStream in = assets.open(fontPath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            font = out.toByteArray();
        } catch (IOException e) {
            return null;
        }
        try {
            return familyName(ByteBuffer.wrap(font));
        } catch (RuntimeException e) {
            // a truncated or damaged font file
            return null;
        }
    }

    private static String familyName(ByteBuffer font) {
        int numTables = font.getShort(4) & 0xFFFF;
        for (int i = 0; i < numTables; i++) {
            int record = 12 + 16 * i;
            if (font.getInt(record) == 0x6E616D65) { // 'name'
                return familyName(font, font.getInt(record + 8));
            }
        }
        return null;
    }

    private static String familyName(ByteBuffer font, int table) {
        int count = font.getShort(table + 2) & 0xFFFF;
        int strings = table + (font.getShort(table + 4) & 0xFFFF);
        String mac = null;
        for (int i = 0; i < count; i++) {
            int record = table + 6 + 12 * i;
            int platform = font.getShort(record) & 0xFFFF;
            int nameId = font.getShort(record + 6) & 0xFFFF;
            if (nameId != NAME_ID_FAMILY) {
                continue;
            }
            int length = font.getShort(record + 8) & 0xFFFF;
            int offset = font.getShort(record + 10) & 0xFFFF;
            byte[] bytes = new byte[length];
            ByteBuffer slice = font.duplicate();
            slice.position(strings + offset);
            slice.get(bytes);
            if (platform == PLATFORM_WINDOWS) {
                return new String(bytes, StandardCharsets.UTF_16BE);
            }
            if (platform == PLATFORM_MACINTOSH && mac == null) {
                mac = new String(bytes, StandardCharsets.ISO_8859_1);
            }
        }
        return mac;
    }
}
