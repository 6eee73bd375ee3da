/*
 * Translates account requests carried in a DataBridge into HTTP calls and turns their JSON replies
 * back into bridge results. request picks the endpoint and body from the bridge's request code and
 * its str_arg_ and int_arg_ extras. Along the way it gives phone accounts a "+86" prefix and
 * RSA-encrypts passwords, then hands the bridge and this servlet to AccountConnectClient. receive
 * reads the reply, stores the server's errorCode as the business result code and dispatches on the
 * same request code. Login-type replies go through handleLoginResponse, which may first bind a
 * pending third-party account and then stores the user in LoginHelper and AccountManager.
 */
package com.calnefen.rydrawing.account;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import app.util.DeviceUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.account.model.DeviceUpdateInfo;
import com.calnefen.rydrawing.account.model.RegisterByUserName;
import com.calnefen.rydrawing.account.model.ResetPassword;
import com.calnefen.rydrawing.account.model.ThirdPartBindingInfo;
import com.calnefen.rydrawing.account.model.ThirdPartLoginInfo;
import com.calnefen.rydrawing.account.model.User;
import com.calnefen.rydrawing.account.model.UserInfo;
import com.calnefen.rydrawing.account.network.AccountConnectClient;
import com.calnefen.rydrawing.base.AppGlobals;
import com.calnefen.rydrawing.servlet.BaseServlet;
import com.calnefen.rydrawing.servlet.CommonResponseBody;
import com.calnefen.rydrawing.servlet.DataBridge;
import com.calnefen.rydrawing.utils.EncryptUtils;
import com.calnefen.rydrawing.utils.RegionUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Response;

/**
 * Results reach callers in this class only through the inherited appWorker, always as message 1000
 * carrying the bridge.
 */
public class AccountServlet extends BaseServlet {
    public static final String TAG = "AccountServlet";
    /**
     * Key of the numeric status field that receive and the binding callback in handleLoginResponse
     * read with JSONObject.getInt.
     */
    protected static final String ERROR_CODE_KEY = "errorCode";
    /**
     * Prefix for every endpoint path. It is empty here, protected and not final, so URLs start
     * with the bare path unless it is reassigned.
     */
    protected String baseUrl = "";


    public AccountServlet() {

    }

