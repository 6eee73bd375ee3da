/*
 * Fragment where the user types a phone number to log in or bind. It shares the activity-scoped
 * LoginEntryPresenter and feeds it the fragment arguments. The button is enabled only while the
 * text passes isAccountValid. A click with a network available puts the button into loading and
 * asks AccountManager for a verify code. The server's reply reaches the presenter's callback,
 * which calls onNextStep, onDateSelected or openPasswordLogin here to launch VerifyActivity or
 * PasswordActivity. The protected getters for input type, hint, titles, tips, button text, filters
 * and validation can be overridden to reuse the same flow.
 */
package com.calnefen.rydrawing.account.mvp.login;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.calnefen.rydrawing.account.AccountManager;
import com.calnefen.rydrawing.account.activity.PasswordActivity;
import com.calnefen.rydrawing.account.activity.VerifyActivity;
import com.calnefen.rydrawing.account.view.FocusIndicator;
import com.calnefen.rydrawing.base.BaseFragment;
import com.calnefen.rydrawing.login.R;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.RegionUtils;
import com.calnefen.rydrawing.utils.NetworkUtils;
import com.calnefen.rydrawing.utils.UiUtils;
import com.calnefen.rydrawing.widget.LoadingButton2;
import com.calnefen.rydrawing.widget.ToastUtil;
import app.util.DeviceUtils;

import io.reactivex.functions.Consumer;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

public class PhoneLoginFragment extends BaseFragment implements View.OnClickListener, LoginContract.View {

    private static final String TAG = "PhoneLoginFragment";
    private LoginEntryPresenter presenter;
    private EditText phoneInput;
    private TextView titleView;
    private LoadingButton2 loginButton;
    private InputMethodManager inputMethodManager;
    private View rootView2;
    private FocusIndicator focusIndicator;
    private TextView registerTipsView;

    public static PhoneLoginFragment newInstance(int fromAc, int loginStep) {
        // Delegates with an empty account, so no text is pre-filled.
        return newInstanceWithAccount(fromAc, "", loginStep);
    }

    public static PhoneLoginFragment newInstanceWithAccount(int fromAc, String account, int loginStep) {
        PhoneLoginFragment phoneLoginFragment = new PhoneLoginFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("from_ac", fromAc);
        bundle.putString("account", account);
        // Step 0 becomes 6, which the presenter reads as phone mode. For example, newInstance(1,
        // 0) stores from_item 6.
        loginStep = loginStep == 0 ? 6 : loginStep;
        bundle.putInt("from_item", loginStep);
        phoneLoginFragment.setArguments(bundle);
        return phoneLoginFragment;
    }

    /**
     * Makes the field visible, sets the title to the selected color, clears the text and applies
     * the length filter.
     */
    private void resetPhoneInput() {
        phoneInput.setVisibility(View.VISIBLE);
        titleView.setTextColor(getResources().getColor(R.color.login_mode_select));
        phoneInput.setText("");
        phoneInput.setFilters(getInputFilters());
    }

    private void showKeyboard(EditText editText) {
        // Restores focusability, which hideFocus may have switched off, before requesting focus
        // and forcing the soft keyboard open.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        editText.findFocus();
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }

    private void hideFocus(EditText nameInput) {
        if (nameInput.isFocusable()) {
            nameInput.setFocusable(false);
        }
    }

    @Override
    public void showToast(String message, int duration) {
        ToastUtil.makeToastFromText(getContext(), message, duration).show();

    }

    @Override
    public void openGallery() {

    }

    @Override
    public void showProgress(String message) {

    }

    @Override
    public boolean isProgressShowing() {
        return false;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses the activity as the ViewModel owner, so every fragment of the same activity gets
        // the same presenter. onSaveState must run before initViews, which reads getLoginStep and
        // getAccountName.
        presenter = new ViewModelProvider(getActivityInstance()).get(LoginEntryPresenter.class);
        presenter.onSaveState(getArguments());
        // rootView2 was set in onCreateView, which runs before this callback.
        initViews(rootView2);

    }

