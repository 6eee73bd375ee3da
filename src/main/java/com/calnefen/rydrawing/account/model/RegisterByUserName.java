package com.calnefen.rydrawing.account.model;

/**
 * Registration request body: the account, the encrypted password, the sign of a checked phone code
 * or the email's code, and the app's language.
 */
public class RegisterByUserName {

    private String username;

    private String password;

    private String sign;

    private String code;

    private String language;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
