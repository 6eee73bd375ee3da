package app.listener;

import a.s0_2;

/**
 * 进度
 */
public interface ProgressListener {
    /**
     * code uses the same s0_2 value set as ResultListener.onResult.
     */
    void onProgress(@s0_2 int code, int cu);

    void onError2(String msg, int code);
}
