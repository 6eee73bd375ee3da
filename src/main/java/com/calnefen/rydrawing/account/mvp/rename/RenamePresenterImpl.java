/*
 * Backs a rename screen: setName stores the starting name, cut down when ByteLengthFilter measures
 * it above 24, and submitName checks the view's input before asking AccountManager to update the
 * profile. The update result arrives later on RenameCallback, which the constructor registers on
 * servletManager and unregisterCallback removes. That callback hides the loading state and reports
 * success or failure to the view. nameChanged records that setName had to shorten the name, so
 * saveChangedName can send that shortened value.
 */
package com.calnefen.rydrawing.account.mvp.rename;

import androidx.annotation.NonNull;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.calnefen.rydrawing.account.AccountManager;
import com.calnefen.rydrawing.account.AccountObserver;
import com.calnefen.rydrawing.account.model.UserInfo;
import com.calnefen.rydrawing.account.mvp.rename.AccountRenameContract.RenamePresenter;
import com.calnefen.rydrawing.account.mvp.rename.AccountRenameContract.RenameView;
import com.calnefen.rydrawing.base.BaseViewModel;
import com.calnefen.rydrawing.utils.ByteLengthFilter;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.NetworkUtils;

/**
 * The presenter of name-editing page.
 */
public class RenamePresenterImpl extends
        BaseViewModel<RenamePresenter, RenameView>
        implements RenamePresenter {

    /**
     * The limit is checked with ByteLengthFilter.calcLength, not String.length(); getMaxNameLength
     * exposes the same value to the view.
     */
    private static final int MAX_NAME_LENGTH = 24;
    private boolean nameChanged;
    /**
     * Holds the last known name, and submitName ignores input equal to it.
     */
    private String pendingName;
    private RenameCallback accountCallback;

    public RenamePresenterImpl(@NonNull Application application) {
        super(application);
        registerCallback(application);
    }

    private void registerCallback(@NonNull Application application) {
        accountCallback = new RenameCallback(application);
        servletManager.registerObserver(accountCallback);
    }

    /**
     * Sends a UserInfo with only the nickname set and returns nothing; the outcome comes back
     * through RenameCallback.onUpdatedUserInfoResult.
     */
    private void updateNickname(String name) {
        AccountManager accountManager = AccountManager.getInstance();
        UserInfo userInfo = new UserInfo();
        userInfo.setNickname(name);
        accountManager.requestUpdateProfile(userInfo);
    }

    @Override
    public void saveChangedName() {
        if (nameChanged && isViewAttached()) {
           updateNickname(pendingName);
        }
    }

    @Override
    public int getMaxNameLength() {
        return MAX_NAME_LENGTH;
    }

    @Override
    public void submitName() {
        if (!isViewAttached()) {
            return;
        }

        String name = view.getInputName();
        if (TextUtils.isEmpty(name)) {
            view.showEmptyNameError();
            return;
        }

        // Input equal to pendingName returns without any view feedback, so no loading is shown and
        // no request is made.
        if (name.equals(pendingName)) {
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(getAppContext())) {
            view.showNetworkError();
            return;
        }

        // Cleared so that a later saveChangedName does not resend the shortened name after the
        // user has submitted their own.
        nameChanged = false;

        view.showLoading();
        updateNickname(name);
    }

    @Override
    public void setName(String oldName) {
        String name = oldName;
        // For example, a name measuring 30 against the limit of 24 is cut at the index
        // getFitLength returns. If substring throws, name stays the full oldName and nameChanged
        // is left unchanged.
        if (ByteLengthFilter.calcLength(oldName, true) > MAX_NAME_LENGTH) {
            try {
                name = oldName.substring(0, ByteLengthFilter.getFitLength(oldName, MAX_NAME_LENGTH));
                nameChanged = true;
            } catch (Exception e) {
                LogUtils.error("ChangeNameActivity", e.getMessage());
            }
        }

        pendingName = name;
    }

    @Override
    protected void unregisterCallback() {
        super.unregisterCallback();
        servletManager.unregisterObserver(accountCallback);
    }

    @Override
    public String getName() {
        return pendingName;
    }

    class RenameCallback extends AccountObserver {

        public RenameCallback(Context context) {
            super(context);
        }

        @Override
        public void onUpdatedUserInfoResult(int errorCode, UserInfo userInfo) {
            if (!isViewAttached()) {
                return;
            }

            // Loading is dismissed before either outcome; errorCode 0 counts as success and every
            // other code as failure.
            view.dismissLoading();
            if (errorCode == 0) {
                view.onRenameSuccess();
            } else {
                view.showRenameFailed();
            }
        }
    }
}
