/*
 * Runs the sign-in and account-binding entry screen. onCreate first records whether the phone form
 * may be offered, then has the presenter read the intent, builds the views, wires third-party
 * login outside bind mode, adds the first form and asks the note service to check for updates. The
 * right button swaps between phone and email forms, and most View callbacks are forwarded to the
 * form held in loginFragment. Bind mode and bind source come from the presenter, so every view
 * decision depends on handleIntent having run. A bind-from-login screen can shut the app down in
 * onDestroy, depending on keepAlive.
 */
package com.calnefen.rydrawing.account.mvp.login;

import androidx.annotation.Nullable;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.calnefen.rydrawing.account.AccountManager;
import com.calnefen.rydrawing.account.view.ThirdPartLogIconView;
import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.login.R;
import com.calnefen.rydrawing.utils.InputMethodLeakUtils;
import com.calnefen.rydrawing.utils.RegionUtils;
import com.calnefen.rydrawing.utils.NetworkUtils;
import com.calnefen.rydrawing.utils.PreferenceHelper;
import com.calnefen.rydrawing.widget.ToastUtil;
import com.calnefen.rydrawing.widget.dialog.CommonDialog.CustomProgressDialog;
import com.umeng.socialize.UMShareAPI;

import com.calnefen.rydrawing.component.NoteService;

/**
 * Entry screen for signing in and for binding an account. It hosts one login form at a time in
 * fg_container, either phone or email, and forwards most View callbacks to that form.
 */