    @Override
    protected int getLayoutId() {
        // Returns 0 because onCreateView inflates the layout itself.
        return 0;
    }

    @Override
    public void onClick(View v) {
        // Tapping the field area or the input opens the keyboard.
        if (v.getId() == R.id.edit_layout || v.getId() == R.id.login_account_phone) {
            showKeyboard(phoneInput);
        } else if (v.getId() == R.id.login_btn) {
            if (!NetworkUtils.isNetworkAvailable(getContext())) {
                ToastUtil.makeToastFromResource(getContext(), R.string.system_msg_no_network, 0).show();
            } else {
                // Only switches the button to its loading state. The presenter's observer handles
                // the verify-code reply and ends it through onNextStep.
                onGoogleSignInStart();
                AccountManager.getInstance().requestVerifyCode(getAccount(), 0);
            }
        }
    }

    @Override
    public void startGoogleSignIn(GoogleSignInOptions options) {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView2 = inflater.inflate(R.layout.login_fragment_login_layout, container, false);
        return rootView2;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // inputMethodManager and phoneInput are assigned in initViews, which must have run before
        // the fragment pauses.
        inputMethodManager.hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same keys as the creation arguments. Only the button flag is read
        // back, in onViewStateRestored.
        outState.putString("account", presenter.getAccountName());
        outState.putInt("from_ac", presenter.getLoginType());
        outState.putInt("from_item", presenter.getLoginStep());
        outState.putInt(LoginEntryPresenter.LOGIN_MODE_KEY, presenter.getBindStep());
        outState.putBoolean(LoginEntryPresenter.NEXT_BTN_ENABLED_KEY, loginButton.isEnabled());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Attached in onStart and detached in onStop, so presenter callbacks reach this view only
        // while it is started.
        presenter.attachView(this);
        // Opens the keyboard 300 ms after start on the main thread. The subscription is bound to
        // the DESTROY event, so a pending timer is dropped once the fragment is destroyed.
        Observable.timer(300L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindUntilEvent(com.trello.rxlifecycle2.android.FragmentEvent.DESTROY))
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        showKeyboard(phoneInput);
                    }
                });

    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.detachView(this);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        LogUtils.info("PhoneLoginFragment", "onViewStateRestored: ");
        if (savedInstanceState != null) {
            // Runs after initViews, so a saved flag overrides the disabled state set there. A
            // missing key reads as false.
            boolean nextBtnEnabled = savedInstanceState.getBoolean(LoginEntryPresenter.NEXT_BTN_ENABLED_KEY);
            loginButton.setEnabled(nextBtnEnabled);
        }
    }

    private void initViews(View view) {
        view.findViewById(R.id.edit_layout).setOnClickListener(this);
        registerTipsView = view.findViewById(R.id.tv_register_tips);
        registerTipsView.setText(getTipsRes());
        loginButton = view.findViewById(R.id.login_btn);
        // Starts disabled. It is enabled only when DeviceUtils.isPhoneNumber accepts
        // the text.
        loginButton.setEnabled(false);
        loginButton.setContentText(getButtonTextRes());
        loginButton.setOnClickListener(this);
        titleView = view.findViewById(R.id.login_title);
        titleView.setText(getTitleRes());
        // Any step other than 6 or 7 swaps in the bind title. Because newInstance maps 0 to 6,
        // only an explicit other step reaches this branch.
        if (presenter.getLoginStep() != 6 &&
                presenter.getLoginStep() != 7) {
            titleView.setText(getBindTitleRes());
        }

        // Japanese and the languages RegionUtils reports as supported get the title size from
        // login_third_part_european_title_text_size.
        if (RegionUtils.isJapanese() || RegionUtils.isLanguageSupported()) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    UiUtils.getDimension(getContext(), R.dimen.login_third_part_european_title_text_size));
        }

        phoneInput = view.findViewById(R.id.login_account_phone);
        phoneInput.setHintTextColor(getResources().getColor(R.color.login_mode_hint_words_color));
        phoneInput.setHint(getHintRes());
        phoneInput.setOnClickListener(this);
        phoneInput.setInputType(getInputType());
        focusIndicator = view.findViewById(R.id.focus_indicator_1);
        resetPhoneInput();
        // A pre-filled account enables the button right away if it validates, and the cursor is
        // placed at its end.
        if (!TextUtils.isEmpty(presenter.getAccountName())) {
            phoneInput.setText(presenter.getAccountName());
            loginButton.setEnabled(isAccountValid(getAccount()));
            phoneInput.setSelection(presenter.getAccountName().length());
            phoneInput.setSelection(presenter.getAccountName().length());
        }
        phoneInput.setFilters(getInputFilters());
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Revalidated after every edit, so the button tracks the current text.
                loginButton.setEnabled(isAccountValid(s.toString()));
            }
        });
        phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                focusIndicator.setFocus(hasFocus);
            }
        });
        inputMethodManager = (InputMethodManager) getActivityInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    protected int getInputType() {
        return InputType.TYPE_CLASS_PHONE;
    }

    protected int getHintRes() {
        return R.string.login_view_enter_phone;
    }

    protected int getTitleRes() {
        return R.string.login_view_phone_login;
    }

    @Override
    public void showToast(int resId, int duration) {
        ToastUtil.makeToastFromResource(getContext(), resId, duration).show();
    }

    @Override
    public void openPasswordLogin(int loginMode, int fromAc) {
        // The method's parameters are not used. "from_ac" carries the presenter's loginMode, and
        // "account" carries the trimmed input.
        Intent intent = new Intent(getContext(), PasswordActivity.class);
        intent.putExtra("account", getAccount());
        intent.putExtra("from_ac", presenter.getBindStep());
        intent.putExtra("isLogin", true);
        startActivity(intent);
    }

    protected int getButtonTextRes() {
        return R.string.login_view_phone_verify_code_button;
    }

    protected int getTipsRes() {
        return R.string.server_user_info_varify_phone_num;
    }

    @Override
    public void openBindEntry(int loginType) {

    }

    @Override
    public void showProgress(int resId) {

    }

    @Override
    public void onDateSelected(int loginMode, int fromAc, int result) {
        Intent intent = new Intent(getContext(), VerifyActivity.class);
        intent.putExtra("account", getAccount());
        intent.putExtra("from_ac", presenter.getBindStep());
        // result 0 marks the next screen as binding and 3 marks it as login. Any other value sets
        // neither flag.
        if (result == 0) {
            intent.putExtra("isBinding", true);
        }
        if (result == 3) {
            intent.putExtra("isLogin", true);
        }
        startActivity(intent);
    }

    @Override
    public String getAccount() {
        // Trimmed, so surrounding spaces are not sent to validation or to the server.
        return phoneInput.getText().toString().trim();
    }

    @Override
    public void hideProgress() {

    }

    @Override
    public void attachView(LoginContract.View view2) {

    }

    @Override
    public void detachView(LoginContract.View view2) {

    }

    @Override
    public void onNextStep() {
        // Ends the loading state that onGoogleSignInStart started.
        loginButton.showContent();
    }

    protected int getBindTitleRes() {
        return R.string.login_view_phone_bind;
    }

    protected InputFilter[] getInputFilters() {
        // Caps the input at 11 characters. resetPhoneInput and initViews both apply it.
        return new InputFilter[]{new InputFilter.LengthFilter(11)};
    }

    protected boolean isAccountValid(String account) {
        // The only check that enables the button, both on each edit and for a pre-filled account.
        return DeviceUtils.isPhoneNumber(account);
    }

    @Override
    public void onGoogleSignInStart() {
        loginButton.showLoading();
    }
}
