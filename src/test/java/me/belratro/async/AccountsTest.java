/*
 * Tests how the account pool is picked from and how accounts are set aside after failed logins,
 * floods, overloads or bans. The end-to-end tests change the server's users 91 and 92, while the
 * pick tests call AuthRequest's private pickAccountSlot on pools built by hand. All of this state
 * lives in static fields, so it is cleared before every test.
 */
package me.belratro.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import me.app.SecurePrefs;
import me.belratro.Device;
import me.belratro.WithStandIn;
import me.belratro.account.AccountSlot;
import me.belratro.account.ManagedAccount;
import me.belratro.activity.LoginActivity;

import org.junit.Before;
import org.junit.Test;

public class AccountsTest extends WithStandIn {

    private static Field lastAttempt() throws Exception {
        // The field is private in AuthRequest and static, so it is reached by reflection and set
        // with a null instance.
        Field field = Class.forName("me.belratro.auth.AuthRequest").getDeclaredField("lastAttemptTime");
        field.setAccessible(true);
        return field;
    }

    /** The pool is fetched anew (it is kept in statics, and asked for once an hour). */
    @Before
    public void forgetThePool() throws Exception {
        ActivityTask.accounts = null;
        ActivityTask.accountApps = null;
        lastAttempt().set(null, 0L);
    }

    // The pool's first pick is random: each test ends where either order leads.
    @Test
    public void aPoolAccountThatFailsItsLoginIsSetAsideForAnother() {
        // With user 91's pool password changed, its login fails. Whichever account is tried first,
        // the app should end up logged in with the second one.
        user(91).put("pool_password", "changed");
        device.launch();
        assertEquals("pool2@example.com", SecurePrefs.getString("name"));
        assertTrue(ActivityTask.accounts.get(1).isGood());

        // with pool2 flooded, pool1 (if not tried yet) fails its login: nothing is left
        user(92).put("flood", true);
        device.steps("search:lights");
        Device.waitFor("the login screen", () -> device.activity() instanceof LoginActivity);
        assertFalse(ActivityTask.accounts.get(0).isGood());
    }

    @Test
    public void anOverloadedPoolAccountWaitsADayAndAFloodedSlotAnHour() {
        user(91).put("overloaded", true);
        user(92).put("flood", true);
        // Opens a bare ACTION_MAIN intent instead of launch(), and runs a wait step on each check
        // until the login screen appears.
        device.open(new Intent(Intent.ACTION_MAIN));
        Device.waitFor("the login screen", () -> device.steps("wait").activity() instanceof LoginActivity);
        // Expected after the run: account 0, which is overloaded, is not good, while account 1
        // stays good but its slot is unavailable.
        assertFalse(ActivityTask.accounts.get(0).isGood());
        assertTrue(ActivityTask.accounts.get(1).isGood());
        assertFalse(ActivityTask.accountApps.get(1).isAvailable());
    }

    @Test
    public void aBannedPoolAccountIsMarkedAndTooManyBannedAskForALogin() {
        user(91).put("deactivated", "banned");
        user(92).put("deactivated", "banned");
        device.launch();
        device.steps("tab:Video", "tap:Rain Sounds");
        Device.waitFor("the login screen", () -> device.activity() instanceof LoginActivity);
        // the account in use is marked; one of two banned is too many to try the other
        assertEquals(1, ActivityTask.accounts.stream().filter(ManagedAccount::isBanned).count());
    }

    /**
     * Calls the private pickAccountSlot on a new AuthRequest. A thrown exception comes back as its
     * simple class name, so refusals are compared as strings and a success as the slot object
     * itself.
     */
    private static Object pick() throws Exception {
        Class<?> type = Class.forName("me.belratro.auth.AuthRequest");
        Constructor<?> create = type.getDeclaredConstructor();
        create.setAccessible(true);
        Method pick = type.getDeclaredMethod("pickAccountSlot");
        pick.setAccessible(true);
        try {
            return pick.invoke(create.newInstance());
        } catch (InvocationTargetException e) {
            return e.getCause().getClass().getSimpleName();
        }
    }

    /**
     * Replaces both static lists with size accounts, each paired with an AccountSlot at the same
     * index, so the pick tests don't go through the server.
     */
    private static void pool(int size) {
        ActivityTask.accounts = new ArrayList<>();
        ActivityTask.accountApps = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            ActivityTask.accounts.add(new ManagedAccount("1234", "secret", "pool" + i + "@example.com"));
            ActivityTask.accountApps.add(new AccountSlot(ActivityTask.accounts.get(i), 1));
        }
    }

    @Test
    public void pickingASlotRefusesWhenThePoolCannotServe() throws Exception {
        // The first pick after the reset is refused as too frequent, and the next finds no pool
        // because the lists were set to null. An empty pool is refused in the same way.
        assertEquals("TooFrequentException", pick());
        assertEquals("NoAccountException", pick());
        pool(0);
        assertEquals("NoAccountException", pick());

        pool(20);
        // With 20 accounts, one ban still leaves a slot to pick, but three bans are enough to
        // refuse even though 17 accounts are left.
        ActivityTask.accounts.get(0).markBanned();
        AccountSlot slot = (AccountSlot) pick();
        assertTrue(slot.isAvailable());
        ActivityTask.accounts.get(1).markBanned();
        ActivityTask.accounts.get(2).markBanned();
        assertEquals("NoAccountException", pick());

        pool(20);
        for (int i = 0; i < 3; i++) {
            // Three failed logins still allow a pick; one more account with a failed security
            // check makes it refuse.
            ActivityTask.accounts.get(i).markLoginFailed();
        }
        assertTrue(pick() instanceof AccountSlot);
        ActivityTask.accounts.get(3).markSecurityCheckFailed();
        assertEquals("NoAccountException", pick());

        pool(2);
        // With slot 0 cooling down, the same slot object at index 1 is returned. Once its account
        // is overloaded, that slot is no longer available and nothing is left to pick.
        ActivityTask.accountApps.get(0).startCooldown();
        assertSame(ActivityTask.accountApps.get(1), pick());
        ActivityTask.accounts.get(1).markOverloaded();
        assertFalse(ActivityTask.accountApps.get(1).isAvailable());
        assertEquals("NoAccountException", pick());
    }
}
