/*
 * Tracks whether an account may be used. It starts good, and an overload mark lasts one day.
 * Banned, security-check and login failures have no way back to good.
 */
package me.belratro.account;

import me.belratro.util.TimeConstants;

public class ManagedAccount extends Account {
    private static final long serialVersionUID = 1L;

    private enum Status {
        OVERLOADED, BANNED, GOOD, SECURITY_CHECK_FAILED, LOGIN_FAILED
    }

    private Status status;
    private long overloadedUntil;

    /**
     * Takes login, secret and token, the reverse of the order in Account's constructor.
     */
    public ManagedAccount(String login, String secret, String token) {
        super(token, secret, login);
        status = Status.GOOD;
    }

    /**
     * Expiry is checked lazily here: an ended overload turns back to good on the first call after
     * it, so this method can change state.
     */
    public boolean isGood() {
        if (status == Status.OVERLOADED && overloadedUntil < System.currentTimeMillis()) {
            status = Status.GOOD;
        }
        return status == Status.GOOD;
    }

    public boolean isBanned() {
        return status == Status.BANNED;
    }

    public void markOverloaded() {
        status = Status.OVERLOADED;
        overloadedUntil = System.currentTimeMillis() + TimeConstants.DAY;
    }

    public void markSecurityCheckFailed() {
        status = Status.SECURITY_CHECK_FAILED;
    }

    public void markLoginFailed() {
        status = Status.LOGIN_FAILED;
    }

    public void markBanned() {
        status = Status.BANNED;
    }
}
