package hwr;

import android.content.Context;

import com.calnefen.recokit.aidl.DrawingPath;

import java.util.List;

/**
 * A handwriting recognizer: the engine itself (IinkRecognizer) or the client of the service that
 * runs it (HwrServiceClient). Strokes go in as DrawingPath objects; the text comes back through
 * the registered RecoListener.
 */
public interface HwrRecognizer {

    /**
     * Starts the engine for the given language (a code such as "en_US") with the licence
     * certificate; a null certificate means the app's own.
     */
    void recognizeImage(Context context, byte[] certificate, String language);

    void addPath(DrawingPath path);

    void addPaths(List<DrawingPath> paths);

    /**
     * Recognises the strokes sent so far at once, when the engine is idle.
     */
    void start();

    /**
     * Recognises the strokes sent so far, and once more when the engine has become idle.
     */
    void stop();

    void cancel();

    void clear();

    /**
     * Switches the recognition language (a code such as "en_US").
     */
    void loadModel(String language);

    void registerOnResultListener(RecoListener listener);

    void release();
}
