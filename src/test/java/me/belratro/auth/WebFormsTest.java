/*
 * Tests the two page parsers of ErrorHandlingTask on small HTML strings, without the server or a
 * device. parseVkParams reads the player's params array, and parseLoginForm reads a form's action
 * and inputs. Both give null when the page lacks what they look for.
 */
package me.belratro.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import me.belratro.media.LoginData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebFormsTest {

    @Test
    public void theVkPlayersParamsAreReadFromItsPage() throws Exception {
        // Two script objects have a type field, and only the one assigned to playerParams is read.
        // Its escaped slashes come out plain, and the number comes back as text.
        String page = "<script>var a = {\"type\":\"html5\"}; var playerParams = {\"type\":\"vk\",\"params\":"
                + "[{\"fileUrl360\":\"https:\\/\\/media.vk.me\\/video\\/1_2_360.mp4\",\"duration\":95}]};</script>";
        Map<String, String> params = ErrorHandlingTask.parseVkParams(page);
        assertEquals("https://media.vk.me/video/1_2_360.mp4", params.get("fileUrl360"));
        assertEquals("95", params.get("duration"));
        assertNull(ErrorHandlingTask.parseVkParams("<p>no player</p>"));
    }

    @Test
    public void aLoginFormGivesItsActionAndFieldsButNotItsSubmit() {
        // The action's &amp; is decoded and inputs keep their empty values, while the submit input
        // is left out of the params.
        LoginData form = ErrorHandlingTask.parseLoginForm("<form action=\"/login?act=security_check&amp;hash=ab\">"
                + "<input name=\"code\" value=\"\"><input type=\"hidden\" name=\"to\" value=\"feed\">"
                + "<input type=\"submit\" name=\"go\" value=\"Confirm\"></form>");
        assertEquals("/login?act=security_check&hash=ab", form.getUrl());
        assertEquals(Map.of("code", "", "to", "feed"), form.getParams());
        assertNull(ErrorHandlingTask.parseLoginForm("<p>Too many attempts</p>"));
    }
}
