package com.calnefen.rydrawing.scan.decode;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Keeps a scanning screen from holding the camera for ever: the screen is closed when no code was
 * scanned for IDLE_MS. Each scan result (onScanned) starts the wait again; shutdown ends it.
 */
public class ScanDecoder {

    /** Five minutes without a scan result. */
    static final long IDLE_MS = 5 * 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable closeScreen;

    public ScanDecoder(final Activity activity) {
        closeScreen = new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }
        };
        onScanned();
    }

    public void onScanned() {
        handler.removeCallbacks(closeScreen);
        handler.postDelayed(closeScreen, IDLE_MS);
    }

    public void shutdown() {
        handler.removeCallbacks(closeScreen);
    }
}
