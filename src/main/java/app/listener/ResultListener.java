package app.listener;

import androidx.annotation.StringRes;

public interface ResultListener {
    void onStart2();

    /**
     * code is limited to the values the StringRes annotation allows.
     */
    void onResult(@StringRes int code);

    void onMessage(String msg);

    /**
     * 用户是否已经取消了
     *
     * @return true--用户取消了
     */
    boolean isCancelled();
}
