package app.listener;

import androidx.annotation.StringRes;

/**
 * 进度
 */
public interface ProgressListener {
    /**
     * resId uses the same StringRes value set as ResultListener.showProgress.
     */
    void showToast(@StringRes int resId, int duration);

    void showToast(String message, int duration);
}
