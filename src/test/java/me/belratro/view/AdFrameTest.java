/*
 * Checks what the settings screen's ad banner puts into its request: keywords from saved search
 * queries, then gender and birthday from the logged-in account. Each check opens the Preferences
 * screen, finds the AdView in its window and reads the banner's private request field and that
 * request's fields by reflection. Two queries are saved a second apart before launch; then one
 * account logs in, and the request is read again; then that account logs out, a second logs in,
 * and it is read a third time.
 */
package me.belratro.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.SystemClock;
import android.provider.SearchRecentSuggestions;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.List;

import me.belratro.Device;
import me.belratro.WithStandIn;
import me.belratro.activity.Preferences;
import me.belratro.provider.MySuggestionProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AdFrameTest extends WithStandIn {

    /**
     * Only fields declared by the object's own class are found; an inherited field makes
     * getDeclaredField throw NoSuchFieldException.
     */
    private static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /**
     * Depth-first walk that returns the first AdView in child order, or null; for a view that is
     * not a ViewGroup the loop never runs.
     */
    private static AdView banner(View view) {
        if (view instanceof AdView) {
            return (AdView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AdView found = banner(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The request the settings screen's banner sends. */
    private AdRequest settingsBanner() throws Exception {
        device.open(new Intent(RuntimeEnvironment.getApplication(), Preferences.class));
        AdView banner = banner(device.activity().getWindow().getDecorView());
        return (AdRequest) Device.waitFor("the ad request", () -> {
            try {
                return field(banner, "request");
            } catch (Exception e) {
                // Wraps reflection failures in an unchecked exception so that they can leave the
                // lambda.
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void theBannerAsksWithTheNewestQueryAndAnOwnAccountsBirthdayAndGender() throws Exception {
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(RuntimeEnvironment.getApplication(), MySuggestionProvider.AUTHORITY, 1);
        for (String query : new String[] {"first", "second"}) {
            SystemClock.sleep(1000); // moves on Robolectric's clock, which dates each query
            suggestions.saveRecentQuery(query, null);
            // Waits until each query shows in the saved suggestions before the next is saved.
            Device.waitFor("the query kept", () -> Device.suggestions().contains(query));
        }
        device.launch();
        AdRequest request = settingsBanner();
        // Of the two queries, only the later one is expected as a keyword.
        assertEquals(List.of("second"), field(request, "keywords"));
        assertNull(field(request, "gender"));

        device.steps("back", "menu:Log in", "type:editText1=anna@example.com", "type:editText2=anna-pass", "tap:Log in");
        request = settingsBanner();
        assertEquals(2, field(request, "gender"));
        assertEquals(new SimpleDateFormat("d.M.y").parse("12.4.1995"), field(request, "birthday"));

        // Logs out first, so the second account's request carries no birthday left from the first.
        device.steps("back", "menu:Log out", "menu:Log in", "type:editText1=boris@example.com", "type:editText2=boris-pass", "tap:Log in");
        request = settingsBanner();
        assertEquals(1, field(request, "gender"));
        assertNull(field(request, "birthday"));
    }
}
