package com.calnefen.rydrawing.account.mvp.login;

/**
 * The sign-in entry in bind mode, opened after a third-party login whose account has no phone or
 * email yet ("from_ac" 102, "from_item" the platform's type): the user signs in or registers with a
 * phone or email, and the pending third-party profile is bound to that account on login
 * (AccountServlet). Leaving it drops the pending profile (LoginEntryActivity.onBackPressed).
 */
public class LoginBindEntryActivity extends LoginEntryActivity {
}
