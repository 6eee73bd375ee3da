/*
 * Observer that turns each DataBridge account result into a call on one of its hook methods and,
 * for several successful outcomes, posts a LoginEvent on LegacyRxBus. Success needs the transport
 * result code 10000, and for most requests also a business result code of 0; a few requests check
 * only the transport code. The hook bodies are empty, so a subclass overrides the ones it needs,
 * while the bus events go out even when no hook is overridden. Extras such as "sign", "int_arg_1"
 * and "int_arg_2" are read from the bridge per request code.
 */
package com.calnefen.rydrawing.account;

import android.content.Context;

import com.calnefen.login.api.LoginEvent;
import com.calnefen.rydrawing.account.model.ThirdPartBindingInfo;
import com.calnefen.rydrawing.account.model.UserInfo;
import com.calnefen.rydrawing.servlet.DataBridge;
import com.calnefen.rydrawing.servlet.IObserver;

import app.data.model.LegacyRxBus;

import java.util.ArrayList;

public class AccountObserver implements IObserver {

    private Context appContext;

    public AccountObserver(Context context) {
        // Holding the application context rather than the passed one keeps this long-lived
        // observer from retaining an Activity.
        appContext = context.getApplicationContext();
    }

    public void onLoginResponse(boolean success, int errorCode) {

    }

    public void onSignUpResult(int errorCode) {

    }

    public void onPasswordLoginResult(boolean success, int errorCode) {

    }

    public void onBindResultWithSign(boolean success, String account, int errorCode) {

    }

    public void onPasswordResetResult(boolean success, int errorCode) {

    }

    /**
     * update passes the business result code as ret and the "int_arg_2" extra as errorCode.
     */
    public void onAvatarUploaded(int ret, int errorCode) {

    }

    public void onLogoutResult(int errorCode) {
    }

    public void onSignResult(boolean success, String account, int errorCode) {
    }

    public void onEmailBound(int errorCode) {
    }

    public void onSetNickResult(int errorCode) {
    }

    public void onLoginSucceeded() {
    }

    public void onLoggedOutState(boolean accountExisting) {
    }

    public void onAccountDeleted(int errorCode) {
    }

    public void onThirdPartBindResult(boolean success, int bindSource, int errorCode) {
    }

    public void onHasUserInfoResult(int errorCode, boolean hasUserInfo) {
    }

    public void onUpdatedUserInfoResult(int errorCode, UserInfo info) {
    }

    public void onLoginFailed(int errorCode, String errorMsg) {
    }

    public void onCurrentUserResult(int errorCode, UserInfo currentUserInfo) {
    }

    /**
     * array receives the "int_arg_1" extra from the bridge, not an array.
     */
    public void onCounterResult(int errorCode, int array) {
    }

    /**
     * update passes the "account" extra as userName and the "nick" extra as email; on transport
     * failure all three strings are null and errorCode is -1.
     */
    public void onUserInfoResult(int errorCode, boolean isExists, String userName, String email, String avatarPath) {
    }

    public void onSyncResult(int ret, String errorLog) {
    }

    public void onThirdPartBindingsResult(int errorCode, ArrayList<ThirdPartBindingInfo> infos) {

    }

