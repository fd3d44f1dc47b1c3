/*
 * Base type for an account's token, secret and login, serializable so an instance can be written
 * out whole. Only classes in this package can call the constructor.
 */
package me.belratro.account;

import java.io.Serializable;

public abstract class Account implements Serializable {
    private static final long serialVersionUID = 1L;

    private String token;
    private String secret;
    protected String login;

    Account(String token, String secret, String login) {
        this.token = token;
        this.secret = secret;
        this.login = login;
    }

    public String getToken() {
        return token;
    }

    public String getSecret() {
        return secret;
    }

    public String getLogin() {
        return login;
    }
}
