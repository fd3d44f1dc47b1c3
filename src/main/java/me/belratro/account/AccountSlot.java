/*
 * Wraps an account with a one-hour cooldown. isAvailable casts the account to ManagedAccount, so
 * only those fit, and it requires a good status and an elapsed cooldown; a new slot starts with
 * none.
 */
package me.belratro.account;

import me.belratro.util.TimeConstants;

public class AccountSlot {
    private Account account;
    private long cooldownUntil;
    private Integer slot;
    public AccountSlot(Account account, Integer slot) {
        this.account = account;
        this.slot = slot;
    }

    public Account getAccount() {
        return account;
    }

    public boolean isAvailable() {
        return ((ManagedAccount) account).isGood() && cooldownUntil < System.currentTimeMillis();
    }

    public void startCooldown() {
        cooldownUntil = System.currentTimeMillis() + TimeConstants.HOUR;
    }
}
