package app.listener;

import androidx.annotation.StringRes;

/**
 * 进度
 */
public interface ProgressListener {
    /**
     * code uses the same StringRes value set as ResultListener.onResult.
     */
    void onProgress(@StringRes int code, int cu);

    void onError2(String msg, int code);
}
