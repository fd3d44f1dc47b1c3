package me.belratro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.content.Intent;

import me.belratro.Harness;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Harness.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void launchShowsPopularMusicWithMusicAndVideoDropDown() {
        Harness.prepareDevice();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ActionBar actionBar = activity.getActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, actionBar.getNavigationMode());
        assertEquals(2, actionBar.getNavigationItemCount());
        Harness.waitFor("popular music", () -> Harness.texts(activity.getWindow().getDecorView()).contains("Northern Lights - Silver Road"));
        System.out.println(Harness.texts(activity.getWindow().getDecorView()));
        assertTrue(Harness.texts(activity.getWindow().getDecorView()).contains("3:34"));
    }
}