@Route(path = "/login/login")
public class LoginEntryActivity extends BaseActivity<LoginEntryPresenter>
        implements LoginContract.View, View.OnClickListener {
    private static final String TAG = "LoginEntryActivity";

    /**
     * Timezone Name for China Mainland.
     */
    public static final String GMT_8_ZONE_ID = "GMT+08:00";

    /**
     * Request code for google sign in
     */
    public static final int GOOGLE_SIGN_IN_REQUEST_CODE = 10001;

    private View backBtn;
    private TextView rightBtn;
    private ThirdPartLogIconView thirdPartLogIconView;

    /**
     * The form currently in fg_container, set when a form is added or replaced. The fragment must
     * implement LoginContract.View, or the cast throws ClassCastException. While it is null,
     * forwarded calls are dropped and getAccount returns null.
     */
    private LoginContract.View loginFragment;

    /**
     * Starts true. It can turn false only in onBackPressed for a bind-from-login screen, and
     * onDestroy then exits the whole app.
     */
    private boolean keepAlive = true;

    private CustomProgressDialog progressDialog;

    /**
     * ARouter returns null when nothing is registered at /note/service, so the update check is
     * skipped rather than crashing.
     */
    private void initAccountService() {
        NoteService noteService = (NoteService) ARouter
                .getInstance().build("/note/service").navigation();
        if (noteService != null) {
            noteService.checkUpdate();
        }
    }

    private int getEmailTitleRes() {
        return isBindMode() ? R.string.login_view_email_bind : R.string.login_view_email_login;
    }

    private int getPhoneTitleRes() {
        return isBindMode() ? R.string.login_view_phone_bind : R.string.login_view_phone_login;
    }

    /**
     * The phone form needs both the stored show flag and a Chinese region. A device in GMT+08:00
     * but outside that region gets the flag and a visible switch button, yet still starts on the
     * email form.
     */
    private Fragment createLoginFragment() {
        if (isPhoneLoginShown() && RegionUtils.isChinese()) {
            return PhoneLoginFragment
                    .newInstance(presenter.getLoginType(), presenter.getFromItem());
        } else {
            return EmailLoginFragment
                    .newInstance(presenter.getLoginType(), presenter.getFromItem());
        }
    }

    /**
     * The presenter sets up third-party login before the listener exists. Each tap checks the
     * network first: with no connection it shows a toast and the presenter is never called.
     */
    private void initThirdPartLogin() {
        presenter.initThirdPartLogin();

        thirdPartLogIconView
                .setOnThirdPartLogViewListener(iconType -> {
                    if (!NetworkUtils.isNetworkAvailable(this)) {
                        ToastUtil.makeToastFromResource(getApplicationContext(),
                                R.string.system_msg_no_network, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        presenter.onThirdPartLoginClick(iconType);
                    }
                });
    }

    /**
     * Button visibility is fixed here from the presenter state and the preference, so this must
     * run after handleIntent and checkChinaMainlandLogin. The back button is hidden for login type
     * 100, and the third-party icons are hidden whenever fromItem is non-zero.
     */
    private void initViews() {
        rightBtn = findViewById(R.id.right_btn);
        rightBtn.setOnClickListener(this);
        rightBtn.setVisibility(isPhoneLoginShown() ? View.VISIBLE : View.GONE);
        if (isBindMode()) {
            rightBtn.setText(R.string.login_view_email_bind);
        }

        backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        backBtn.setVisibility(isBindFromLogin() ? View.GONE : View.VISIBLE);

        thirdPartLogIconView = findViewById(R.id.view_3rd_part_log_item);
        thirdPartLogIconView.setVisibility(isBindMode() ? View.GONE : View.VISIBLE);

        /*loading progress*/
        progressDialog = new CustomProgressDialog(this, true);
    }

    private boolean isBindFromLogin() {
        return presenter.getLoginType() == 100;
    }

    private boolean isBindFromAccount() {
        return presenter.getLoginType() == 102;
    }

    private boolean isPhoneLoginShown() {
        return PreferenceHelper.getDefault()
                .getBoolean("is_china_mainland_phone_login_show");
    }

    private boolean isBindMode() {
        return presenter.getFromItem() != 0;
    }

    /**
     * Only ever sets the flag to true and never clears it, so once any of the three checks passes,
     * later launches keep showing the phone option.
     */
    private void checkChinaMainlandLogin() {
        if (RegionUtils.isChinese() || RegionUtils.getTimeZoneName().equals(GMT_8_ZONE_ID)
                || PreferenceHelper.getDefault()
                .getBooleanOrDefault("is_china_mainland_phone_login", false)) {
            PreferenceHelper.getDefault()
                    .putBoolean("is_china_mainland_phone_login_show", true);
        }
    }

    /**
     * Uses add rather than replace because the container starts empty; later switches go through
     * replaceLoginFragment.
     */
    private void addLoginFragment() {
        Fragment fg = createLoginFragment();

        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fg_container, fg)
                .commit();

        loginFragment = (LoginContract.View) fg;
    }

    /**
     * commit is asynchronous, so loginFragment points to the new form before the transaction has
     * executed.
     */
    private void replaceLoginFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fg_container, fragment)
                .commit();
        loginFragment = (LoginContract.View) fragment;
    }

    @Override
    public void showToast(final String message, final int duration) {
        if (loginFragment != null) {
            loginFragment.showToast(message, duration);
        }
    }

    @Override
    public void showProgress(final int resId) {
        // hideProgress may have nulled the dialog, so it is recreated on demand.
        if (progressDialog == null) {
            progressDialog = new CustomProgressDialog(this, true);
        }
        // This avoids showing the dialog twice.
        if (!isProgressShowing()) {
            progressDialog.show();
        }
    }

    @Override
    public void onGoogleSignInStart() {
        if (loginFragment != null) {
            loginFragment.onGoogleSignInStart();
        }
    }

    /**
     * Skips finish when the activity is already finishing, so a repeated success callback does
     * nothing.
     */
    @Override
    protected void onLoginSuccess() {
        if (isFinishing()) {
            return;
        }
        finish();
    }

    @Override
    public void onDateSelected(final int year, final int month, final int day) {
        if (loginFragment != null) {
            loginFragment.onDateSelected(year, month, day);
        }
    }

    @Override
    public String getAccount() {
        return loginFragment != null ? loginFragment.getAccount() : null;
    }

    @Override
    public void onNextStep() {
        if (loginFragment != null) {
            loginFragment.onNextStep();
        }
    }

    @Override
    public void hideProgress() {
        // Only a dialog that is showing is dismissed and dropped. A created but hidden dialog is
        // kept and reused by showProgress.
        if (isProgressShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void attachView(final LoginContract.View view) {
        // Labels the button with the other form's title in the current mode: while the email form
        // is shown it offers the phone title, and the reverse.
        rightBtn.setText((view instanceof EmailLoginFragment)
                ? getPhoneTitleRes() : getEmailTitleRes());
    }

    @Override
    public Activity getActivityInstance() {
        return LoginEntryActivity.this;
    }

    @Override
    public void detachView(final LoginContract.View view) {
    }

    @Override
    public void openGallery() {
        // CLEAR_TOP removes activities above an existing gallery instance before this screen
        // finishes itself.
        ARouter
                .getInstance().build("/note/gallery")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .navigation(this);
        finish();
    }

    @Override
    public void showProgress(final String message) {
        if (progressDialog == null) {
            progressDialog = new CustomProgressDialog(this, true);
        }
        if (!isProgressShowing()) {
            progressDialog.show();
        }
    }

    /**
     * start google sign in activity.
     *
     * @param googleSignInOptions build from {@link GoogleSignInOptions}
     */
    @Override
    public void startGoogleSignIn(GoogleSignInOptions googleSignInOptions) {
        GoogleSignInClient signInClient =
                GoogleSignIn.getClient(this, googleSignInOptions);
        // The result returns through onActivityResult under GOOGLE_SIGN_IN_REQUEST_CODE.
        startActivityForResult(signInClient.getSignInIntent(),
                GOOGLE_SIGN_IN_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every result is passed to the share SDK first so its own third-party logins complete;
        // only the Google code goes on to the presenter.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, intent);

        if (requestCode == GOOGLE_SIGN_IN_REQUEST_CODE) {
            Task<GoogleSignInAccount> task =
                    GoogleSignIn.getSignedInAccountFromIntent(intent);

            presenter.handleGoogleSignIn(task);
        }
    }

    @Override
    public void onBackPressed() {
        // The checks apply only when the fragment back stack is empty, that is, when back will
        // leave the activity rather than pop a fragment.
        if (isBindFromLogin()) {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                // Reads the keep_alive argument, defaulting to true; false makes onDestroy exit
                // the app.
                keepAlive = getBooleanArg("keep_alive", true);
            }
        } else if (isBindFromAccount()) {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                // Leaving a bind-from-account screen discards the pending third-party login data
                // and bind status.
                AccountManager manager = AccountManager.getInstance();
                manager.clearThirdPartLoginInfo();
                manager.resetBindStatus();
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.right_btn) {
            Fragment fg;
            // Builds a fresh form of the other kind with the same login type and fromItem; typed
            // input is not carried over.
            if (loginFragment instanceof EmailLoginFragment) {
                fg = PhoneLoginFragment.newInstance(presenter.getLoginType(),
                        presenter.getFromItem());
            } else {
                fg = EmailLoginFragment.newInstance(presenter.getLoginType(),
                        presenter.getFromItem());
            }

            replaceLoginFragment(fg);
        } else if (v.getId() == R.id.back_btn) {
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_activity_login_entry);

        checkChinaMainlandLogin();

        // Must come before initViews and every isBindMode check, since the login type and fromItem
        // come from the intent.
        presenter.handleIntent(getIntent());

        initViews();

        if (!isBindMode()) {
            initThirdPartLogin();
        }

        addLoginFragment();

        initAccountService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        InputMethodLeakUtils.fixInputMethodManagerLeak(this);
        // Dismisses any showing progress dialog so it does not outlive the window.
        hideProgress();

        UMShareAPI.get(this).release();

        // Exits only for login type 100 and only when back set keepAlive false; any other way of
        // leaving keeps the app running.
        if (isBindFromLogin() && !keepAlive) {
            AppGlobals.getApplication().exitApp();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The presenter is told after the framework's onStart, and likewise after onStop below.
        presenter.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        presenter.onStop();
    }

    @Override
    public void showToast(final int resId, final int duration) {
        if (loginFragment != null) {
            loginFragment.showToast(resId, duration);
        }
    }

    @Override
    public boolean isProgressShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    @Override
    public void openPasswordLogin(final int loginMode, final int fromAccount) {
        if (loginFragment != null) {
            loginFragment.openPasswordLogin(loginMode, fromAccount);
        }
    }

    @Override
    public void openBindEntry(final int fromItem) {
        // Always opens the bind screen as bind-from-account (102), whatever this screen's own
        // login type is.
        Intent intent = new Intent(this, LoginBindEntryActivity.class);
        intent.putExtra("from_ac", 102);
        intent.putExtra("from_item", fromItem);
        startActivity(intent);
    }
}
