package app.listener;

import androidx.annotation.StringRes;

public interface ResultListener {
    void hideProgress();

    /**
     * resId is limited to the values the StringRes annotation allows.
     */
    void showProgress(@StringRes int resId);

    void showProgress(String message);

    /**
     * @return true while the progress dialog is showing
     */
    boolean isProgressShowing();
}
