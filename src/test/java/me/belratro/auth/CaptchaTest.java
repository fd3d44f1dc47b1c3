/*
 * Covers two captcha paths: one raised by an API call after login, here on a search, and one
 * raised during the login itself. Both go through seeTheCaptcha and then type the code the server
 * last issued. The first confirms with OK and the second with the Enter key.
 */
package me.belratro.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.decence.trandf.R;

import java.util.List;

import me.belratro.Device;
import me.belratro.WithStandIn;
import me.belratro.activity.MainActivity;

import org.junit.Test;

public class CaptchaTest extends WithStandIn {

    /**
     * Checks the dialog title first. The image loads after the dialog shows, so the drawable is
     * polled until it becomes a BitmapDrawable.
     */
    private void seeTheCaptcha() {
        assertEquals("Enter the code", device.texts().get(0));
        ImageView image = Device.dialog().findViewById(R.id.image);
        Device.waitFor("the captcha image", () -> image.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void anApiCaptchaShowsItsImageAndOkRetriesWithTheCode() {
        user(1).put("api_captcha", true);
        device.launch();
        device.steps("menu:Log in", "type:editText1=anna@example.com", "type:editText2=anna-pass", "tap:Log in",
                "search:harbour");
        seeTheCaptcha();
        // Retrying with the right code completes the search that was interrupted, whose first row
        // and duration are then shown.
        device.steps("type:edit_text=" + server.lastCaptchaCode(), "tap:OK");
        assertEquals(List.of("Paper Boats - Harbour", "3:07"), device.texts().subList(0, 2));
    }

    @Test
    public void anOauthCaptchaIsAnsweredWithTheEnterKey() {
        user(2).put("captcha", true);
        device.launch();
        device.steps("menu:Log in", "type:editText1=boris@example.com", "type:editText2=boris-pass", "tap:Log in");
        seeTheCaptcha();
        device.steps("type:edit_text=" + server.lastCaptchaCode(), "enter:edit_text");
        assertTrue(device.activity() instanceof MainActivity);
        assertEquals("Log out (Boris Lake)", device.menu().findItem(R.id.action_login).getTitle());
    }
}
