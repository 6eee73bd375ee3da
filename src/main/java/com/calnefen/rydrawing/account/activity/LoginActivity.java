/*
 * Runs the account-entry step of sign-in: the user picks phone or email mode with two tabs, types
 * an account, and taps the button to request a verification code through AccountManager. The
 * chosen mode lives in loginMode, which decides which input is visible, which validator enables
 * the button and which text is sent. Results come back through LoginCallback, an observer
 * registered while the screen is started, which opens PasswordActivity or VerifyActivity or shows
 * an error toast. Launch extras and saved state give the starting mode and the tab labels, and
 * readLoginArgs must run before initViews.
 */
package com.calnefen.rydrawing.account.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.rydrawing.account.AccountManager;
import com.calnefen.rydrawing.account.AccountObserver;
import com.calnefen.rydrawing.account.view.FocusIndicator;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.login.R;
import com.calnefen.rydrawing.utils.InputMethodLeakUtils;
import com.calnefen.rydrawing.utils.RegionUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.NetworkUtils;
import com.calnefen.rydrawing.utils.PreferenceHelper;
import com.calnefen.rydrawing.utils.UiUtils;
import com.calnefen.rydrawing.widget.LoadingButton2;
import com.calnefen.rydrawing.widget.ToastUtil;
import com.trello.rxlifecycle2.android.ActivityEvent;
import com.umeng.analytics.MobclickAgent;

import com.calnefen.rydrawing.component.NoteService;

import app.util.DeviceUtils;

import io.reactivex.functions.Consumer;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

