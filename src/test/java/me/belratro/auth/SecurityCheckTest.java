/*
 * Covers the phone security check. An API-raised check comes after login for user 1, and a check
 * during login keeps asking after wrong digits. Two pool accounts are both flagged at start, yet
 * the list still loads. The dialog shows the known start and end of the phone number, and the user
 * types the digits in between.
 */
package me.belratro.auth;

import static org.junit.Assert.assertEquals;

import java.util.List;

import me.belratro.WithStandIn;

import org.junit.Test;

public class SecurityCheckTest extends WithStandIn {

    @Test
    public void anOwnAccountTypesTheMissingDigitsOfItsPhone() {
        user(1).put("api_validation", true);
        device.launch();
        device.steps("menu:Log in", "type:editText1=anna@example.com", "type:editText2=anna-pass", "tap:Log in",
                "search:harbour");
        // The dialog's texts are its title, then the phone prefix and suffix shown around the
        // input field.
        assertEquals(List.of("Security check", "+7916", "67"), device.texts().subList(0, 3));
        device.steps("type:edit_text=12345", "tap:OK");
        assertEquals(List.of("Paper Boats - Harbour", "3:07"), device.texts().subList(0, 2));
    }

    @Test
    public void wrongDigitsAskAgainUntilThePageHasNoForm() {
        user(2).put("validation", true);
        device.launch();
        device.steps("menu:Log in", "type:editText1=boris@example.com", "type:editText2=boris-pass", "tap:Log in");
        // Each of three wrong answers brings the same form back; after the third the page has no
        // form and its message is shown instead.
        for (int attempt = 0; attempt < 3; attempt++) {
            assertEquals(List.of("Security check", "+7903", "01"), device.texts().subList(0, 3));
            device.steps("type:edit_text=99999", "tap:OK");
        }
        assertEquals("Incorrect numbers", device.texts().get(0));
    }

    @Test
    public void aPoolAccountAnswersWithTheCodeOfThePool() {
        user(91).put("api_validation", true);
        user(92).put("api_validation", true);
        device.launch();
        // Index 1 because index 0 is the list title; a loaded first row means the pool accounts
        // got past their checks.
        assertEquals("Northern Lights - Silver Road", device.texts().get(1));
    }
}
