/*
 * Follows the login screen reached through the main activity's menu. It covers showing the
 * password, the sign-up link, surviving a rotation, a right and a wrong login, and logging out.
 * After a good login the token read through SecurePrefs is compared with the raw preferences
 * behind it. The cached list file and the cookies must appear on login and vanish on logout.
 */
package me.belratro.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.EditText;

import com.decence.trandf.R;

import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;

import me.app.SecurePrefs;
import me.belratro.Device;
import me.belratro.WithStandIn;
import me.belratro.activity.LoginActivity;
import me.belratro.activity.MainActivity;
import me.belratro.api.UsersGet;

import org.junit.Test;

public class LoginTest extends WithStandIn {

    /**
     * The login item's title carries the user's name while logged in and is plain "Log in"
     * otherwise.
     */
    private String loginTitle() {
        return device.menu().findItem(R.id.action_login).getTitle().toString();
    }

    /**
     * True if the default cookie handler holds any cookie for the site's root URI.
     */
    private static boolean hasCookies() throws Exception {
        return !CookieHandler.getDefault().get(URI.create("https://vk.com/"), Collections.emptyMap()).isEmpty();
    }

    @Test
    public void rightCredentialsKeepTheTokenEncodedCloseTheScreenAndNameTheUser() throws Exception {
        device.launch();
        device.steps("menu:Log in");
        LoginActivity login = (LoginActivity) device.activity();
        EditText password = login.findViewById(R.id.editText2);
        device.steps("tap:Show password");
        // Show password switches the field to visible text input, checked as the two input-type
        // flags OR-ed together.
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT, password.getInputType());
        device.steps("menu:Sign up");
        // Sign up leaves the app; its intent is the first one recorded as going outside.
        assertEquals("https://vk.com/?_fm=1", device.outside.get(0).getDataString());

        // a rotation makes the screen anew: it still logs in
        device.rotate();
        // The old activity is dropped on rotation, so the new instance must be fetched before
        // checking that it finishes.
        login = (LoginActivity) device.activity();

        device.steps("type:editText1=anna@example.com", "type:editText2=anna-pass", "enter:editText2");
        // Enter on the password field submits, and the login screen finishes back to the main one.
        assertTrue(login.isFinishing());
        assertTrue(device.activity() instanceof MainActivity);
        assertEquals("Log out (Anna Reed)", loginTitle());

        String token = SecurePrefs.getString("access_token");
        assertNotNull(token);
        // Reflection reads the private prefs field of SecurePrefs; the raw stored value must
        // differ from what getString returns, so the token is not kept as typed.
        Field store = SecurePrefs.class.getDeclaredField("prefs");
        store.setAccessible(true);
        assertNotEquals(token, ((SharedPreferences) store.get(null)).getString("access_token", null));
        // the user's own lists are fetched ahead
        Device.waitFor("the cached audio", () -> new DefaultRequest().getCacheFile().exists());
    }

    @Test
    public void aWrongOrEmptyPasswordTellsTheLoginFailedAndTheScreenStays() {
        device.launch();
        device.steps("menu:Log in", "type:editText1=anna@example.com", "type:editText2=wrong", "tap:Log in");
        assertEquals("Wrong login or password", device.texts().get(0));
        assertTrue(device.activity() instanceof LoginActivity);
        assertFalse(device.activity().isFinishing());
        // An empty password, typed after dismissing the first error, gives the same message, and
        // no token is stored.
        device.steps("tap:OK", "type:editText2=", "tap:Log in");
        assertEquals("Wrong login or password", device.texts().get(0));
        assertNull(SecurePrefs.getString("access_token"));
    }

    @Test
    public void logOutClearsTokenCookiesCachedListsAndCredentials() throws Exception {
        device.launch();
        device.steps("menu:Log in", "type:editText1=anna@example.com", "type:editText2=anna-pass", "tap:Log in");
        Device.waitFor("the cached audio", () -> new DefaultRequest().getCacheFile().exists());
        assertTrue(hasCookies());

        // Logging out must clear each piece of session state checked below: the token, the name,
        // the cookies, the cached list file and the session user.
        device.steps("menu:Log out");
        assertEquals("Log in", loginTitle());
        assertNull(SecurePrefs.getString("access_token"));
        assertNull(SecurePrefs.getString("name"));
        assertFalse(hasCookies());
        assertFalse(new DefaultRequest().getCacheFile().exists());
        assertNull(UsersGet.getSessionUser());
    }
}
