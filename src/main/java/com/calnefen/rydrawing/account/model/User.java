package com.calnefen.rydrawing.account.model;

/**
 * Login request body: the account (phone with country code, or email) and either the encrypted
 * password or the verification code.
 */
public class User {

    private String username;

    private String password;

    private String code;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
