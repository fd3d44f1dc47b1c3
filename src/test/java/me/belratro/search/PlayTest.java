/*
 * Covers playback. Tapping an audio row starts the media player, and the next row plays when the
 * track ends. A restore intent shows the playing list again, and a file URI intent plays a local
 * file. Video rows open the app's player with a rendition chosen by quality, and the player keeps
 * its position across pause, resume and rotation. playing reads the player's source string by
 * reflection and asserts the player has started.
 */
package me.belratro.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.VideoView;

import com.decence.trandf.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import me.belratro.Device;
import me.belratro.WithStandIn;
import me.belratro.activity.MainActivity;
import me.belratro.activity.VideoPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

public class PlayTest extends WithStandIn {

    private String playing() throws Exception {
        // The source string sits in the private dataSource field of Robolectric's DataSource, so
        // reflection reads it; the STARTED check makes every call also assert that playback runs.
        Field source = device.player().getDataSource().getClass().getDeclaredField("dataSource");
        source.setAccessible(true);
        assertEquals(ShadowMediaPlayer.State.STARTED, device.player().getState());
        return (String) source.get(device.player().getDataSource());
    }

    @Test
    public void aTappedRowPlaysThenTheNextAndTheirListCanBeShownAgain() throws Exception {
        device.launch();
        device.steps("tap:Paper Boats - Harbour");
        assertTrue(playing().startsWith("https://media.vk.me/audio/2_102.mp3?"));
        // Advancing the main looper by 31 seconds lets the first track complete, and the next row,
        // 103, starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(playing().startsWith("https://media.vk.me/audio/2_103.mp3?"));

        device.steps("search:field");
        // The search replaces the shown rows, so the restore below must bring back the playing
        // list rather than keep these four.
        assertEquals(4, device.shownRows());
        device.open(new Intent("me.belratro.action.RESTORE_PLAYLIST"));
        device.follow();
        assertEquals("Popular", device.texts().get(0));
        // also from the video tab: the music tab shows it
        Device.dropDownOnLayout(true);
        try {
            device.steps("tab:Video");
            device.open(new Intent("me.belratro.action.RESTORE_PLAYLIST"));
            device.follow();
        } finally {
            // Reset in finally so later steps and tests run without drop-down on layout.
            Device.dropDownOnLayout(false);
        }
        assertEquals(List.of("Popular", "Northern Lights - Silver Road"), device.texts().subList(0, 2));
        assertTrue(device.texts().contains("Music"));

        // what the completed download's notification sends
        device.open(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Music/Song.mp3"), device.activity(), MainActivity.class));
        device.follow();
        assertEquals("file:///sdcard/Music/Song.mp3", playing());
    }

    @Test
    public void aVideoOpensInTheAppsPlayerOnceItsFileIsKnown() {
        device.launch();
        device.steps("tab:Video", "tap:Sunset Timelapse");
        // Robolectric's default screen prefers 360
        assertTrue(device.activity() instanceof VideoPlayer);
        assertTrue(device.activity().getIntent().getDataString().startsWith("https://media.vk.me/video/1_201_360.mp4?"));

        // no mp4 at or below 360: the flv rendition
        device.steps("back", "tap:Mountain Trip");
        assertTrue(device.activity().getIntent().getDataString().startsWith("https://media.vk.me/video/1_203_320.flv?"));
        device.steps("back", "tap:Street Drumming");
        assertTrue(device.activity().getIntent().getDataString().startsWith("https://media.vk.me/video/2_202_360.mp4?"));
        // Raising video_quality to 4 makes the same video open its 480 rendition instead of 360.
        Device.settings().edit().putString("video_quality", "4").commit();
        device.steps("back", "menu:Lists", "tap:Popular", "tap:Street Drumming");
        assertTrue(device.activity().getIntent().getDataString().startsWith("https://media.vk.me/video/2_202_480.mp4?"));
    }

    @Test
    public void videoPlayerKeepsItsPositionAcrossPauseAndResume() {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("https://media.vk.me/video/1_201_360.mp4"), "video/*");
        ActivityController<VideoPlayer> controller = Robolectric.buildActivity(VideoPlayer.class, intent).setup();
        VideoView video = controller.get().findViewById(R.id.video);
        assertEquals("https://media.vk.me/video/1_201_360.mp4", shadowOf(video).getVideoURIString());
        // The position saved on pause is put back on resume, undoing the seek to 0 made in
        // between.
        video.seekTo(5000);
        controller.pause();
        video.seekTo(0);
        controller.resume();
        assertEquals(5000, video.getCurrentPosition());

        // a rotation makes the player anew: it goes on from there
        controller.recreate();
        assertEquals(5000, ((VideoView) controller.get().findViewById(R.id.video)).getCurrentPosition());
    }
}
