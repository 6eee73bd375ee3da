/*
 * Reuses the phone login form for email addresses, overriding only the input type, texts,
 * validation and length limit while the parent keeps the screen logic.
 */
package com.calnefen.rydrawing.account.mvp.login;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.inputmethod.EditorInfo;

import app.util.DeviceUtils;
import com.calnefen.rydrawing.login.R;

public class EmailLoginFragment extends PhoneLoginFragment {
    public static EmailLoginFragment newInstance(int fromAccount, int fromItem) {
        return newInstance(fromAccount, "", fromItem);
    }

    /**
     * Stores the arguments under from_ac, account and from_item. A fromItem of 0 is saved as 7, so
     * newInstance(1, 0) yields from_item 7 and an empty account.
     */
    public static EmailLoginFragment newInstance(int fromAc,
            String email, int fromItem) {
        EmailLoginFragment fragment = new EmailLoginFragment();

        Bundle args = new Bundle();
        args.putInt("from_ac",
                fromAc);
        args.putString("account", email);
        args.putInt("from_item",
                (fromItem == 0)
                        ? 7 : fromItem);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getInputType() {
        // A plain text field with no email variation flag added.
        return EditorInfo.TYPE_CLASS_TEXT;
    }

    @Override
    protected int getButtonTextRes() {
        return R.string.login_view_next;
    }

    @Override
    protected int getBindTitleRes() {
        return R.string.login_view_email_bind;
    }

    @Override
    protected int getTitleRes() {
        return R.string.login_view_email_login;
    }

    @Override
    protected int getTipsRes() {
        return R.string.server_user_info_varify_email_address;
    }

    @Override
    protected int getHintRes() {
        return R.string.login_view_enter_email;
    }

    @Override
    protected boolean isAccountValid(String email) {
        // Whether the account passes is decided entirely by DeviceUtils.isEmail.
        return DeviceUtils.isEmail(email);
    }

    @Override
    protected InputFilter[] getInputFilters() {
        // Caps input at 100 characters; the filter cuts off longer typed or pasted text.
        return new InputFilter[]{new InputFilter.LengthFilter(100)};
    }
}
