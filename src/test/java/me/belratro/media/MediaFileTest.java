/*
 * Unit tests for how AudioFile and VideoFile build their output file. The two name parts are
 * joined with " - " and characters a file name may not hold are dropped. Names are cut so that
 * name plus extension is 128 characters, and digits are used when nothing is left. The folder
 * depends on the media type, and durations are formatted as text.
 */
package me.belratro.media;

import static org.junit.Assert.assertEquals;

import me.belratro.activity.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaFileTest {

    @Test
    public void theOutputFileDropsWhatNoFileNameMayHoldAndKeepsTo128Characters() {
        AudioFile audio = new AudioFile(1, 2L, "AC/DC: Live?", " Mr. Big *2* ", 60, "https://media.vk.me/a.mp3", 0);
        // Slash, colon, question mark, dots and stars are dropped. The second string's leading
        // space stays, giving two spaces after the dash, while its trailing space is gone.
        assertEquals("ACDC Live -  Mr Big 2.mp3", audio.getOutputFile().getName());
        assertEquals(Preferences.getMusicFolder(), audio.getOutputFile().getParentFile());

        VideoFile video = new VideoFile(1, 2, "x".repeat(200), "https://media.vk.me/v.mp4", 60, null, "");
        // The 200 characters are cut to 124, so with the 4-character extension the name is exactly
        // 128.
        assertEquals("x".repeat(124) + ".mp4", video.getOutputFile().getName());
        assertEquals(Preferences.getMoviesFolder(), video.getOutputFile().getParentFile());

        video.setName("?*.");
        // Nothing usable remains of "?*.", so the name falls back to digits only.
        assertEquals(true, video.getOutputFile().getName().matches("\\d+\\.mp4"));
    }

    @Test
    public void durationsReadAsMinutesAndSecondsAndHoursFromAnHour() {
        // 125 s gives 2:05 and 600 s gives 10:00 with no hour part; 3725 s is 1 h 2 min 5 s, so
        // the hour appears and the minutes are padded.
        assertEquals("2:05", new AudioFile(1, 2L, "a", "b", 125, "", 0).formatDuration());
        assertEquals("10:00", new AudioFile(1, 2L, "a", "b", 600, "", 0).formatDuration());
        assertEquals("1:02:05", new AudioFile(1, 2L, "a", "b", 3725, "", 0).formatDuration());
    }
}
