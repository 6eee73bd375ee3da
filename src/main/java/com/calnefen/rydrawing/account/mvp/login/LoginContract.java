package com.calnefen.rydrawing.account.mvp.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.calnefen.mvp.base.MvpPresenter;
import com.calnefen.mvp.base.MvpView;

import app.listener.ProgressListener;
import app.listener.ResultListener;

/**
 * Groups the view and presenter interfaces of the login screen. Both are package-private, so only
 * this package can use them.
 */
public class LoginContract {

    /**
     * Implemented by LoginEntryActivity and by the login forms. The activity forwards most of
     * these calls to whichever form it currently hosts, and does nothing when none is attached.
     */
    interface View extends ResultListener, ProgressListener,
            MvpView {

        /**
         * attach View
         */
        void attachView(View contract);

        /**
         * get the current activity instance
         *
         * @return current activity
         */
        Activity getActivityInstance();

        /**
         * detach View
         */
        void detachView(View contract);

        /**
         * start gallery
         */
        void openGallery();

        /**
         * startGoogleSignIn
         * @param googleSignInOptions 谷歌登录的参数
         */
        void startGoogleSignIn(GoogleSignInOptions googleSignInOptions);

        /**
         * openBindActivity
         * @param fromItem 从哪个地方跳转到绑定页面
         */
        void openBindEntry(int fromItem);

        /**
         * onDateSelected 当某些内容被选择成功时
         * @param year 年
         * @param month 月
         * @param day 日
         */
        void onDateSelected(int year, int month, int day);

        /**
         * @return the trimmed account input (phone number or email address)
         */
        String getAccount();

        /**
         * 下一步
         */
        void onNextStep();

        /**
         * 开始google sign 方法
         */
        void onGoogleSignInStart();

        /**
         * Opens the password screen for login.
         */
        void openPasswordLogin(int loginMode, int fromAccount);
    }

    /**
     * LoginEntryActivity calls handleIntent in onCreate before it reads getLoginType or
     * getFromItem. It calls onStart and onStop from its own onStart and onStop. The activity
     * treats a login type of 100 as bind-from-login and 102 as bind-from-account. A getFromItem of
     * 0 means sign-in, and any other value means binding.
     */
    interface Presenter extends MvpPresenter<View> {
        /**
         * Called when activity will be stopped.
         */
        void onStop();

        /**
         * get Login Type
         *
         * @return login type
         */
        int getLoginType();

        /**
         *  Handle activity intent.
         *
         * @param intent the intent from activity.
         */
        void handleIntent(Intent intent);

        /**
         * get Account Name
         *
         * @return account name
         */
        String getAccountName();

        /**
         * attach View
         */
        void attachView(View view);

        /**
         * detach View
         */
        void detachView(View view);

        /**
         * get FromItem
         *
         * @return from item
         */
        int getFromItem();

        /**
         * initial ThirdPart Login
         */
        void initThirdPartLogin();

        /**
         * get BindStep
         *
         * @return bind step
         */
        int getBindStep();

        /**
         * get LoginStep
         *
         * @return login step
         */
        int getLoginStep();

        /**
         * handle GoogleSignIn task
         * @param task task
         */
        void handleGoogleSignIn(
                Task<GoogleSignInAccount> task);

        /**
         * Called when activity will start.
         */
        void onStart();

        /**
         * Save state.
         *
         * @param args the bundle to store state in.
         */
        void onSaveState(Bundle args);

        /**
         * on ThirdPart LoginClick
         *
         * @param clickType
         */
        void onThirdPartLoginClick(int clickType);
    }

}
