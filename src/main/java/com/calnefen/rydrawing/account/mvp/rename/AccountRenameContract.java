package com.calnefen.rydrawing.account.mvp.rename;

import com.calnefen.mvp.base.MvpPresenter;
import com.calnefen.mvp.base.MvpView;

/**
 * Contract between the name-editing page and its presenter. The view supplies the typed name, and
 * the presenter drives the loading, error and success states.
 */
public interface AccountRenameContract {

    interface RenameView extends MvpView {

        void showNetworkError();

        /**
         * Show a error message when user submit an empty name.
         */
        void showEmptyNameError();

        void showRenameFailed();

        void showLoading();

        void dismissLoading();

        String getInputName();

        /**
         * Tell user that the name has been changed successfully.
         */
        void onRenameSuccess();
    }

    interface RenamePresenter extends MvpPresenter<RenameView> {

        void submitName();

        String getName();

        void setName(String name);

        /**
         * The max length of account name.
         * @return max length
         */
        int getMaxNameLength();

        /**
         * Sends the name setName shortened, only when it had to shorten it. Otherwise this does
         * nothing.
         */
        void saveChangedName();
    }
}