    // A result code of 10000 means the request went through; LoginEvent type 100 reports a login, 102 a failed one.
    @Override
    public void update(DataBridge dataBridge) {
        // Codes not listed here reach the default branch and are dropped without calling any hook.
        switch (dataBridge.getRequestCode()) {
            case 30002:
                int loginResultCode = dataBridge.getResultCode();
                if (loginResultCode == 10000) {
                    // Only the transport code is checked, and it is passed as errorCode, so a
                    // success always reports 10000.
                    onLoginResponse(true, loginResultCode);
                } else {
                    onLoginResponse(false, loginResultCode);
                }
                break;
            case 30001:
                // Both codes must match; for example, result 10000 with business code 3 reports
                // failure with 3 and posts no event.
                if (dataBridge.getResultCode() == 10000 && dataBridge.getBusniessResultCode() == 0) {
                    onPasswordLoginResult(true, dataBridge.getBusniessResultCode());
                    LoginEvent loginEvent = new LoginEvent();
                    loginEvent.setLoginEventType(100);
                    LegacyRxBus.getInstance().post(loginEvent);
                } else {
                    onPasswordLoginResult(false, dataBridge.getBusniessResultCode());
                }
                break;

            case 30006:
                // The "sign" extra is read before branching so both the success and failure hooks
                // receive the account.
                String bindAccount = dataBridge.getStringExtra("sign");
                int bindRetCode = dataBridge.getResultCode();
                int bindErrorCode = dataBridge.getBusniessResultCode();
                if (bindRetCode == 10000 && bindErrorCode == 0) {
                    onBindResultWithSign(true, bindAccount, bindErrorCode);
                    int bindSourceValue = dataBridge.getIntExtra("int_arg_1", 0);
                    int bindStatusValue = dataBridge.getIntExtra("int_arg_2", 0);
                    // The login event is posted only if either extra is nonzero; with both missing
                    // they default to 0, so a successful bind alone posts nothing.
                    if (bindSourceValue != 0 || bindStatusValue != 0) {
                        LoginEvent loginEvent = new LoginEvent();
                        loginEvent.setLoginEventType(100);
                        LegacyRxBus.getInstance().post(loginEvent);
                    }
                } else {
                    onBindResultWithSign(false, bindAccount, bindErrorCode);
                }
                break;

            case 30009:
                // The "sign" value is read here but not passed on; the hook receives only the flag
                // and business code.
                dataBridge.getStringExtra("sign");
                int resetErrorCode = dataBridge.getBusniessResultCode();
                if (dataBridge.getResultCode() == 10000 && resetErrorCode == 0) {
                    onPasswordResetResult(true, resetErrorCode);
                    LoginEvent loginEvent = new LoginEvent();
                    loginEvent.setLoginEventType(100);
                    LegacyRxBus.getInstance().post(loginEvent);
                } else {
                    onPasswordResetResult(false, resetErrorCode);
                }
                break;

            case 30000:
                if (dataBridge.getResultCode() == 10000 &&
                        dataBridge.getBusniessResultCode() == 0) {
                    onLoginSucceeded();
                    LoginEvent loginEvent = new LoginEvent();
                    loginEvent.setLoginEventType(100);
                    LegacyRxBus.getInstance().post(loginEvent);
                } else {
                    // For example, result 10000 with business code 7 calls onLoginFailed(7, ...)
                    // and posts a type 102 event that carries errorCode 7.
                    onLoginFailed(dataBridge.getBusniessResultCode(), "login failed!!!");

                    LoginEvent loginEvent = new LoginEvent();
                    loginEvent.setLoginEventType(102);
                    loginEvent.setErrorCode(dataBridge.getBusniessResultCode());
                    LegacyRxBus.getInstance().post(loginEvent);
                }
                break;

            case 30010:
                if (dataBridge.getResultCode() == 10000) {
                    // The flag reflects only the transport code; the business code is ignored for
                    // this request.
                    onLoggedOutState(true);
                } else {
                    onLoggedOutState(false);
                }
                break;

            case 30020:
                String signValue = dataBridge.getStringExtra("sign");
                int bussinessCode = dataBridge.getBusniessResultCode();
                if (dataBridge.getResultCode() == 10000 && bussinessCode == 0) {
                    onSignResult(true, signValue, bussinessCode);
                } else {
                    onSignResult(false, signValue, bussinessCode);
                }
                break;

            case 30013:
                if (dataBridge.getResultCode() == 10000) {
                    // The real business code is dropped: success maps to 0 and any failure to
                    // -10000.
                    onEmailBound(0);
                } else {
                    onEmailBound(-10000);
                }
                break;
            case 50000:
                if (dataBridge.getResultCode() == 10000 &&
                        dataBridge.getBusniessResultCode() == 0) {
                    // A missing "has_user_info" extra defaults to true, so a success without it
                    // still posts a login event.
                    boolean hasUserInfo = dataBridge.getBooleanExtra("has_user_info", true);
                    onHasUserInfoResult(dataBridge.getBusniessResultCode(), hasUserInfo);
                    if (hasUserInfo) {
                        LoginEvent loginEvent = new LoginEvent();
                        loginEvent.setLoginEventType(100);
                        LegacyRxBus.getInstance().post(loginEvent);
                    }
                } else {
                    onHasUserInfoResult(dataBridge.getBusniessResultCode(), false);
                }
                break;
            case 30012:
                if (dataBridge.getResultCode() == 10000 &&
                        dataBridge.getBusniessResultCode() == 0) {
                    // Success always reports 0; a failure forwards the business code, which may
                    // also be 0 when only the transport code failed.
                    onSetNickResult(0);
                } else {
                    onSetNickResult(dataBridge.getBusniessResultCode());
                }
                break;
            case 50001:
                if (dataBridge.getResultCode() == 10000 &&
                        dataBridge.getBusniessResultCode() == 0) {
                    // Both branches make the same call, so the hook must read the codes itself to
                    // tell the outcomes apart.
                    onAvatarUploaded(dataBridge.getBusniessResultCode(), dataBridge.getIntExtra("int_arg_2", 0));
                } else {
                    onAvatarUploaded(dataBridge.getBusniessResultCode(), dataBridge.getIntExtra("int_arg_2", 0));
                }
                break;
            case 50002:
                if (dataBridge.getResultCode() == 10000 &&
                        dataBridge.getBusniessResultCode() == 0) {
                    onCounterResult(dataBridge.getBusniessResultCode(), dataBridge.getIntExtra("int_arg_1", 0));
                } else {
                    onCounterResult(dataBridge.getBusniessResultCode(), dataBridge.getIntExtra("int_arg_1", 0));
                }
                break;
            case 30007:
                if (dataBridge.getResultCode() != 10000) {
                    // The bridge extras are read only after a transport success; on failure the
                    // hook gets placeholder values.
                    onUserInfoResult(-1, false, null, null, null);
                } else {
                    String nickname = dataBridge.getStringExtra("nick");
                    String accountName = dataBridge.getStringExtra("account");
                    String imgPath = dataBridge.getStringExtra("icon");
                    // A missing "isExist" extra defaults to false.
                    onUserInfoResult(dataBridge.getBusniessResultCode(), dataBridge.getBooleanExtra("isExist",false), accountName, nickname, imgPath);
                }
                break;
            case 50003:
                if (dataBridge.getResultCode() == 10000 &&
                        dataBridge.getBusniessResultCode() == 0) {
                    // The bindings list is taken from the bridge only on full success; the failure
                    // branch passes null.
                    ArrayList<ThirdPartBindingInfo> bindingInfos = dataBridge.getParcelableArrayListExtra("infos");
                    onThirdPartBindingsResult(dataBridge.getBusniessResultCode(), bindingInfos);
                } else {
                    onThirdPartBindingsResult(dataBridge.getBusniessResultCode(), null);
                }
                break;
            case 30005:
                if (dataBridge.getResultCode() == 10000) {
                    // User data is read from AccountManager's cached state rather than from the
                    // bridge, so it reflects whatever that singleton holds now.
                    AccountManager accountManager = AccountManager.getInstance();
                    UserInfo userInfo = accountManager.getUserInfo();
                    onCurrentUserResult(dataBridge.getBusniessResultCode(), userInfo);
                } else {
                    onCurrentUserResult(dataBridge.getBusniessResultCode(), null);
                }
                break;

            case 30019:
                if (dataBridge.getResultCode() == 10000) {
                    // Both branches forward the business code unchanged, so the hook sees no
                    // success flag.
                    onAccountDeleted(dataBridge.getBusniessResultCode());
                } else {
                    onAccountDeleted(dataBridge.getBusniessResultCode());
                }
                break;
            case 30008:
                if (dataBridge.getResultCode() == 10000) {
                    // As with 30005, the updated user comes from AccountManager, not from the
                    // bridge extras.
                    AccountManager accountManager = AccountManager.getInstance();
                    UserInfo userInfo = accountManager.getUserInfo();
                    onUpdatedUserInfoResult(dataBridge.getBusniessResultCode(), userInfo);
                } else {
                    onUpdatedUserInfoResult(dataBridge.getBusniessResultCode(), null);
                }
                break;

            case 30003:
                // A missing "int_arg_2" extra yields -1 as the bind source.
                int source = dataBridge.getIntExtra("int_arg_2", -1);
                if (dataBridge.getResultCode() == 10000) {
                    onThirdPartBindResult(true, source, dataBridge.getBusniessResultCode());
                } else {
                    onThirdPartBindResult(false, source, dataBridge.getBusniessResultCode());
                }
                break;

            case 30004:
                if (dataBridge.getResultCode() != 10000) {
                    onSyncResult(10000, null);
                } else {
                    onSyncResult(0, null);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public int getActionCode() {
        return 1000;
    }
}
