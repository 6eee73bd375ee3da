package app.listener;

import a.s0_2;

public interface ResultListener {
    void onStart2();

    /**
     * code is limited to the values the s0_2 annotation allows.
     */
    void onResult(@s0_2 int code);

    void onMessage(String msg);

    /**
     * 用户是否已经取消了
     *
     * @return true--用户取消了
     */
    boolean isCancelled();
}
