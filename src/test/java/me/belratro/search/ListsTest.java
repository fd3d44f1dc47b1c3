/*
 * Checks the list picker on the music and video tabs. It covers the fixed lists, a list that needs
 * a login, and the user's own albums, friends and groups added after login. It also covers adding
 * and deleting rows in the user's library on the server. library reads a user's audio or video id
 * list from the server data, so the effect of Add and Delete is seen directly.
 */
package me.belratro.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import me.belratro.Device;
import me.belratro.WithStandIn;
import me.belratro.activity.LoginActivity;
import me.belratro.activity.MainActivity;
import me.belratro.media.AudioFile;

import org.junit.Test;

public class ListsTest extends WithStandIn {

    @SuppressWarnings("unchecked")
    private static List<Object> library(long userId, String type) {
        // Unchecked cast: the entry is taken as a list of ids, compared below with long values.
        return (List<Object>) user(userId).get(type);
    }

    @Test
    public void withoutTheMusicFolderTheListsStillLoadAndNothingIsSaved() {
        // The music folder is deleted before launch and made again in finally, so later tests
        // still find it.
        File music = AudioFile.getDefaultDirectory();
        assertTrue(music.delete());
        try {
            device.launch();
            // With no folder, the Saved list still opens and shows its title with zero rows rather
            // than failing.
            device.steps("menu:Lists", "tap:Saved");
            assertEquals(0, device.shownRows());
            assertEquals("Saved", device.texts().get(0));
        } finally {
            music.mkdirs();
        }
    }

    @Test
    public void aListThatNeedsAUserAsksForTheLoginThenShowsAndTheUsersListsJoinThePicker() {
        MainActivity main = device.launch();
        device.steps("menu:Lists");
        assertEquals(List.of("Popular", "Suggested", "All audio files", "Saved"), device.texts());

        // This list needs a user, so tapping it opens the login screen, and after login the chosen
        // list is shown at once.
        device.steps("tap:All audio files");
        assertTrue(device.activity() instanceof LoginActivity);
        device.steps("type:editText1=anna@example.com", "type:editText2=anna-pass", "tap:Log in");
        assertEquals(List.of("All audio files", "Quiet Engine - Morning Train", "3:19", "Paper Boats - Lighthouse", "2:56",
                "Amber Fields - Golden Hour", "4:23"), device.texts().subList(0, 7));

        device.steps("menu:Lists");
        // After login, the user's album and the friends and groups follow the four fixed lists.
        assertEquals(List.of("Popular", "Suggested", "All audio files", "Saved", "Morning", "Boris Lake", "Clara Stone",
                "Night Drive Club", "Field Recordings"), device.texts());
        // The catalog items are held by the main activity launched first, which survived the login
        // screen.
        assertNotNull(main.getCatalogItems());
        device.steps("tap:Boris Lake");
        assertEquals(List.of("Boris Lake", "Northern Lights - Silver Road"), device.texts().subList(0, 2));
        device.steps("menu:Lists", "tap:Morning");
        assertEquals(List.of("Morning", "Quiet Engine - Morning Train", "3:19", "Amber Fields - Golden Hour"), device.texts().subList(0, 4));
        device.steps("menu:Lists", "tap:Night Drive Club");
        assertEquals(List.of("Night Drive Club", "Neon Avenue - Midnight Drive"), device.texts().subList(0, 2));

        // the video tab offers the same friends and groups, with the user's video albums
        device.steps("tab:Video", "menu:Lists");
        assertEquals(List.of("Popular", "All videos", "Saved", "Videos with me", "Trips", "Boris Lake", "Clara Stone",
                "Night Drive Club", "Field Recordings"), device.texts());
        device.steps("tap:Videos with me");
        assertEquals(List.of("Videos with me", "Birthday Party"), device.texts().subList(0, 2));

        // a cached list shows its cached page, then the answer replaces it
        device.steps("tab:Music", "menu:Lists", "tap:All audio files");
        assertEquals(3, device.shownRows());
    }

    @Test
    public void addPutsARowInTheUsersLibraryAndDeleteInTheOwnListsTakesItOut() {
        device.launch();
        device.steps("menu:Log in", "type:editText1=anna@example.com", "type:editText2=anna-pass", "tap:Log in");

        device.steps("long:Northern Lights - Silver Road");
        assertEquals(List.of("Download", "Add"), device.texts());
        device.steps("tap:Add");
        // The row's id 101 is now in user 1's audio on the server.
        assertTrue(library(1, "audio").contains(101L));

        device.steps("menu:Lists", "tap:All audio files", "long:Paper Boats - Lighthouse");
        // Delete is offered only in the user's own list, unlike on the start list above.
        assertEquals(List.of("Download", "Add", "Delete"), device.texts());
        device.steps("tap:Delete");
        assertFalse(library(1, "audio").contains(107L));
        assertFalse(device.texts().contains("Paper Boats - Lighthouse"));
        // The row added earlier shows up once the list reloads, so the test waits for it.
        Device.waitFor("Silver Road in all audio files", () -> device.texts().contains("Northern Lights - Silver Road"));

        device.steps("tab:Video", "menu:Lists", "tap:All videos", "long:Mountain Trip", "tap:Delete");
        assertFalse(library(1, "video").contains(203L));
        device.steps("menu:Lists", "tap:Popular", "long:Street Drumming", "tap:Add");
        // Add works on a video from the Popular list too, putting id 202 in the user's video
        // library.
        assertTrue(library(1, "video").contains(202L));
    }
}
