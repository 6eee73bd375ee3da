package com.calnefen.videokit;

/**
 * ARGB pixels (Bitmap.getPixels order, row by row) to the YUV 4:2:0 layouts an AVC encoder takes,
 * with the BT.601 limited-range integer formulas: the full Y plane first, then for every 2x2 block
 * one chroma pair taken from its top-left pixel: interleaved U,V for semi-planar (NV12, which is
 * COLOR_FormatYUV420SemiPlanar) or a U plane then a V plane for planar (I420,
 * COLOR_FormatYUV420Planar). yuv must hold width * height * 3 / 2 bytes; width and height are even.
 */
public final class TransYUV {

    private TransYUV() {
    }

    public static void rgb2yuv420sp(byte[] yuv, int[] argb, int width, int height) {
        int frameSize = width * height;
        int yIndex = 0;
        int uvIndex = frameSize;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int pixel = argb[index++];
                int r = (pixel >> 16) & 0xff;
                int g = (pixel >> 8) & 0xff;
                int b = pixel & 0xff;
                yuv[yIndex++] = (byte) clamp(luma(r, g, b));
                if (j % 2 == 0 && i % 2 == 0) {
                    yuv[uvIndex++] = (byte) clamp(chromaU(r, g, b));
                    yuv[uvIndex++] = (byte) clamp(chromaV(r, g, b));
                }
            }
        }
    }

    public static void rgb2yuv420p(byte[] yuv, int[] argb, int width, int height) {
        int frameSize = width * height;
        int yIndex = 0;
        int uIndex = frameSize;
        int vIndex = frameSize + frameSize / 4;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int pixel = argb[index++];
                int r = (pixel >> 16) & 0xff;
                int g = (pixel >> 8) & 0xff;
                int b = pixel & 0xff;
                yuv[yIndex++] = (byte) clamp(luma(r, g, b));
                if (j % 2 == 0 && i % 2 == 0) {
                    yuv[uIndex++] = (byte) clamp(chromaU(r, g, b));
                    yuv[vIndex++] = (byte) clamp(chromaV(r, g, b));
                }
            }
        }
    }

    private static int luma(int r, int g, int b) {
        return ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
    }

    private static int chromaU(int r, int g, int b) {
        return ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
    }

    private static int chromaV(int r, int g, int b) {
        return ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 255);
    }
}
