/*
 * A plain account built from a token and a secret, with an optional login that is null when left
 * out.
 */
package me.belratro.account;

public class BasicAccount extends Account {
    private static final long serialVersionUID = 1L;

    public BasicAccount(String token, String secret, String login) {
        super(token, secret, login);
    }

    public BasicAccount(String token, String secret) {
        this(token, secret, null);
    }
}
