/*
 * Checks a search that finds nothing while no user is logged in. The first time, an empty list is
 * shown without an error. Once the server no longer has any audio by the artist the fallback query
 * matches, the accounts run out and the login screen opens.
 */
package me.belratro.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;

import me.belratro.Device;
import me.belratro.WithStandIn;
import me.belratro.activity.LoginActivity;

import org.junit.Test;

public class SearchFallbackTest extends WithStandIn {

    @Test
    @SuppressWarnings("unchecked")
    public void anEmptySearchOnAPoolAccountChecksTheAccountWithTheFallbackQuery() {
        device.launch();
        device.steps("search:nothing like this");
        // Zero rows, no dialog, and still the main activity: an empty result here is not treated
        // as an error.
        assertEquals(0, device.shownRows());
        assertNull(Device.dialog());
        assertEquals("MainActivity", device.activity().getClass().getSimpleName());

        // the fallback finds nothing either: the account is cooled down and another tried, until none is left
        ((List<Map<String, Object>>) server.data().get("audio")).removeIf(audio -> "Carmina Vale".equals(audio.get("artist")));
        device.steps("search:nothing like this");
        Device.waitFor("the login screen", () -> device.activity() instanceof LoginActivity);
    }
}
