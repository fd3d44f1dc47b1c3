/*
 * Drives the app's start screen against the server's update entry. A newer version is offered in a
 * dialog. An optional offer can be dismissed so the start screen loads, while a forced offer shows
 * only Update and opens an outside link. Each test first clears the stored time of the last check,
 * so that every test runs the check.
 */
package me.belratro.async;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.util.List;
import java.util.Map;

import me.belratro.Device;
import me.belratro.WithStandIn;

import org.junit.Before;
import org.junit.Test;

public class UpdateCheckTest extends WithStandIn {

    /** The check runs once a day: forget the last one. */
    @Before
    public void forgetTheLastCheck() {
        ActivityTask.preferences.edit().remove(UpdateCheck.LAST_CHECK).commit();
    }

    /**
     * Edits the update map inside the server's data in place, so the next request sees version 2;
     * the unchecked cast assumes the "update" entry is a string-keyed map.
     */
    @SuppressWarnings("unchecked")
    private void newVersion(boolean forced) {
        Map<String, Object> update = (Map<String, Object>) server.data().get("update");
        update.put("version", 2L);
        update.put("forced", forced);
    }

    @Test
    public void aNewerVersionIsOfferedAndLaterLetsTheRequestGoOn() {
        newVersion(false);
        device.open(new Intent(Intent.ACTION_MAIN));
        // The check runs asynchronously, so the test polls until a dialog appears.
        Device.waitFor("the offer", () -> Device.dialog() != null);
        assertEquals(List.of("A new version is available", "Later", "Update"), device.texts());
        device.steps("tap:Later");
        assertEquals(List.of("Popular", "Northern Lights - Silver Road"), device.texts().subList(0, 2));
    }

    @Test
    public void aForcedUpdateOffersNoLaterAndUpdateOpensItsUrl() {
        newVersion(true);
        device.open(new Intent(Intent.ACTION_MAIN));
        Device.waitFor("the offer", () -> Device.dialog() != null);
        assertEquals(List.of("A new version is available", "Update"), device.texts());
        // While a forced offer is open, the key holds 0 rather than being absent, which would give
        // the -1 default.
        assertEquals(0, ActivityTask.preferences.getLong(UpdateCheck.LAST_CHECK, -1));
        device.steps("tap:Update");
        assertEquals("https://vk.com/app/update", device.outside.get(0).getDataString());
    }
}