/**
 * Keeps its state in view fields plus loginMode, fromAc and fromItem; every click is routed
 * through the single onClick below.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
  /**
   * Bundle keys written in onSaveInstanceState and read back in readLoginArgs and
   * onRestoreInstanceState.
   */
  private static final String KEY_LOGIN_MODE = "login_mode";
  private static final String KEY_NEXT_BTN_ENABLED = "is_next_btn_enabled";
  /**
   * Values of loginMode; each branch on loginMode compares with LOGIN_MODE_PHONE only, so any
   * other value behaves as email mode.
   */
  private static final int LOGIN_MODE_EMAIL = 2;
  private static final int LOGIN_MODE_PHONE = 1;
  private ImageView backButton;
  private EditText phoneInput;
  private EditText emailInput;
  private TextView firstTab;
  private TextView secondTab;
  /**
   * Created in onCreate and registered with servletManager, which this class uses without
   * declaring; onStart and onStop keep it registered only while the screen is started.
   */
  private com.calnefen.rydrawing.account.activity.LoginActivity.LoginCallback loginCallback;
  /** Button to get phone verify code*/
  private LoadingButton2 loginButton;
  private InputMethodManager inputMethodManager;
  /**
   * Launch extras, -1 when absent on a fresh launch; fromItem 6 or 7 picks the starting mode and
   * keeps the plain login tab labels.
   */
  private int fromAc;
  private int fromItem;
  /**
   * A single indicator shared by both inputs, driven by whichever field's focus changes.
   */
  private FocusIndicator focusIndicator;
  private TextView tipsText;
  /**
   * Written only in onBackPressed when fromAc is 100, and not read in this class.
   */
  private boolean keepAlive = true;
  private int loginMode = LOGIN_MODE_PHONE;

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("from_ac", fromAc);
    outState.putInt("from_item", fromItem);
    outState.putInt(KEY_LOGIN_MODE, loginMode);
    outState.putBoolean(KEY_NEXT_BTN_ENABLED, loginButton.isEnabled());
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    final boolean isNextBtnEnabled = savedInstanceState.getBoolean(KEY_NEXT_BTN_ENABLED);
    loginButton.setEnabled(isNextBtnEnabled);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.login_login_layout);

    readLoginArgs(savedInstanceState);
    initViews();
    registerLoginCallback();
    connectNoteService();
  }

  @Override
  protected void onDestroy() {
    InputMethodLeakUtils.fixInputMethodManagerLeak(this);
    super.onDestroy();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    String phoneNumber = intent.getStringExtra("account");
    if (TextUtils.isEmpty(phoneNumber)) {
      return;
    }
    phoneInput.setText(phoneNumber);
    phoneInput.setSelection(phoneNumber.length());
  }

  @Override
  protected void onPause() {
    if (loginMode == LOGIN_MODE_PHONE) {
      inputMethodManager.hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);
    } else {
      inputMethodManager.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
    }
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStart() {
    super.onStart();
    servletManager.unregisterObserver(loginCallback);
    servletManager.registerObserver(loginCallback);

    if(loginMode == LOGIN_MODE_PHONE) {
      Observable.timer(300L, TimeUnit.MILLISECONDS)
              .observeOn(AndroidSchedulers.mainThread())
              .compose(this.<Long>bindUntilEvent(ActivityEvent.DESTROY))
              .subscribe(new Consumer<Long>() {
                @Override
                public void accept(Long aLong) throws Exception {
                  focusEditText(phoneInput);
                }
              });
    }else{
      Observable.timer(300L, TimeUnit.MILLISECONDS)
              .observeOn(AndroidSchedulers.mainThread())
              .compose(this.<Long>bindUntilEvent(ActivityEvent.DESTROY))
              .subscribe(new Consumer<Long>() {
                @Override
                public void accept(Long aLong) throws Exception {
                  focusEditText(emailInput);
                }
              });
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    servletManager.unregisterObserver(loginCallback);
  }

  /**
   * Focusability is turned back on first because clearEditFocus turns it off, and an unfocusable
   * field cannot take focus or the keyboard.
   */
  private void focusEditText(EditText editText) {
    editText.setFocusable(true);
    editText.setFocusableInTouchMode(true);
    editText.requestFocus();
    editText.findFocus();
    inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
  }

  @Override
  protected void onLoginSuccess() {
    if (isFinishing()) {
      return;
    }
    finish();
  }

  private void connectNoteService() {
    // Looks up the service by router path; navigation returns null when nothing is registered at
    // that path, and then no update check runs.
    NoteService noteService =
        (NoteService) ARouter.getInstance().build("/note/service").navigation();
    if (noteService != null) {
      noteService.checkUpdate();
    }
  }

  /**
   * Making the field unfocusable removes its focus and cursor; focusEditText reverses this.
   */
  private void clearEditFocus(EditText editText) {
    if (editText.isFocusable()) {
      editText.setFocusable(false);
      inputMethodManager.isActive();
    }
  }

  /**
   * Fresh launch: from_item 7 gives email, 6 gives phone, and -1 or any other value follows the
   * locale, e.g. item 3 on a non-China locale gives email. After recreation all three values come
   * from the bundle, and getInt gives 0 for a missing key.
   */
  private void readLoginArgs(Bundle savedInstanceState) {
    // read args first
    int item = -1;
    int mode = LOGIN_MODE_PHONE;
    if (savedInstanceState == null) {
      Intent intent = getIntent();
      fromAc = intent.getIntExtra("from_ac", -1);
      item = intent.getIntExtra("from_item", -1);
      fromItem = item;

      if (fromItem == -1) {
        /** if the device's locale is not Chinese,
         * set default login type is email.
         **/
        mode = DeviceUtils.isChinaLocale() ? LOGIN_MODE_PHONE : LOGIN_MODE_EMAIL;
      } else {
        // item 7 selects email login, item 6 phone login
        if (item == 7) {
          mode = LOGIN_MODE_EMAIL;
        } else if (item == 6) {
          mode = LOGIN_MODE_PHONE;
        } else {
          mode = DeviceUtils.isChinaLocale() ? LOGIN_MODE_PHONE : LOGIN_MODE_EMAIL;
        }
      }
      loginMode = mode;
    } else {
      fromAc = savedInstanceState.getInt("from_ac");
      fromItem = savedInstanceState.getInt("from_item");
      loginMode = savedInstanceState.getInt(KEY_LOGIN_MODE);
    }
  }

  private void registerLoginCallback() {
    // Keeps a reference so the same instance can be unregistered and registered again in onStop
    // and onStart.
    loginCallback = new com.calnefen.rydrawing.account.activity.LoginActivity.LoginCallback(this);
    servletManager.registerObserver(loginCallback);
  }

  private void initViews() {
    // The background and the edit area both react in onClick: the first hides the keyboard, the
    // second focuses the active input.
    findViewById(R.id.parent_login_layout).setOnClickListener(this);
    findViewById(R.id.edit_layout).setOnClickListener(this);

    tipsText = (TextView) findViewById(R.id.tv_register_tips);

    updateTipText(loginMode);

    loginButton = findViewById(R.id.login_btn);
    loginButton.setEnabled(false);
    loginButton.setContentText(R.string.login_view_next);
    loginButton.setOnClickListener(this);

    backButton = (ImageView) findViewById(R.id.back_btn);
    backButton.setOnClickListener(this);

    // Tab mapping: with the phone-login flag set and a Chinese region, item1 becomes secondTab and
    // item2 firstTab; otherwise item1 is firstTab and item2 secondTab, relabelled email and phone.
    // With the flag unset only the email tab shows.
    if (PreferenceHelper.getDefault().getBoolean("is_china_mainland_phone_login_show")){
      if(RegionUtils.isChinese()) {
        secondTab = (TextView) findViewById (R.id.login_textview_item1);
        firstTab = (TextView) findViewById (R.id.login_textview_item2);
      }else{
        firstTab = (TextView) findViewById (R.id.login_textview_item1);
        secondTab = (TextView) findViewById (R.id.login_textview_item2);
        firstTab.setText(R.string.login_view_email_login);
        secondTab.setText(R.string.login_view_phone_login);
      }
    }else{
      firstTab = (TextView) findViewById (R.id.login_textview_item1);
      secondTab = (TextView) findViewById (R.id.login_textview_item2);
      firstTab.setText(R.string.login_view_email_login);
      secondTab.setVisibility(View.GONE);
    }
    secondTab.setOnClickListener(this);
    firstTab.setOnClickListener(this);
    // For fromItem 6 or 7 the labels stay as set above; any other value, including -1, relabels
    // the tabs with the bind strings.
    if(fromItem == 6 || fromItem == 7){
    }else{
      secondTab.setText(R.string.login_view_phone_bind);
      firstTab.setText(R.string.login_view_email_bind);
    }

    // Swaps in a different title size from resources for the listed languages; the value is in
    // pixels because of COMPLEX_UNIT_PX.
    if (RegionUtils.isJapanese()
        || RegionUtils.isLanguageSupported()) {
      secondTab.setTextSize(TypedValue.COMPLEX_UNIT_PX,
          UiUtils.getDimension(this, R.dimen.login_third_part_european_title_text_size));
      firstTab.setTextSize(TypedValue.COMPLEX_UNIT_PX,
          UiUtils.getDimension(this, R.dimen.login_third_part_european_title_text_size));
    }

    phoneInput = (EditText) findViewById(R.id.login_account_phone);
    emailInput = (EditText) findViewById(R.id.login_account_mail);
    phoneInput.setHintTextColor(getResources().getColor(R.color.login_mode_hint_words_color));
    emailInput.setHintTextColor(getResources().getColor(R.color.login_mode_hint_words_color));
    phoneInput.setOnClickListener(this);
    emailInput.setOnClickListener(this);

    focusIndicator = findViewById(R.id.focus_indicator_1);

    // Caps the phone field at 11 characters and the email field at 100; applyLoginMode sets the
    // same filters again.
    InputFilter[] phoneInputFilters = {new InputFilter.LengthFilter(11)};
    InputFilter[] emailInputFilters = {new InputFilter.LengthFilter(100)};
    phoneInput.setFilters(phoneInputFilters);
    emailInput.setFilters(emailInputFilters);

    // listener for phone number verify
    phoneInput.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence text, int arg1, int arg2, int arg3) {

      }

      @Override
      public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

      }

      @Override
      public void afterTextChanged(Editable text) {
          if(loginMode == LOGIN_MODE_PHONE) {
            loginButton.setEnabled(DeviceUtils.isPhoneNumber(text.toString()));
          }else{
            loginButton.setEnabled(DeviceUtils.isEmail(text.toString()));
          }
      }

    });
    emailInput.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence text, int arg1, int arg2, int arg3) {

      }

      @Override
      public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

      }

      @Override
      public void afterTextChanged(Editable text) {
        // Same rule as the phone watcher: the validator depends on loginMode.
        if(loginMode == LOGIN_MODE_PHONE) {
          loginButton.setEnabled(DeviceUtils.isPhoneNumber(text.toString()));
        }else{
          loginButton.setEnabled(DeviceUtils.isEmail(text.toString()));
        }
      }

    });

    phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        // Both inputs drive the same indicator, and only one is visible at a time.
        focusIndicator.setFocus(hasFocus);
      }
    });

    emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        focusIndicator.setFocus(hasFocus);
      }
    });

    inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

    // Must run before the prefill below, because applyLoginMode empties both fields.
    applyLoginMode();

    // auto fill the account fields
    String loginPhoneNumber = getIntent().getStringExtra("account");
    if(!TextUtils.isEmpty(loginPhoneNumber)){
      phoneInput.setText(loginPhoneNumber);
      phoneInput.setSelection(phoneInput.getText().length());
      emailInput.setText(loginPhoneNumber);
      emailInput.setSelection(emailInput.getText().length());
    }
  }

  /**
   * Shows one input and hides the other, colours the tabs for the mode, then empties both fields.
   * Each setText fires that field's watcher, which checks the empty text against the mode's
   * validator.
   */
  private void applyLoginMode() {
    if (loginMode == LOGIN_MODE_PHONE) {
      phoneInput.setVisibility(View.VISIBLE);
      emailInput.setVisibility(View.GONE);
      secondTab.setTextColor(getResources().getColor(R.color.login_mode_select));
      firstTab.setTextColor(getResources().getColor(R.color.login_mode_not_select));
    } else {
      phoneInput.setVisibility(View.GONE);
      emailInput.setVisibility(View.VISIBLE);
      secondTab.setTextColor(getResources().getColor(R.color.login_mode_not_select));
      firstTab.setTextColor(getResources().getColor(R.color.login_mode_select));
    }
    phoneInput.setText("");
    emailInput.setText("");
    InputFilter[] phoneInputFilters = {new InputFilter.LengthFilter(11)};
    InputFilter[] emailInputFilters = {new InputFilter.LengthFilter(100)};
    phoneInput.setFilters(phoneInputFilters);
    emailInput.setFilters(emailInputFilters);
  }

  private void updateTipText(int mode) {
    // Sets the hint text under the inputs to the phone or the email verification message.
    tipsText.setText(mode == LOGIN_MODE_PHONE ? R.string.server_user_info_varify_phone_num
      : R.string.server_user_info_varify_email_address);
  }

  @Override
  protected void onLogout() {
  }

  /**
   * Overwrites the stored type only when it is already 6 or 7; e.g. a stored 3 stays 3 even after
   * saveLoginType(6).
   */
  public void saveLoginType(int loginType){
    if(PreferenceHelper.getDefault().getInt("login_type") == 6
            || PreferenceHelper.getDefault().getInt("login_type") == 7){
      PreferenceHelper.getDefault().putInt("login_type", loginType);
    }
  }

  @Override
  public void onBackPressed() {
    PreferenceHelper.getDefault().putBoolean("is_from_login_activity", true);
    finish();
    if(fromAc == 100) {
      keepAlive = getIntent().getBooleanExtra("keep_alive", true);
    }
  }

  @Override
  public void onClick(View view) {
    if (view.getId() == R.id.parent_login_layout) {
      // Clears focus and hides the keyboard for whichever input is shown, which is how a tap on
      // the background dismisses typing.
      if(phoneInput.isShown()) {
        clearEditFocus(phoneInput);
        inputMethodManager.hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);
      }else{
        clearEditFocus(emailInput);
        inputMethodManager.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
      }
    } else if(view.getId() == R.id.back_btn) {
      // Same flag as onBackPressed, so the back button and the system back leave the same mark.
      PreferenceHelper.getDefault().putBoolean("is_from_login_activity", true);
      if(loginMode == LOGIN_MODE_PHONE){
        inputMethodManager.hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);
      }else{
        inputMethodManager.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
      }
      finish();
    } else if (view.getId() == R.id.edit_layout || view.getId() == R.id.login_account_phone
            || view.getId() == R.id.login_account_mail) {
      if(loginMode == LOGIN_MODE_PHONE) {
        focusEditText(phoneInput);
      }else{
        focusEditText(emailInput);
      }
    } else if (view.getId() == R.id.login_textview_item1){
      // Focus is cleared only when the tab was not already selected; the phone field is the one
      // cleared even when the email field has focus.
      if (!findViewById(R.id.login_textview_item1).isSelected()) {
        clearEditFocus(phoneInput);
      }
      findViewById(R.id.login_textview_item1).setSelected(true);
      findViewById(R.id.login_textview_item2).setSelected(false);
      // Under a Chinese locale with the phone tab shown, item1 is the phone tab, otherwise the
      // email tab; item2 is the reverse.
      if(RegionUtils.isChinese()
          && PreferenceHelper.getDefault().getBoolean("is_china_mainland_phone_login_show")) {
        secondTab.setTextColor(getResources().getColor(R.color.login_mode_select));
        firstTab.setTextColor(getResources().getColor(R.color.login_mode_not_select));
        // Switches the mode, resets the fields, then focuses the phone input after 100 ms; the
        // timer is bound to DESTROY like the one in onStart.
        loginMode = LOGIN_MODE_PHONE;
        applyLoginMode();
        Observable.timer(100L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<Long>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<Long>() {
                  @Override
                  public void accept(Long aLong) throws Exception {
                    focusEditText(phoneInput);
                  }
                });
        if(loginMode == LOGIN_MODE_PHONE && !DeviceUtils.isChinaLocale()) {
          // not supported
          ToastUtil.makeToastFromResource(this, R.string
              .login_view_waring_login_for_not_chinese, Toast.LENGTH_SHORT).show();
        }
        // Analytics event for picking phone login; the email branch logs tap_use_email.
        MobclickAgent.onEvent(this, "tap_use_phone");
      }else{
        secondTab.setTextColor(getResources().getColor(R.color.login_mode_not_select));
        firstTab.setTextColor(getResources().getColor(R.color.login_mode_select));
        loginMode = LOGIN_MODE_EMAIL;
        applyLoginMode();
        Observable.timer(100L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<Long>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<Long>() {
                  @Override
                  public void accept(Long aLong) throws Exception {
                    focusEditText(emailInput);
                  }
                });
        if(loginMode == LOGIN_MODE_PHONE && !DeviceUtils.isChinaLocale()) {
          // not supported
          ToastUtil.makeToastFromResource(this, R.string
              .login_view_waring_login_for_not_chinese, Toast.LENGTH_SHORT).show();
        }
        MobclickAgent.onEvent(this, "tap_use_email");
      }
      updateTipText(loginMode);

    } else if (view.getId() == R.id.login_textview_item2){
      if (!findViewById(R.id.login_textview_item2).isSelected()) {
        clearEditFocus(phoneInput);
      }
      findViewById(R.id.login_textview_item1).setSelected(false);
      findViewById(R.id.login_textview_item2).setSelected(true);
      // Under a Chinese region item2 is the email tab, otherwise the phone tab, the reverse of
      // item1.
      if(RegionUtils.isChinese()) {
        secondTab.setTextColor(getResources().getColor(R.color.login_mode_not_select));
        firstTab.setTextColor(getResources().getColor(R.color.login_mode_select));
        loginMode = LOGIN_MODE_EMAIL;
        applyLoginMode();
        Observable.timer(100L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<Long>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<Long>() {
                  @Override
                  public void accept(Long aLong) throws Exception {
                    focusEditText(emailInput);
                  }
                });
        if(loginMode == LOGIN_MODE_PHONE && !DeviceUtils.isChinaLocale()) {
          // not supported
          ToastUtil.makeToastFromResource(this, R.string
              .login_view_waring_login_for_not_chinese, Toast.LENGTH_SHORT).show();
        }
        MobclickAgent.onEvent(this, "tap_use_email");
      }else{
        secondTab.setTextColor(getResources().getColor(R.color.login_mode_select));
        firstTab.setTextColor(getResources().getColor(R.color.login_mode_not_select));
        // Switches to phone mode, resets the fields and focuses the phone input after 100 ms.
        loginMode = LOGIN_MODE_PHONE;
        applyLoginMode();
        Observable.timer(100L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<Long>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<Long>() {
                  @Override
                  public void accept(Long aLong) throws Exception {
                    focusEditText(phoneInput);
                  }
                });
        if(loginMode == LOGIN_MODE_PHONE && !DeviceUtils.isChinaLocale()) {
          // not supported
          ToastUtil.makeToastFromResource(this, R.string
              .login_view_waring_login_for_not_chinese, Toast.LENGTH_SHORT).show();
        }
        MobclickAgent.onEvent(this, "tap_use_phone");
      }
      updateTipText(loginMode);

    } else if (view.getId() == R.id.login_btn) {
      // Checked before showLoading, so without a network the button never enters its loading
      // state.
      if (!NetworkUtils.isNetworkAvailable(this)) {
        ToastUtil.makeToastFromResource(this, R.string.system_msg_no_network, Toast.LENGTH_SHORT).show();
        return;
      }
      // The loading state lasts until onUserInfoResult calls showContent.
      loginButton.showLoading();
      if(loginMode == LOGIN_MODE_PHONE) {
        // Sends the untrimmed field text, while the callback trims the same text before using it.
        AccountManager.getInstance()
                .requestVerifyCode(phoneInput.getText().toString(), 0);
      }else{
        AccountManager.getInstance()
                .requestVerifyCode(emailInput.getText().toString(), 0);
      }
    }
  }

  /** Implementation of AccountObserver class */
  class LoginCallback extends AccountObserver {

    public LoginCallback(Context context) {
      super(context);
    }

    @Override
    public void onUserInfoResult(int flag, boolean success, String oldPassword, String newPassword, String nickname) {
      loginButton.showContent();
      if (flag == 1300) {
        if(loginMode == LOGIN_MODE_PHONE) {
          AccountManager.getInstance().requestChangePassword(phoneInput.getText().toString().trim(), 0);
        }else{
          AccountManager.getInstance().requestChangePassword(emailInput.getText().toString().trim(), 0);
        }
      } else if (flag == 1301) {
        Intent intent = new Intent(LoginActivity.this, PasswordActivity.class);
        if(loginMode == LOGIN_MODE_PHONE) {
          intent.putExtra("account", phoneInput.getText().toString().trim());
          saveLoginType(6);
        }else{
          intent.putExtra("account", emailInput.getText().toString().trim());
          saveLoginType(7);
        }
        intent.putExtra("from_ac", getIntent().getIntExtra("from_ac", -1));
        intent.putExtra("isLogin", true);
        startActivity(intent);
      } else {
        String resultText = getString(R.string.server_user_info_can_not_conn_server) + "(" + flag + ")";
        ToastUtil.makeToastFromText(LoginActivity.this, resultText, Toast.LENGTH_SHORT).show();
      }
    }


    @Override
    public void onEmailBound(int result) {
      super.onEmailBound(result);
    }

    @Override
    public void onThirdPartBindResult(boolean success, int flag, int errorCode) {
      if (success) {
        if (errorCode == 0) {
          Intent intent = new Intent(LoginActivity.this, VerifyActivity.class);
          if(loginMode == LOGIN_MODE_PHONE) {
            saveLoginType(6);
            intent.putExtra("account", phoneInput.getText().toString().trim());
          }else{
            saveLoginType(7);
            intent.putExtra("account", emailInput.getText().toString().trim());
          }
          intent.putExtra("from_ac", getIntent().getIntExtra("from_ac", -1));
          intent.putExtra("isBinding", true);
          startActivity(intent);
        } else {
          LogUtils.error("onSendVerifyCodeResponse", "result code = " + errorCode);
          switch (errorCode) {
            case 1302:
              ToastUtil.makeToastFromResource(LoginActivity.this, R.string
                  .login_view_pls_input_valid_mobile, Toast.LENGTH_SHORT).show();
              break;
            case 1304:
              ToastUtil.makeToastFromResource(LoginActivity.this, R.string
                  .server_user_info_get_verify_code_too_frequently, Toast.LENGTH_SHORT).show();
              break;
            default:
              String resultText = getString(R.string.server_user_info_can_not_conn_server) + "(" + errorCode + ")";
              ToastUtil.makeToastFromText(LoginActivity.this, resultText, Toast.LENGTH_SHORT).show();
              break;
          }
        }
      } else {
        if (errorCode == 1302) {
          ToastUtil.makeToastFromResource(LoginActivity.this, R.string
              .login_view_pls_input_valid_mobile, Toast.LENGTH_SHORT).show();
        } else {
          String resultText = getString(R.string.server_user_info_can_not_conn_server) + "(" + errorCode + ")";
          ToastUtil.makeToastFromText(LoginActivity.this, resultText, Toast.LENGTH_SHORT).show();
        }
      }

    }
  }

}
