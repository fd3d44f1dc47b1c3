/*
 * Checks the main screen against the StandInServer. The first test installs an older package
 * before launching and expects the music list, loading until no page is left, an interstitial ad
 * request and an uninstall prompt that sends ACTION_DELETE. The second switches to the Video tab,
 * scrolls until the catalog's next page arrives, and expects a fresh Device to reopen on that tab.
 */
package me.belratro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.decence.trandf.R;

import java.util.List;

import me.belratro.Device;
import me.belratro.WithStandIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends WithStandIn {

    @Test
    public void launchShowsPopularMusicThroughThePoolAndPagesToTheEnd() throws Exception {
        PackageInfo old = new PackageInfo();
        old.packageName = "me.app";
        // The test expects this installed package, named me.app, to bring up the uninstall prompt
        // checked at the end.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(old);

        MainActivity activity = device.launch();

        ActionBar actionBar = activity.getActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, actionBar.getNavigationMode());
        assertEquals(2, actionBar.getNavigationItemCount());
        List<String> texts = Device.texts(activity.getWindow().getDecorView());
        assertTrue(texts.containsAll(List.of("Popular", "Northern Lights - Silver Road", "3:34")));
        // three pages of five: when the end of the list shows, the next page loads until none is left
        Device.waitFor("all pages", () -> device.steps("scroll").shownRows() == 13);

        // The ad's request field is private, so it is read by reflection; a non-null value is
        // taken as showing that an ad was requested.
        java.lang.reflect.Field request = activity.interstitialAd.getClass().getDeclaredField("request");
        request.setAccessible(true);
        assertNotNull(request.get(activity.interstitialAd));

        // The first text of the view that device.top() returns must be the uninstall string, which
        // puts the prompt above the list.
        assertEquals(activity.getString(R.string.uninstall_old_version), Device.texts(device.top()).get(0));
        device.steps("tap:Uninstall");
        // The first intent in device.outside is expected to be the uninstall request, for the
        // package installed at the start.
        Intent uninstall = device.outside.get(0);
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:me.app", uninstall.getDataString());
    }

    @Test
    public void videoShowsTheCatalogPagedByItsNextTokenAndReopensNextLaunch() {
        device.launch();
        device.steps("tab:Video");
        assertTrue(device.texts().containsAll(List.of("Popular", "Sunset Timelapse", "1:35")));
        // Scrolls again on each check until 9 rows show, which means the second page has been
        // added below the first.
        Device.waitFor("the catalog's second page", () -> device.steps("scroll").shownRows() == 9);

        // The activity is finished and followed before a new Device launches. Index 1 is expected
        // because Video was the tab chosen before closing.
        device.activity().finish();
        device.follow();
        MainActivity relaunched = new Device().launch();
        assertEquals(1, relaunched.getActionBar().getSelectedNavigationIndex());
        assertTrue(Device.texts(relaunched.getWindow().getDecorView()).contains("Sunset Timelapse"));
    }
}
