package com.calnefen.rydrawing.account.model;

/**
 * Password reset request body: the account, the new encrypted password and the sign of the
 * checked code.
 */
public class ResetPassword {

    private String username;

    private String password;

    private String sign;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
