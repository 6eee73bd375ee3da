package hwr;

/**
 * Receives what the handwriting recognizer reports. The engine side (IinkRecognizer, the
 * recognition service) and the client side (HwrServiceClient, its callers) use this one interface.
 */
public interface RecoListener {

    /**
     * The client lost its connection to the recognition service.
     */
    void onStart();

    /**
     * The engine could not be made (for instance its certificate was refused); the message says
     * why.
     */
    void onProgress(String message);

    /**
     * A call to the recognition service failed.
     */
    void onFailure(Exception e);

    /**
     * The client is bound to the recognition service and can take strokes.
     */
    void onFinish();

    /**
     * The text recognised from the strokes sent.
     */
    void onSuccess(String text);

    /**
     * The engine failed to export the recognised text.
     */
    void onError();
}