    //处理登录成功后的响应
    void handleLoginResponse(String plainResult, final DataBridge bridge) {
        // Reads the reply to a login, registration, reset or third-party check. A nonzero
        // errorCode becomes the bridge's result code. Otherwise the returned user is completed,
        // optionally bound to a pending third-party account, and stored as the signed-in user.
        // This one Gson instance is shared with the binding callback below.
        final Gson gson = new Gson();
        CommonResponseBody responseBody = gson.fromJson(plainResult, CommonResponseBody.class);
        if (responseBody.getErrorCode() == 0) {
            UserInfo tempInfo;
            tempInfo = gson.fromJson(responseBody.getData(), UserInfo.class);

            // When there is no user in data, the caller learns it through has_user_info=false,
            // nothing is stored, and the result codes stay as receive left them.
            if (tempInfo == null) {
                bridge.putExtra("has_user_info", false);
                appWorker.sendMessage(1000, bridge);
                return;
            }

            // The stored phone keeps only the local part. "+8613800000000" becomes phone
            // "13800000000", with the full form kept in fullMobilePhone. Numbers with any other
            // prefix are left as returned.
            if (!TextUtils.isEmpty(tempInfo.getPhone()) && tempInfo.getPhone().startsWith("+86")) {
                tempInfo.setFullMobilePhone(tempInfo.getPhone());
                tempInfo.setPhone(tempInfo.getPhone().substring(3));
            }

            final AccountManager accountManager = AccountManager.getInstance();
            // The token comes from the bridge, not the reply. The password is the str_arg_2 extra,
            // which request read but never altered; it only encrypted its own copy.
            tempInfo.setToken(bridge.getToken());
            tempInfo.setPassword(bridge.getStringExtra("str_arg_2"));
            tempInfo.setUsername(tempInfo.getPhone());
            final UserInfo mUserInfo = tempInfo;
            ThirdPartLoginInfo info = accountManager.getThirdPartLoginInfo();

            // Collects profile fields returned by the binding call. It stays empty when no binding
            // runs, so the merge below changes nothing in that case.
            final UserInfo tempBindInfo = new UserInfo();
            // a pending third-party login is bound to the account that just signed in
            if (info != null && bridge.getRequestCode() != 50000) {
                // Request 50000 is itself the third-party check, so it never triggers a binding.
                // For other logins the pending info is tied to the new userId with bindingFlag 1
                // and posted.
                info.setUserId(mUserInfo.getUserId());
                info.setBindingFlag(1);

                // The user is published to LoginHelper before the binding call. It is withdrawn
                // again with setUserInfo(null) whenever the binding does not succeed.
                LoginHelper.setUserInfo(mUserInfo);

                // The result-code check after this block reads codes set inside these callbacks.
                // It therefore relies on them having run by the time sendPostRequestSync returns.
                AccountConnectClient.getInstance().sendPostRequestSync(new io.reactivex.functions.Consumer<Response<ResponseBody>>() {
                                                                           @Override
                                                                           public void accept(Response<ResponseBody> response) throws Exception {
                                                                               // result turns true only on HTTP 200 with errorCode
                                                                               // 0. Any other outcome, including a thrown parse
                                                                               // error, clears LoginHelper's user.
                                                                               boolean result = false;
                                                                               try {
                                                                                   int code = response.code();
                                                                                   // The business code is reset to 0 first, so a
                                                                                   // nonzero value afterwards can only come from this
                                                                                   // binding reply.
                                                                                   bridge.setBusniessResultCode(0);
                                                                                   if (code == 200) {
                                                                                       // 10000 marks a transport success and -10000 a
                                                                                       // failure; these are the same values receive tests
                                                                                       // before dispatching.
                                                                                       bridge.setResultCode(10000);
                                                                                       String plainResult = response.body().string();
                                                                                       LogUtils.debug(TAG, plainResult);
                                                                                       int errorCode = new JSONObject(plainResult).getInt(ERROR_CODE_KEY);
                                                                                       if (errorCode != 0) {
                                                                                           bridge.setBusniessResultCode(errorCode);
                                                                                       } else {
                                                                                           CommonResponseBody responseBody = gson.fromJson(plainResult, CommonResponseBody.class);
                                                                                           UserInfo tempInfo;
                                                                                           // Only non-empty profile fields are copied, so a
                                                                                           // binding reply with a blank nickname leaves the
                                                                                           // account's own nickname in place.
                                                                                           tempInfo = gson.fromJson(responseBody.getData(), UserInfo.class);
                                                                                           if (tempInfo != null) {
                                                                                               if (!TextUtils.isEmpty(tempInfo.getNickname())) {
                                                                                                   tempBindInfo.setNickname(tempInfo.getNickname());
                                                                                               }

                                                                                               if (!TextUtils.isEmpty(tempInfo.getPortraitMin())) {
                                                                                                   tempBindInfo.setPortraitMin(tempInfo.getPortraitMin());
                                                                                               }

                                                                                               if (!TextUtils.isEmpty(tempInfo.getPortraitMax())) {
                                                                                                   tempBindInfo.setPortraitMax(tempInfo.getPortraitMax());
                                                                                               }

                                                                                               if (!TextUtils.isEmpty(tempInfo.getSex())) {
                                                                                                   tempBindInfo.setSex(tempInfo.getSex());
                                                                                               }
                                                                                           } else {
                                                                                               // A missing data object still counts as success; the
                                                                                               // login then goes on with the account's own profile.
                                                                                               LogUtils.error(TAG, "bind info should not be null");
                                                                                           }
                                                                                           result = true;
                                                                                       }

                                                                                   } else {
                                                                                       bridge.setResultCode(-10000);
                                                                                   }
                                                                               } catch (Exception e) {
                                                                                   LogUtils.error(TAG, "request error" + e.getMessage());
                                                                                   bridge.setResultCode(-10000);
                                                                               }
                                                                               if (!result) {
                                                                                   LoginHelper.setUserInfo(null);
                                                                               }
                                                                           }
                                                                       },
                        new io.reactivex.functions.Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // Errors raised by the request itself mark the bridge failed and
                                // clear LoginHelper's user, just like a non-200 reply.
                                LogUtils.error(TAG, "request error:" + throwable.getMessage());
                                bridge.setResultCode(-10000);
                                LoginHelper.setUserInfo(null);
                            }
                        },
                        baseUrl + "/user/third/binding", info);
            }

            // Without a binding run, these codes are normally still those receive set: 10000, and
            // the errorCode 0 already checked above. In that case the login continues. After a
            // failed binding the caller is told and the user is not stored.
            if (bridge.getResultCode() != 10000
                    || bridge.getBusniessResultCode() != 0) {
                appWorker.sendMessage(1000, bridge);
                return;
            }

            // The binding profile wins over the login reply. If the binding returned nickname "A"
            // and the login reply "B", the stored nickname is "A".
            if (!TextUtils.isEmpty(tempBindInfo.getNickname())) {
                mUserInfo.setNickname(tempBindInfo.getNickname());
            }

            if (!TextUtils.isEmpty(tempBindInfo.getPortraitMin())) {
                mUserInfo.setPortraitMin(tempBindInfo.getPortraitMin());
            }

            if (!TextUtils.isEmpty(tempBindInfo.getPortraitMax())) {
                mUserInfo.setPortraitMax(tempBindInfo.getPortraitMax());
            }

            if (!TextUtils.isEmpty(tempBindInfo.getSex())) {
                mUserInfo.setSex(tempBindInfo.getSex());
            }

            // The avatar URL prefers the small portrait, then the large one. With neither set,
            // headUrl keeps whatever value came in the reply.
            if (!TextUtils.isEmpty(mUserInfo.getPortraitMin())) {
                mUserInfo.setHeadUrl(mUserInfo.getPortraitMin());
            } else if (!TextUtils.isEmpty(mUserInfo.getPortraitMax())) {
                mUserInfo.setHeadUrl(mUserInfo.getPortraitMax());
            }

