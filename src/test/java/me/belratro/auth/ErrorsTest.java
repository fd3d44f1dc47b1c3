/*
 * Checks how failures reach the user: no connection, an API error message, a deleted or banned
 * profile, and a repeated login failure that is reported to the server. logIn opens the app and
 * signs in as user 1 for the tests that need a session.
 */
package me.belratro.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.List;
import java.util.Map;

import me.belratro.Device;
import me.belratro.WithStandIn;

import org.junit.Test;

public class ErrorsTest extends WithStandIn {

    private void logIn() {
        device.launch();
        device.steps("menu:Log in", "type:editText1=anna@example.com", "type:editText2=anna-pass", "tap:Log in");
    }

    @Test
    public void withoutAConnectionTheDialogAsksToCheckIt() {
        // With the server stopped before launch, the first request cannot connect, and the dialog
        // title is the exception's simple name.
        server.stop();
        device.open(new Intent(Intent.ACTION_MAIN));
        Device.waitFor("the dialog", () -> Device.dialog() != null);
        assertEquals(List.of("ConnectException", "Check your Internet connection", "Cancel", "Check"), device.texts());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void anApiErrorShowsItsMessage() {
        logIn();
        ((List<Map<String, Object>>) server.data().get("audio")).removeIf(audio -> audio.get("id").equals(101L));
        device.steps("long:Northern Lights - Silver Road", "tap:Add");
        assertEquals(List.of("Access denied", "OK"), device.texts());
    }

    @Test
    public void aDeletedOrBlockedProfileIsToldWithALogOut() {
        logIn();
        // The profile is changed after login, so the next request meets it; deleted and banned
        // give different titles but the same two choices.
        user(1).put("deactivated", "deleted");
        device.steps("tab:Video", "tap:Rain Sounds");
        assertEquals(List.of("Your profile is deleted", "Log out", "Open the site"), device.texts());
        user(1).put("deactivated", "banned");
        device.steps("back", "tap:Rain Sounds");
        assertEquals(List.of("Your profile is blocked", "Log out", "Open the site"), device.texts());
    }

    @Test
    public void aTaskFailingAgainReportsToTheBackend() {
        device.launch();
        // The wrong password fails once, OK dismisses the dialog, and the second Log in fails
        // again; the report is polled for since it arrives later.
        device.steps("menu:Log in", "type:editText1=anna@example.com", "type:editText2=wrong", "tap:Log in", "tap:OK", "tap:Log in");
        Device.waitFor("the report", () -> !server.reports.isEmpty());
        assertTrue(server.reports.get(0).get("exception").contains("NotLoggedInException"));
        // the login, not the password
        assertEquals("anna@example.com", server.reports.get(0).get("text"));
    }
}
