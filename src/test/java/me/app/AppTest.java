/*
 * Checks that the start-up migrations run once each: while their done flags are set, onCreate
 * keeps a stored setting and token, and once the flags are cleared it runs the migrations again,
 * which removes both.
 */
package me.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import me.belratro.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void theMigrationsRunOnceEach() {
        App app = (App) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Waits until the first start's migrations have set both flags.
        Device.waitFor("the migrations", () -> prefs.getBoolean("official", false) && prefs.getBoolean("1080", false));

        prefs.edit().putString("video_quality", "2").commit();
        SecurePrefs.putString("access_token", "token");
        app.onCreate();
        // settle gives any work that onCreate started time to finish before the checks.
        Device.settle();
        assertEquals("2", prefs.getString("video_quality", null));
        assertEquals("token", SecurePrefs.getString("access_token"));

        // Clearing the flags makes the next onCreate treat the migrations as not yet run.
        prefs.edit().remove("official").remove("1080").commit();
        app.onCreate();
        Device.waitFor("the migrations", () -> prefs.getBoolean("official", false) && prefs.getBoolean("1080", false));
        assertFalse(prefs.contains("video_quality"));
        assertNull(SecurePrefs.getString("access_token"));
    }
}