            // Publishing again replaces the copy set before the binding with the merged profile.
            LoginHelper.setUserInfo(mUserInfo);
            // report the sign-in to analytics
            String loginSource = info != null ? info.getSourceText() : "";
            MobclickAgent.onProfileSignIn(loginSource, "" + mUserInfo.getUserId());

            // AccountManager is updated after LoginHelper. The token is then set again from the
            // stored user, which carries the bridge token.
            accountManager.onLoginSuccess(mUserInfo);
            AccountManager.getInstance().setToken(mUserInfo.getToken());

            appWorker.sendMessage(1000, bridge);
        } else {
            // On a rejected login the server's nonzero errorCode replaces the transport result
            // code 10000. The business code stays as receive parsed it.
            bridge.setResultCode(responseBody.getErrorCode());
            appWorker.sendMessage(1000, bridge);
        }
    }


    /**
     * Builds and sends one request per request code. The str_arg_1..3 and int_arg_1..2 extras mean
     * different things in each branch, as read there. Codes with no branch send nothing and only
     * log.
     */
    @Override
    public void request(DataBridge bridge) {
        // A null bridge is ignored silently, since every branch reads its extras.
        if (bridge == null) {
            return;
        }

        String url = null;
        switch (bridge.getRequestCode()) {
            case 30003:
                // 获取验证码
                url = baseUrl + "/auth/phone/code/obtain?";
                // mode picks the type parameter: 0, 1 or 6 send type=1, and 2, 3 or 7 send type=2.
                // Any other value, including the default -1, sends no type.
                int mode = bridge.getIntExtra("int_arg_2", -1);
                String loginInfo = bridge.getStringExtra("str_arg_1");

                // Input that is not an email is treated as a phone. "13800000000" becomes
                // "+8613800000000", while a value already starting with "+" is kept. It is then
                // encrypted with the URL-safe RSA variant so it can go straight into the query.
                if (!DeviceUtils.isEmail(loginInfo)) {
                    if (!loginInfo.startsWith("+")) {
                        loginInfo = "+86" + loginInfo;
                    }
                    loginInfo = EncryptUtils.encryptRsaUrlSafe(loginInfo, "MIGfMA0GCSjDNNw2MHJTMUSUN2SGKXIAaSTIkCRO4ekoCkktnQ5r2Bffnyz+5WuIdBO9413wiAuu0HAtezmbLw+r7z6HKG6A0ck6XOZ/eoql3ReeJigu7xFN/I+xiMaMV76/slto7TdoeFUaWE1BOgJUF7hf2aBpFR4UDMYwLhZIvl2kg6CcNBVy5UcfwW3cBz++AZUn+QRqnPSCWVIGLYIX");

                    //手机验证码
                    try {
                        url += "phone=" + loginInfo;

                        switch (mode) {
                            case 0:
                            case 1:
                            case 6:
                                url += "&type=1";
                                break;
                            case 2:
                            case 3:
                            case 7:
                                url += "&type=2";
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        LogUtils.error(TAG, "REQUEST_CODE_REGISTER_GET_VERIFY_CODE:" + e.getMessage());
                    }
                } else {
                    //邮箱验证码
                    url = baseUrl + "/auth/email/code/obtain?";
                    url += "email=" + loginInfo;
                    url += "&language=" + RegionUtils.getLanguage();
                }

                AccountConnectClient.getInstance().sendGetRequest(url, bridge, this);
                break;

            case 30001:
            case 30002:
                // 注册
                url = baseUrl + "/auth/account/register";
                // str_arg_1 is the account and str_arg_2 the plain password. str_arg_3 goes out
                // below as either sign or code.
                String username = bridge.getStringExtra("str_arg_1");
                String password = bridge.getStringExtra("str_arg_2");
                String sign = bridge.getStringExtra("str_arg_3");

                RegisterByUserName registerByUserName = new RegisterByUserName();
                registerByUserName.setUsername(username);

                // The same +86 rule as the code request applies. The model gets the prefixed form,
                // while the local username keeps the raw input for the phone test below.
                if (!DeviceUtils.isEmail(username)) {
                    if (!username.startsWith("+")) {
                        registerByUserName.setUsername("+86" + username);
                    }
                }
                // The password is sent only in RSA-encrypted form, using the same embedded public
                // key as the other branches.
                registerByUserName.setPassword(EncryptUtils.encryptRsa(password,
                        "MIGfMA0GCSjDNNw2MHJTMUSUN2SGKXIAaSTIkCRO4ekoCkktnQ5r2Bffnyz+5WuIdBO9413wiAuu0HAtezmbLw+r7z6HKG6A0ck6XOZ/eoql3ReeJigu7xFN/I+xiMaMV76/slto7TdoeFUaWE1BOgJUF7hf2aBpFR4UDMYwLhZIvl2kg6CcNBVy5UcfwW3cBz++AZUn+QRqnPSCWVIGLYIX"));

                // Phone registrations send str_arg_3 in the sign field; all others send it in the
                // code field.
                if (DeviceUtils.isPhoneNumber(username)) {
                    registerByUserName.setSign(sign);
                } else {
                    registerByUserName.setCode(sign);
                }
                registerByUserName.setLanguage(RegionUtils.getLanguage());
                AccountConnectClient.getInstance().sendPostRequest(url, bridge, registerByUserName, this);
                break;

            case 30000:
                //密码验证登录
                url = baseUrl + "/auth/account/login";

                String username1 = bridge.getStringExtra("str_arg_1");
                String password1 = bridge.getStringExtra("str_arg_2");

                // Only int_arg_1 == 5 switches to the code-login endpoint. Any other value,
                // including the default 4, takes the password path.
                int type = bridge.getIntExtra("int_arg_1", 4);

                User user = new User();
                // type 5 logs in with a verification code instead of a password
                if (type == 5) {
                    url = baseUrl + "/auth/code/login";
                    // The code is sent unencrypted; only passwords go through RSA.
                    user.setCode(password1);
                } else {
                    user.setPassword(EncryptUtils.encryptRsa(password1,
                            "MIGfMA0GCSjDNNw2MHJTMUSUN2SGKXIAaSTIkCRO4ekoCkktnQ5r2Bffnyz+5WuIdBO9413wiAuu0HAtezmbLw+r7z6HKG6A0ck6XOZ/eoql3ReeJigu7xFN/I+xiMaMV76/slto7TdoeFUaWE1BOgJUF7hf2aBpFR4UDMYwLhZIvl2kg6CcNBVy5UcfwW3cBz++AZUn+QRqnPSCWVIGLYIX"));
                }

                if (!DeviceUtils.isEmail(username1)) {
                    if (!username1.startsWith("+")) {
                        username1 = "+86" + username1;
                    }
                    user.setUsername(username1);
                } else {
                    user.setUsername(username1.trim().toLowerCase());
                }

                AccountConnectClient.getInstance().sendPostRequest(url, bridge, user, this);
                break;
            //手机/邮箱验证码登录
            case 30015:
                url = baseUrl + "/auth/phone/code/login";

                String phone2 = bridge.getStringExtra("str_arg_1");
                String code = bridge.getStringExtra("str_arg_2");

                JSONObject obj = new JSONObject();
                // Here a recognized phone number is always prefixed, with no check for a leading
                // "+". Anything else is trimmed and lower-cased like an email.
                if (DeviceUtils.isPhoneNumber(phone2)) {
                    phone2 = "+86" + phone2;
                } else {
                    phone2 = phone2.trim().toLowerCase();
                }
                try {
                    obj.put("code", code);
                    obj.put("phone", phone2);
                } catch (Exception e) {
                    LogUtils.error("TAG", "REQUEST_CODE_UPDATE_USER_INFO : " + e.getMessage());
                }
                // The body goes as a JSON string rather than a model object; sendPostRequest is
                // called with both forms in this class.
                AccountConnectClient.getInstance().sendPostRequest(url, bridge, obj.toString(), this);
                break;

            case 30004:
                // 退出登录
                url = baseUrl + "/user/logout";
                // Logout is sent as DELETE with an empty body.
                AccountConnectClient.getInstance().sendDeleteRequest(url, bridge, "", this);
                break;
            case 30005:
                // 获取用户信息
                url = baseUrl + "/user/info";
                AccountConnectClient.getInstance().sendGetRequest(url, bridge, this);
                break;
            case 30006:
                // 校验验证码
                url = baseUrl + "/auth/phone/code/check?";

                String phone1 = bridge.getStringExtra("str_arg_1");
                String verifycode = bridge.getStringExtra("str_arg_2");

                int identify = bridge.getIntExtra("int_arg_1", 0);
                int intType = bridge.getIntExtra("int_arg_2", -1);

                // Phones are URL-encoded because they carry a "+": "+8613800000000" is sent as
                // "%2B8613800000000".
                if (!DeviceUtils.isEmail(phone1)) {

                    if (!phone1.startsWith("+")) {
                        phone1 = "+86" + phone1;
                    }
                    try {

                        if (identify == 1) {
                            url += "phone=" + URLEncoder.encode(phone1, "UTF-8");
                        } else {
                            url += "phone=" + URLEncoder.encode(phone1, "UTF-8");
                        }

                        // intType 0 checks the code with type=1, and 1 or 2 with type=2. Any other
                        // value, including the default -1, adds neither code nor type.
                        switch (intType) {
                            case 0:
                                url += "&code=" + verifycode;
                                url += "&type=1";
                                break;
                            case 1:
                            case 2:
                                url += "&code=" + verifycode;
                                url += "&type=2";
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        LogUtils.error(TAG, "REQUEST_CODE_CHECK_VERIFY_CODE:" + e.getMessage());
                    }


                } else {
                    // Emails use their own check endpoint, with the address and code appended as
                    // given.
                    url = baseUrl + "/auth/email/code/check?";
                    url += "email=" + phone1;
                    url += "&code=" + verifycode;
                }
                AccountConnectClient.getInstance().sendGetRequest(url, bridge, this);
                break;

            case 30007:
                //检查账号是否存在
                String username2 = bridge.getStringExtra("str_arg_1");
                // The same +86 rule applies. The name is URL-encoded into the query, so "+86…"
                // travels as "%2B86…".
                if (!DeviceUtils.isEmail(username2) && !username2.startsWith("+")) {
                    username2 = "+86" + username2;
                }
                try {
                    url = baseUrl + "/auth/register/check?";
                    url += "username=" + URLEncoder.encode(username2, "UTF-8");
                } catch (Exception e) {
                }
                AccountConnectClient.getInstance().sendGetRequest(url, bridge, this);
                break;

            case 30008:
                // 修改用户信息
                url = baseUrl + "/user/info/update";
                // The body carries only nickName and sex. receive parses the reply like a profile
                // fetch and replaces the stored user with it.
                String headerImg = bridge.getStringExtra("str_arg_1");
                String nickName = bridge.getStringExtra("str_arg_2");
                String sex = bridge.getStringExtra("str_arg_3");
                JSONObject obj5 = new JSONObject();

                try {
                    obj5.put("nickName", nickName);
                    obj5.put("sex", sex);
                } catch (Exception e) {
                    LogUtils.error("TAG", "REQUEST_CODE_UPDATE_USER_INFO : " + e.getMessage());
                }
                // Profile updates go out as PUT with the JSON string body.
                AccountConnectClient.getInstance().sendPutRequest(url, bridge, obj5.toString(), this);
                break;

            case 30010:
                // 上传头像：只拼接地址，不发送请求
                url = baseUrl + "user/portrait";
                String headerImgPath = bridge.getStringExtra("str_arg_1");
                String token = bridge.getStringExtra("str_arg_2");
                break;


            case 30019:
                // 发送激活邮箱的邮件
                url = baseUrl + "/user/email/activation/send?";
                url += "language=" + RegionUtils.getLanguage();
                AccountConnectClient.getInstance().sendGetRequest(url, bridge, this);
                break;

            case 30011:
                // 验证用户手机号是否已经绑定过账户
                url = baseUrl + "/user/checkMobilePhoneBind";
                // int_arg_1 == 1 marks str_arg_1 as an email, checked at another endpoint without
                // the +86 prefix. Any other value checks a mobile phone.
                int data = bridge.getIntExtra("int_arg_1", 0);
                String phoneNumber = bridge.getStringExtra("str_arg_1");
                JSONObject params = new JSONObject();
                if (data != 1 && !phoneNumber.startsWith("+")) {
                    phoneNumber = "+86" + phoneNumber;
                }
                try {
                    if (data == 1) {
                        url = baseUrl + "/user/checkEmailBind";
                        params.put("email", phoneNumber);
                    } else {
                        params.put("mobilePhone", phoneNumber);
                    }
                    // The signed-in user's id from AccountManager goes into the body, so a stored
                    // user is expected here.
                    params.put("userId", AccountManager.getInstance().getUserInfo().getUserId());
                } catch (Exception e) {
                }
                AccountConnectClient.getInstance().sendPostRequest(url, bridge, params.toString(), this);
                break;
            case 30013:
                // 意见反馈
                url = baseUrl + "/auth/feedback";
                String content = bridge.getStringExtra("str_arg_1");
                JSONObject params1 = new JSONObject();
                try {
                    params1.put("content", content);
                    // The feedback carries the app's version name from the application context.
                    // Request 30017 posts the same endpoint without it.
                    params1.put("version", DeviceUtils.getVersionName(AppGlobals.getAppContext()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                AccountConnectClient.getInstance().sendPostRequest(url, bridge, params1.toString(), this);
                break;
            case 30012:
                //绑定新的邮箱/手机号
                url = baseUrl + "/user/account/rebind";
                String original = bridge.getStringExtra("str_arg_1");       //原有账号
                String username3 = bridge.getStringExtra("str_arg_2");      //需要绑定的账号
                // When the new account is a phone, both the old and new values get +86 if it is
                // missing. For an email neither is touched, and a null original is left out of the
                // body.
                if (!DeviceUtils.isEmail(username3)) {
                    if (original != null && !original.startsWith("+")) {
                        original = "+86" + original;
                    }
                    if (!username3.startsWith("+")) {
                        username3 = "+86" + username3;
                    }
                }
                String code3 = bridge.getStringExtra("str_arg_3");          //验证码
                JSONObject params2 = new JSONObject();
                try {
                    if (original != null) {
                        params2.put("original", original);
                    }
                    params2.put("username", username3);
                    params2.put("code", code3);
                } catch (Exception e) {
                    Log.e(TAG, "REQUEST_CODE_CHANGE_BINDING :" + e.getMessage());
                }
                AccountConnectClient.getInstance().sendPostRequest(url, bridge, params2.toString(), this);
                break;
            case 30040:
                // 上传设备信息
                url = baseUrl + "/user/deviceInfo/upload";
                // str_arg_1 and str_arg_2 are stored as padsn and padVersion. The OS version and
                // model come from the running device.
                String padsn = bridge.getStringExtra("str_arg_1");
                String versionName = bridge.getStringExtra("str_arg_2");
                DeviceUpdateInfo updateDeviceInfo = new DeviceUpdateInfo();
                updateDeviceInfo.setPadsn(padsn);
                updateDeviceInfo.setPadVersion(versionName);
                updateDeviceInfo.setOsType("android");
                updateDeviceInfo.setOsVersion(Build.VERSION.RELEASE);
                updateDeviceInfo.setPhoneType(Build.MODEL);
                AccountConnectClient.getInstance().sendPostRequest(url, bridge, updateDeviceInfo, this);
                break;
            case 30020:
                // 重置密码前校验验证码
                url = baseUrl + "/auth/password/reset/verify";
                String account = bridge.getStringExtra("str_arg_1");       //账号
                String code4 = bridge.getStringExtra("str_arg_2");      //验证码
                // The same +86 rule applies. The body pairs the account with the entered code.
                if (!DeviceUtils.isEmail(account) && !account.startsWith("+")) {
                    account = "+86" + account;
                }
                JSONObject params3 = new JSONObject();
                try {
                    params3.put("code", code4);
                    params3.put("username", account);
                } catch (Exception e) {
                    LogUtils.error("TAG", "REQUEST_CODE_RESET_PASSWORD_CHECK_VERIFY_CODE : " + e.getMessage());
                }
                AccountConnectClient.getInstance().sendPostRequest(url, bridge, params3.toString(), this);
                break;
            case 30009:
                //重置密码
                url = baseUrl + "/auth/password/reset";
                String account1 = bridge.getStringExtra("str_arg_1");     //账号
                // The account gets the +86 rule before it goes into the reset model.
                if (!DeviceUtils.isEmail(account1) && !account1.startsWith("+")) {
                    account1 = "+86" + account1;
                }
                String password3 = bridge.getStringExtra("str_arg_2");    //密码
                String code5 = bridge.getStringExtra("str_arg_3");        //验证码
                ResetPassword resetPassword = new ResetPassword();
                resetPassword.setPassword(EncryptUtils.encryptRsa(password3, "MIGfMA0GCSjDNNw2MHJTMUSUN2SGKXIAaSTIkCRO4ekoCkktnQ5r2Bffnyz+5WuIdBO9413wiAuu0HAtezmbLw+r7z6HKG6A0ck6XOZ/eoql3ReeJigu7xFN/I+xiMaMV76/slto7TdoeFUaWE1BOgJUF7hf2aBpFR4UDMYwLhZIvl2kg6CcNBVy5UcfwW3cBz++AZUn+QRqnPSCWVIGLYIX"));
                // str_arg_3 goes in the sign field and the new password is RSA-encrypted. receive
                // treats the reply like a login.
                resetPassword.setSign(code5);
                resetPassword.setUsername(account1);
                AccountConnectClient.getInstance().sendPostRequest(url, bridge, resetPassword, this);
                break;
            case 50000:
                // 第三方登录：检查第三方账号是否已绑定
                url = baseUrl + "/auth/third/checkBinding";
                String id = bridge.getStringExtra("str_arg_1");
                String name = bridge.getStringExtra("str_arg_2");
                String headUrl = bridge.getStringExtra("str_arg_3");
                int sex1 = bridge.getIntExtra("int_arg_1", 0);
                int source1 = bridge.getIntExtra("int_arg_2", 0);
                // The third-party profile is posted as given. receive treats the reply as a login,
                // and handleLoginResponse skips its binding step for this code.
                ThirdPartLoginInfo thirdPartLoginInfo = new ThirdPartLoginInfo();
                thirdPartLoginInfo.setUid(id);
                thirdPartLoginInfo.setNickname(name);
                thirdPartLoginInfo.setHeadImgUrl(headUrl);
                thirdPartLoginInfo.setSex(sex1);
                thirdPartLoginInfo.setSource(source1);
                AccountConnectClient.getInstance().sendPostRequest(url, bridge, thirdPartLoginInfo, this);
                break;
            case 50001:
                // 绑定第三方账号
                url = baseUrl + "/user/third/binding";
                String uid = bridge.getStringExtra("str_arg_1");
                String nickName2 = bridge.getStringExtra("str_arg_2");
                String headUrl2 = bridge.getStringExtra("str_arg_3");
                int sex2 = bridge.getIntExtra("int_arg_1", 0);
                int source2 = bridge.getIntExtra("int_arg_2", 0);
                AccountManager accountManager2 = AccountManager.getInstance();
                ThirdPartLoginInfo bindingThirdPartInfo = new ThirdPartLoginInfo();
                // The binding is attached to the signed-in user's id, so AccountManager must
                // already hold a user.
                bindingThirdPartInfo.setUserId(accountManager2.getUserInfo().getUserId());
                bindingThirdPartInfo.setUid(uid);
                bindingThirdPartInfo.setNickname(nickName2);
                bindingThirdPartInfo.setHeadImgUrl(headUrl2);
                bindingThirdPartInfo.setSex(sex2);
                bindingThirdPartInfo.setSource(source2);
                AccountConnectClient.getInstance().sendPostRequest(url, bridge, bindingThirdPartInfo, this);
                break;
            case 50002:
                // 解绑第三方账号
                url = baseUrl + "/user/third/unbinding";
                int source3 = bridge.getIntExtra("int_arg_1", 0);
                String uid3 = bridge.getStringExtra("str_arg_1");
                // Only source and uid identify the binding to remove.
                ThirdPartLoginInfo unBindingThirdPartInfo = new ThirdPartLoginInfo();
                unBindingThirdPartInfo.setSource(source3);
                unBindingThirdPartInfo.setUid(uid3);
                AccountConnectClient.getInstance().sendPostRequest(url, bridge, unBindingThirdPartInfo, this);
                break;
            case 50003:
                // 已绑定的第三方账号列表
                url = baseUrl + "/user/third/bindingList";
                AccountConnectClient.getInstance().sendGetRequest(url, bridge, this);
                break;

            case 30016:
                //换票
                url = baseUrl + "/user/token/refresh";
                AccountConnectClient.getInstance().sendGetRequest(url, bridge, this);
                break;
            case 30017:
                // 意见反馈（不带版本号）
                url = baseUrl + "/auth/feedback";
                String content1 = bridge.getStringExtra("str_arg_1");
                JSONObject params4 = new JSONObject();
                try {
                    params4.put("content", content1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                AccountConnectClient.getInstance().sendPostRequest(url, bridge, params4.toString(), this);
                break;
            default:
                break;
        }
        // url stays null for codes that no branch handles.
        LogUtils.debug("AccountServlet.request:", url);
        LogUtils.debug("AccountServlet.request", "request code :" + bridge.getRequestCode());
    }

    /**
     * Passes any transport result other than 10000 straight to the caller. Otherwise the reply's
     * errorCode becomes the business result code, and the request code decides how the body is
     * read.
     */
    @Override
    public void receive(DataBridge bridge) {
        if (bridge.getResultCode() != 10000) {
            appWorker.sendMessage(1000, bridge);
            return;
        }

        String plainResult = bridge.getPlainResult();

        // -1 survives only in this local when the body is not JSON or lacks errorCode; the
        // bridge's business code is then left unchanged.
        int error_code = -1;
        try {
            error_code = new JSONObject(plainResult).getInt(ERROR_CODE_KEY);

            bridge.setBusniessResultCode(error_code);
            LogUtils.error(TAG, "request code :" + bridge.getRequestCode() + " , error_code : " + error_code);
        } catch (Exception e) {
            LogUtils.error(TAG, e.getMessage());
        }

        switch (bridge.getRequestCode()) {
            case 30000:
            case 30001:
            case 30002:
            case 30009:
            case 30015:
            case 50000:
                // 登录、注册、重置密码及第三方登录的响应都返回用户信息
                handleLoginResponse(plainResult, bridge);
                break;
            // These replies need no parsing beyond the business code already set above.
            case 30003:
            case 30004:
            case 30013:
            case 30018:
            case 30019:
            case 50001:
            case 50002:
            case 30011:
            case 30017:
            case 30040:
                appWorker.sendMessage(1000, bridge);
                break;
            case 30007:

                //检查账号是否存在
                try {
                    Gson gson2 = new Gson();
                    CommonResponseBody commonResponseBody2 = gson2.fromJson(plainResult, CommonResponseBody.class);
                    // 1301 sets isExist to true and passes the account's small portrait back as
                    // icon. 1300 sets isExist to false. Any other code marks the request failed
                    // with -10000.
                    if (commonResponseBody2.getErrorCode() == 1301) {
                        bridge.putExtra("isExist", true);
                        UserInfo userInfo = gson2.fromJson(commonResponseBody2.getData(), UserInfo.class);
                        if (userInfo != null && userInfo.getPortraitMin() != null) {
                            bridge.putExtra("icon", userInfo.getPortraitMin());
                        }
                    } else if (commonResponseBody2.getErrorCode() == 1300) {
                        bridge.putExtra("isExist", false);
                    } else {
                        bridge.setResultCode(-10000);
                    }

                } catch (Exception e) {
                    // A malformed body is only logged, and the bridge is still forwarded.
                    LogUtils.error(TAG, "REQUEST_CODE_CHECK_USERNAME_AVALIABLE:" + e.getMessage());
                }
                appWorker.sendMessage(1000, bridge);
                break;


            // A profile fetch and a profile update both return the full user, which replaces the
            // stored one.
            case 30005:
            case 30008:
                try {
                    Gson gson5 = new Gson();
                    CommonResponseBody commonResponseBody5 = gson5.fromJson(plainResult, CommonResponseBody.class);
                    if (commonResponseBody5.getErrorCode() == 0) {
                        UserInfo userInfo = gson5.fromJson(commonResponseBody5.getData(), UserInfo.class);
                        if (userInfo != null) {
                            // The avatar choice tests for null, not emptiness, so an empty
                            // portraitMin still wins over a set portraitMax.
                            if (userInfo.getPortraitMin() != null) {
                                userInfo.setHeadUrl(userInfo.getPortraitMin());
                            } else if (userInfo.getPortraitMax() != null) {
                                userInfo.setHeadUrl(userInfo.getPortraitMax());
                            }

                            // Phones are kept local, with the full form alongside.
                            // "+8613800000000" gives phone "13800000000", while "13800000000"
                            // gives full "+8613800000000".
                            if (!TextUtils.isEmpty(userInfo.getPhone())) {
                                if (userInfo.getPhone().startsWith("+86")) {
                                    userInfo.setFullMobilePhone(userInfo.getPhone());
                                    userInfo.setPhone(userInfo.getPhone().substring(3));
                                } else {
                                    userInfo.setFullMobilePhone("+86" + userInfo.getPhone());
                                }
                            }

                            // Blank password and token fields fall back to the stored user's
                            // values, so a fetch keeps the current session token. This reads the
                            // stored user, and any exception here is caught and only logged.
                            UserInfo userInfo1 = AccountManager.getInstance().getUserInfo();
                            userInfo.setPassword(TextUtils.isEmpty(userInfo.getPassword()) ? userInfo1.getPassword() : userInfo.getPassword());
                            userInfo.setToken(TextUtils.isEmpty(userInfo.getToken()) ? userInfo1.getToken() : userInfo.getToken());
                            userInfo.setUsername(userInfo.getPhone());
                            AccountManager.getInstance().setUserInfo(userInfo);
                        }
                    }
                } catch (Exception e) {
                    LogUtils.error(TAG, "REQUEST_CODE_UPDATE_USER_INFO : " + e.getMessage());
                }
                appWorker.sendMessage(1000, bridge);
                break;

            case 30006:
            case 30020:
                // 验证码校验通过后返回 sign
                Gson gson8 = new Gson();
                CommonResponseBody commonResponseBody8 = gson8.fromJson(plainResult, CommonResponseBody.class);
                if (commonResponseBody8.getErrorCode() == 0) {
                    try {
                        // The sign is read from the data object with a null default, so a reply
                        // without one puts a null sign extra.
                        bridge.putExtra("sign",
                                new JSONObject(commonResponseBody8.getData().toString()).optString("sign", null));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The business code is set again from the same errorCode, this time as parsed by
                // Gson.
                bridge.setBusniessResultCode(commonResponseBody8.getErrorCode());
                appWorker.sendMessage(1000, bridge);
                break;

            case 30012:
                //修改绑定手机号：成功后更新本地保存的账号
                if (error_code == 0) {
                    // Uses the raw str_arg_2 extra, not the prefixed copy built in request.
                    // "+8613800000000" is split into phone and full form, while "13800000000" is
                    // stored as phone with "+86" added for the full form. An email leaves the
                    // stored user unchanged before it is saved again.
                    String newAccount = bridge.getStringExtra("str_arg_2");
                    AccountManager accountManager3 = AccountManager.getInstance();
                    UserInfo currentUserInfo = accountManager3.getUserInfo();
                    if (newAccount.startsWith("+86")) {
                        currentUserInfo.setFullMobilePhone(newAccount);
                        currentUserInfo.setPhone(newAccount.substring(3));
                    } else if (!DeviceUtils.isEmail(newAccount)) {
                        currentUserInfo.setPhone(newAccount);
                        currentUserInfo.setFullMobilePhone("+86" + newAccount);
                    }
                    accountManager3.setUserInfo(currentUserInfo);
                }
                appWorker.sendMessage(1000, bridge);
                break;

            case 50003:
                try {
                    Gson gson7 = new Gson();
                    CommonResponseBody commonResponseBody7 = gson7.fromJson(plainResult, CommonResponseBody.class);
                    if (commonResponseBody7.getErrorCode() == 0) {
                        // The bound accounts sit under data.userInfos and are handed back as the
                        // parcelable list "infos". A parse failure marks the request -10000 but
                        // still forwards the bridge.
                        JSONObject jsonObject = new JSONObject(commonResponseBody7.getData().toString());
                        String array;
                        array = jsonObject.getJSONArray("userInfos").toString();
                        ArrayList<ThirdPartBindingInfo> bindingThirdPartInfo = gson7.fromJson(array, new TypeToken<ArrayList<ThirdPartBindingInfo>>() {
                        }.getType());
                        if (bindingThirdPartInfo != null) {
                            LogUtils.debug(TAG, "bind account size :" + bindingThirdPartInfo.size());
                            bridge.putParcelableArrayListExtra("infos", bindingThirdPartInfo);
                        }
                    }
                    appWorker.sendMessage(1000, bridge);
                } catch (Exception e) {
                    LogUtils.error("REQUEST_CODE_CHANGE_TICKET", e.getMessage());
                    bridge.setResultCode(-10000);
                    appWorker.sendMessage(1000, bridge);
                }
                break;
            case 30016:
                try {
                    Gson gson9 = new Gson();
                    CommonResponseBody commonResponseBody9 = gson9.fromJson(plainResult, CommonResponseBody.class);
                    if (commonResponseBody9.getErrorCode() == 0) {
                        UserInfo userInfo = gson9.fromJson(commonResponseBody9.getData(), UserInfo.class);
                        if (userInfo != null) {
                            // The stored token is replaced only by a non-empty refreshed one. A
                            // nonzero errorCode forwards the bridge without touching it.
                            String newToken = userInfo.getToken();
                            if (!TextUtils.isEmpty(newToken)) {
                                AccountManager.getInstance().setToken(newToken);
                                LogUtils.debug("token", "token refreshed");
                            }
                        }
                    }
                    appWorker.sendMessage(1000, bridge);
                } catch (Exception e) {
                    LogUtils.error("REQUEST_CODE_CHANGE_TICKET", e.getMessage());
                }
                break;

            default:
                break;
        }

        LogUtils.debug("AccountServlet.response", "request code :" + bridge.getRequestCode());
    }
}
