/*
 * Exercises the settings screen and the static helpers of Preferences. The tests cover the
 * screen's rows and what each does (the music folder picker, video quality, warning reset and
 * search history), the Share menu, the video quality chosen for a given display size, and how a
 * music folder name is made unique. Each test removes the music_folder and video quality settings
 * it writes, so the next test starts from the defaults.
 */
package me.belratro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.SearchRecentSuggestions;
import android.view.Display;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import me.belratro.Device;
import me.belratro.WithStandIn;
import me.belratro.provider.MySuggestionProvider;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

// The settings screen writes through its own Application, which only the first test's is the
// same as the one Preferences keeps: it goes first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(qualifiers = "w360dp-h1000dp")
public class PreferencesTest extends WithStandIn {

    @Test
    public void aSettingsScreenShowsTheVersionTheFoldersTheQualityAndTheirActions() throws Exception {
        device.open(new Intent(RuntimeEnvironment.getApplication(), Preferences.class));
        List<String> texts = device.texts();
        // The screen must open with the Version row and its value 1.0. The second-to-last text
        // must be Ad, which keeps the ad at the bottom.
        assertEquals(List.of("Version", "1.0"), texts.subList(0, 2));
        assertFalse(texts.contains("Rate the app") || texts.contains("Debug"));
        assertEquals("Ad", texts.get(texts.size() - 2));

        File music = Preferences.getMusicFolder();
        // Both creations must succeed, so the folder starts without these entries. The picker then
        // lists "..", the subfolder, the file, and the current path last.
        assertTrue(new File(music, "Podcasts").mkdir() && new File(music, "song.mp3").createNewFile());
        device.steps("tap:Music folder");
        assertEquals(List.of("Music folder", "..", "Podcasts", "song.mp3", music.getPath()), device.texts());
        // Tapping the file changes nothing; tapping Podcasts enters it, leaving only ".." and its
        // path.
        device.steps("tap:song.mp3", "tap:Podcasts");
        String podcasts = new File(music, "Podcasts").getPath();
        assertEquals(List.of("Music folder", "..", podcasts), device.texts());
        // Tapping the path row chooses that folder, which is stored under music_folder in the
        // shared settings.
        device.steps("tap:" + podcasts);
        assertEquals(podcasts, Device.settings().getString("music_folder", null));
        assertTrue(device.texts().contains(podcasts));
        // a folder that can't be made or listed shows just the way up
        String unlisted = new File(music, "song.mp3/Music").getPath();
        // This path lies under the file song.mp3, so it can't be reached by tapping and is written
        // straight into the settings. It is removed after back, so the later steps and tests see
        // the default folder again.
        Device.settings().edit().putString("music_folder", unlisted).commit();
        device.steps("tap:Music folder");
        assertEquals(List.of("Music folder", "..", unlisted), device.texts());
        device.steps("back");
        Device.settings().edit().remove("music_folder").commit();

        // Choosing 1080 stores index 4, the same index the automatic choice gives for a 1080-wide
        // screen in the quality test.
        device.steps("tap:Video quality", "tap:1080");
        assertEquals(4, Preferences.getVideoQualityIndex(device.activity()));
        assertEquals("1080", device.texts().get(device.texts().indexOf("Video quality") + 1));

        SharedPreferences warnings = device.activity().getSharedPreferences(Preferences.WARNING_SETTINGS, Activity.MODE_PRIVATE);
        // Storing false first makes the reset visible: the key must be removed, not just set back.
        warnings.edit().putBoolean(Preferences.QUALITY_WARNING, false).commit();
        device.steps("tap:Reset warnings");
        assertFalse(warnings.contains(Preferences.QUALITY_WARNING));
        assertEquals("Warnings reset", ShadowToast.getTextOfLatestToast());

        // saveRecentQuery writes on a background thread, which is why the count is awaited. The
        // mode 1 passed here matches the provider's queries-only mode.
        new SearchRecentSuggestions(device.activity(), MySuggestionProvider.AUTHORITY, 1).saveRecentQuery("lights", null);
        Device.waitFor("the query kept", () -> Device.suggestions().size() == 1);
        // OK confirms the dialog, and the clearing is awaited in the same way as the save.
        device.steps("tap:Clear search history", "tap:OK");
        Device.waitFor("the history cleared", () -> Device.suggestions().isEmpty());
    }

    @Test
    public void shareOffersTheStoreUrlInAChooser() {
        device.launch();
        device.steps("menu:Share");
        Intent chooser = device.outside.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is expected inside a chooser and is read back from its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("https://play.google.com/store/apps/details?id=com.decence.trandf", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Clears the private cachedQualityIndex first, so each call recomputes instead of returning
     * the first result. It then sets the display's real size in pixels before asking for the
     * index.
     */
    private int qualityFor(int width, int height) throws Exception {
        Field cached = Preferences.class.getDeclaredField("cachedQualityIndex");
        cached.setAccessible(true);
        cached.set(null, null);
        Display display = device.activity().getWindowManager().getDefaultDisplay();
        shadowOf(display).setRealWidth(width);
        shadowOf(display).setRealHeight(height);
        return Preferences.getVideoQualityIndex(device.activity());
    }

    @Test
    public void theVideoQualityFitsTheScreenUnlessOneIsChosen() throws Exception {
        device.open(new Intent(RuntimeEnvironment.getApplication(), Preferences.class));
        // Any stored choice is removed first so that the computed index is the one checked.
        Device.settings().edit().remove(Preferences.VIDEO_QUALITY).commit();
        // Worked from the asserts: 480×800 gives 2, a 720-wide screen gives 3 whatever its height,
        // and 1080 or 1600 wide gives 4. A stored choice of 1 overrides a 1080×2340 screen.
        assertEquals(2, qualityFor(480, 800));
        assertEquals(3, qualityFor(720, 1280));
        assertEquals(3, qualityFor(720, 1600));
        assertEquals(4, qualityFor(1080, 2340));
        assertEquals(4, qualityFor(1600, 2560));
        Device.settings().edit().putString(Preferences.VIDEO_QUALITY, "1").commit();
        assertEquals(1, qualityFor(1080, 2340));
        Device.settings().edit().remove(Preferences.VIDEO_QUALITY).commit();
    }

    @Test
    public void folderNamesGetDigitsAppendedWhileAFileIsInTheWay() throws Exception {
        File songs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Songs");
        // Regular files named Songs and Songs0 block both of those names. The folder is then
        // expected at Songs01, so digits are appended one at a time to the growing name rather
        // than counted up.
        assertTrue(songs.createNewFile() && new File(songs.getPath() + "0").createNewFile());
        Device.settings().edit().putString("music_folder", songs.getPath()).commit();
        File folder = Preferences.getMusicFolder();
        // The setting is removed before the asserts, so even a failing assert leaves the default
        // folder for the later tests.
        Device.settings().edit().remove("music_folder").commit();
        assertEquals(songs.getPath() + "01", folder.getPath());
        assertTrue(folder.isDirectory());
    }
}
