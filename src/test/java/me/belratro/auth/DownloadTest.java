/*
 * Exercises downloads end to end. It covers starting a download, marking rows saved and using the
 * completion notification that plays the file. It also covers pausing through a notification and
 * resuming with a Range request, a server that ignores the range, an item removed from the server,
 * and several error cases. row finds the MediaFile shown under a name in the current list.
 * downloaded polls that row until its file reaches the expected size, then compares the bytes with
 * StandInServer.content for that id.
 */
package me.belratro.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.AdapterView;

import com.decence.trandf.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import me.belratro.Device;
import me.belratro.WithStandIn;
import me.belratro.activity.VideoPlayer;
import me.belratro.media.MediaFile;
import me.belratro.service.DownloadService;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

public class DownloadTest extends WithStandIn {

    /**
     * Scans the adapter on each call rather than keeping a reference, because the list can be
     * refreshed; an absent name fails the test with the name as message.
     */
    private MediaFile row(String name) {
        AdapterView<?> list = device.activity().findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            MediaFile item = (MediaFile) list.getItemAtPosition(i);
            if (item.getName().equals(name)) {
                return item;
            }
        }
        throw new AssertionError(name);
    }

    private File downloaded(String name, long id, int size) throws Exception {
        // The condition gives null until the row has a file of exactly size bytes, so a partial
        // file keeps the wait going; row is looked up again on every poll.
        File file = Device.waitFor(name, () -> row(name).hasFile() && row(name).getFile().length() == size ? row(name).getFile() : null);
        // The whole content must match the bytes expected for this id and size, not just the
        // length.
        assertArrayEquals(StandInServer.content(id, size), Files.readAllBytes(file.toPath()));
        return file;
    }

    @Test
    public void aDownloadLandsInTheFolderIsMarkedSavedAndItsNotificationPlaysIt() throws Exception {
        device.launch();
        device.steps("long:Paper Boats - Harbour", "tap:Download");
        File file = downloaded("Paper Boats - Harbour", 102, 48_000);
        assertEquals("Paper Boats - Harbour.mp3", file.getName());
        // Audio lands in a folder named like the standard music directory; the video below goes to
        // the movies one.
        assertEquals(Environment.DIRECTORY_MUSIC, file.getParentFile().getName());
        List<String> texts = device.texts();
        // The status text follows the row title in the flat text list, hence indexOf + 1.
        assertEquals("Saved", texts.get(texts.indexOf("Paper Boats - Harbour") + 1));
        assertEquals(1, device.notifications().size());
        device.steps("notify:Download completed");
        // Tapping the notification must play this file: the player's data source has to equal one
        // built from the file's URI.
        Device.waitFor("the file playing", () -> device.player().getDataSource().equals(
                org.robolectric.shadows.util.DataSource.toDataSource(device.activity(), android.net.Uri.fromFile(file))));

        device.steps("menu:Lists", "tap:Saved");
        assertEquals(List.of("Saved", "Paper Boats - Harbour", "Saved"), device.texts().subList(0, 3));

        device.steps("tab:Video", "long:Sunset Timelapse", "tap:Download");
        File video = downloaded("Sunset Timelapse", 201, 48_000);
        assertEquals("Sunset Timelapse.mp4", video.getName());
        assertEquals(Environment.DIRECTORY_MOVIES, video.getParentFile().getName());
        device.steps("notify:Download completed Sunset");
        assertTrue(device.activity() instanceof VideoPlayer);
    }

    @Test
    public void pauseStopsTheDownloadAndResumeGoesOnWithARangeRequest() throws Exception {
        device.launch();
        device.steps("long:Quiet Engine - Morning Train", "tap:Download");
        // The wake lock is held while the transfer runs and must be released once it completes.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        device.steps("notify:Quiet Engine");
        Device.waitFor("the stopped notification", () -> device.notifications().stream()
                .anyMatch(notification -> Device.describe(notification).contains("Download stopped - Quiet Engine")));
        // A length strictly between 0 and the full 8,000,000 bytes shows the stop came
        // mid-transfer; this length is the offset the resume must ask from.
        long partial = row("Quiet Engine - Morning Train").getFile().length();
        assertTrue(partial > 0 && partial < 8_000_000);

        device.steps("notify:Download stopped");
        downloaded("Quiet Engine - Morning Train", 104, 8_000_000);
        Device.waitFor("the completed notification", () -> device.notifications().stream()
                .anyMatch(notification -> Device.describe(notification).contains("Download completed")));
        // The last ranged request is for the same path with an open-ended range from the kept
        // length, e.g. bytes=1234- when 1234 bytes were kept.
        assertEquals("/audio/1_104.mp3 bytes=" + partial + "-", server.ranges.get(server.ranges.size() - 1));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aResumeAnsweredWithTheWholeFileWritesItAnewAndAGoneAudioStaysStopped() throws Exception {
        List<Map<String, Object>> audio = (List<Map<String, Object>>) server.data().get("audio");
        device.launch();
        device.steps("long:Quiet Engine - Morning Train", "tap:Download", "notify:Quiet Engine");
        Device.waitFor("the stopped notification", () -> device.notifications().stream()
                .anyMatch(notification -> Device.describe(notification).contains("Download stopped - Quiet Engine")));
        // From now on item 104 answers with the whole body despite a Range header; the next
        // downloaded call still expects exactly 8,000,000 matching bytes, so the file must be
        // written anew, not appended to.
        audio.stream().filter(item -> item.get("id").equals(104L)).findFirst().get().put("ignores_range", true);
        device.steps("notify:Download stopped");
        downloaded("Quiet Engine - Morning Train", 104, 8_000_000);

        // deleted from the site: no new URL is found, and the app goes on
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Collecting uncaught exceptions lets the test assert that the removed item causes none;
        // the previous handler is put back in finally so later tests are unaffected.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // With 102 gone from the server there is no URL to fall back on, and the download must
            // leave no file behind.
            audio.removeIf(item -> item.get("id").equals(102L));
            device.steps("long:Paper Boats - Harbour", "tap:Download", "wait");
            assertEquals(List.of(), crashes);
            assertFalse(row("Paper Boats - Harbour").hasFile());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void errorPathsRefreshAnExpiredUrlAndTellWhatStopsADownload() throws Exception {
        device.launch();
        // the listed URL has expired: 404, audio.getById gives a fresh one, and the download goes on
        device.steps("long:Paper Boats - Lighthouse", "tap:Download");
        downloaded("Paper Boats - Lighthouse", 107, 48_000);

        // the whole file is there: 416
        MediaFile item = row("Paper Boats - Lighthouse");
        // The service is driven directly through onStartCommand, with the saved item and its full
        // 48,000-byte size as extras, rather than through a tap.
        device.downloads.onStartCommand(new Intent(DownloadService.RESUME_DOWNLOAD)
                .putExtra(AudioDownloadTask.ENTITY, item).putExtra(AudioDownloadTask.FULL_FILE_SIZE, 48_000L), 0, 1);
        Device.waitFor("already downloaded", () -> "Already downloaded".equals(ShadowToast.getTextOfLatestToast()));

        // the same item twice at once
        device.steps("long:Quiet Engine - Morning Train", "tap:Download", "long:Quiet Engine - Morning Train", "tap:Download");
        Device.waitFor("already downloading", () -> "Already downloading".equals(ShadowToast.getTextOfLatestToast()));

        // Removed storage stops the download with a dialog; the state is set back to mounted right
        // after so the video step below can write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        device.steps("long:Paper Boats - Harbour", "tap:Download");
        assertEquals("Memory card is not available: removed", device.texts().get(0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // an expired video URL is found again on the video's page
        device.steps("back", "tab:Video", "long:Cooking Pasta", "tap:Download");
        downloaded("Cooking Pasta", 204, 48_000);
    }
}
