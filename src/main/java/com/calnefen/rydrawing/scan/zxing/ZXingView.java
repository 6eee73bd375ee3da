/*
 * Turns one camera frame into the text of a QR code, or null when the frame holds none. The view
 * keeps one ZXing reader and one hint map and reuses them for every frame it decodes.
 */
package com.calnefen.rydrawing.scan.zxing;

import android.content.Context;
import android.util.AttributeSet;

import com.calnefen.rydrawing.scan.core.AbstractQRCodeView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

/**
 * The QR code scanner: the camera preview of AbstractQRCodeView, decoded with ZXing.
 */
public class ZXingView extends AbstractQRCodeView {

    private final QRCodeReader reader = new QRCodeReader();
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    public ZXingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // TRY_HARDER spends more time on each frame to find a code; UTF-8 is the charset used for
        // byte-mode text.
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    @Override
    protected String decode(byte[] data, int width, int height) {
        // The crop is the whole frame and is not mirrored; the first width*height bytes of data
        // are read as the luminance plane, row by row.
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            return result.getText();
        } catch (ReaderException e) {
            // no code in this frame
            return null;
        } finally {
            // This runs in finally, so the reader is reset after found and not-found frames alike.
            reader.reset();
        }
    }
}
