package com.calnefen.rydrawing.scan.core;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.calnefen.rydrawing.utils.LogUtils;

import java.io.IOException;

/**
 * A camera preview that reads codes from its frames. startCameraAndScan opens the back camera and
 * starts reading; each frame is decoded on a worker thread by the subclass until one gives a text,
 * which goes to the delegate, and reading stops until startScan is called again. The delegate also
 * hears when the picture turns dark or light, and when the camera cannot be opened.
 */
public abstract class AbstractQRCodeView extends FrameLayout implements SurfaceHolder.Callback,
        Camera.PreviewCallback {

    private static final String TAG = "QRCodeView";

    /** Mean luminance (0..255) under which the picture counts as dark. */
    private static final int DARK_LUMINANCE = 60;

    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onAmbientBrightnessChanged(boolean isDark);

        void onScanQRCodeOpenCameraError();
    }

    private final SurfaceView preview;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    private Delegate delegate;
    private Camera camera;
    private boolean surfaceReady;
    private boolean scanning;
    private boolean decoding;
    private Boolean dark;

    public AbstractQRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        preview = new SurfaceView(context);
        preview.getHolder().addCallback(this);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void startCameraAndScan() {
        startCamera();
        startScan();
    }

    /** Reads the next frames until one holds a code. */
    public void startScan() {
        scanning = true;
        if (camera != null) {
            camera.setOneShotPreviewCallback(this);
        }
    }

    public void stopScan() {
        scanning = false;
    }

    /** Closes the camera and the worker thread; the view cannot scan afterwards. */
    public void destroy() {
        stopScan();
        stopCamera();
        if (decodeThread != null) {
            decodeThread.quit();
            decodeThread = null;
            decodeHandler = null;
        }
        delegate = null;
    }

    public void startCamera() {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            LogUtils.error(TAG, "open camera: " + e.getMessage());
        }
        if (camera == null) {
            if (delegate != null) {
                delegate.onScanQRCodeOpenCameraError();
            }
            return;
        }
        if (decodeThread == null) {
            decodeThread = new HandlerThread("qrcode-decode");
            decodeThread.start();
            decodeHandler = new Handler(decodeThread.getLooper());
        }
        startPreview();
    }

    private void startPreview() {
        if (camera == null || !surfaceReady) {
            return;
        }
        try {
            camera.setPreviewDisplay(preview.getHolder());
            camera.startPreview();
            if (scanning) {
                camera.setOneShotPreviewCallback(this);
            }
        } catch (IOException | RuntimeException e) {
            LogUtils.error(TAG, "start preview: " + e.getMessage());
        }
    }

    public void stopCamera() {
        if (camera != null) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera frameCamera) {
        if (!scanning || decoding || decodeHandler == null || data == null) {
            return;
        }
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        decoding = true;
        decodeHandler.post(new Runnable() {
            @Override
            public void run() {
                final boolean isDark = meanLuminance(data, width, height) < DARK_LUMINANCE;
                final String result = decode(data, width, height);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onFrameDecoded(result, isDark);
                    }
                });
            }
        });
    }

    private void onFrameDecoded(String result, boolean isDark) {
        decoding = false;
        if (delegate == null) {
            return;
        }
        if (dark == null || dark != isDark) {
            dark = isDark;
            delegate.onAmbientBrightnessChanged(isDark);
        }
        if (result != null && scanning) {
            scanning = false;
            delegate.onScanQRCodeSuccess(result);
        } else if (scanning && camera != null) {
            camera.setOneShotPreviewCallback(this);
        }
    }

    /** Mean of the Y plane of an NV21 frame, sampled every 10th pixel. */
    private static int meanLuminance(byte[] data, int width, int height) {
        long sum = 0;
        int count = 0;
        int pixels = Math.min(width * height, data.length);
        for (int i = 0; i < pixels; i += 10) {
            sum += data[i] & 0xFF;
            count++;
        }
        return count == 0 ? 0 : (int) (sum / count);
    }

    /**
     * The text of the code in this NV21 preview frame, or null when it holds none. Runs on the
     * worker thread.
     */
    protected abstract String decode(byte[] data, int width, int height);

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
