/*
 * Checks searching from the main screen. It covers results for the current tab, query suggestions,
 * an empty query, and a search intent aimed at the video tab. It also checks that the sort order
 * is kept for later searches. The video filters for HD, duration and restrictions are each stored
 * and sent again with new searches. menuItem looks up an options menu item so its title or checked
 * state can be asserted.
 */
package me.belratro.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.view.MenuItem;

import com.decence.trandf.R;

import java.util.List;

import me.belratro.Device;
import me.belratro.WithStandIn;
import me.belratro.activity.MainActivity;

import org.junit.Test;

public class SearchTest extends WithStandIn {

    private MenuItem menuItem(int id) {
        return device.menu().findItem(id);
    }

    @Test
    public void searchShowsTheResultsOfTheTabAndKeepsTheQuery() {
        device.launch();
        device.steps("search:lights");
        // Texts alternate title and duration, so six entries are three rows.
        assertEquals(List.of("Northern Lights - Silver Road", "3:34", "Northern Lights - Polar Night", "4:11",
                "Neon Avenue - City Lights", "3:48"), device.texts().subList(0, 6));
        assertEquals(3, device.shownRows());
        // The query becomes a suggestion only after the search, so it is polled for.
        Device.waitFor("the suggestion", () -> Device.suggestions().contains("lights"));

        // An empty query shows no rows but keeps the earlier suggestion.
        device.steps("search:");
        assertEquals(0, device.shownRows());
        Device.settle();
        assertEquals(List.of("lights"), Device.suggestions());

        // to the video tab, not shown yet
        Device.dropDownOnLayout(true);
        try {
            // SELECTED_TAB 1 sends the query to the video tab; the two results are followed by the
            // Video tab's label.
            device.open(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "sunset").putExtra(MainActivity.SELECTED_TAB, 1));
            device.follow();
        } finally {
            Device.dropDownOnLayout(false);
        }
        assertEquals(List.of("Sunset Timelapse", "1:35", "Sunset Surfing", "2:30", "Video"), device.texts().subList(0, 5));
    }

    @Test
    public void sortReloadsTheResultsInTheChosenOrderAndKeepsIt() {
        device.launch();
        device.steps("search:lights", "menu:By popularity", "tap:By duration");
        // Every other text is a duration, so indexes 0, 2 and 4 are the titles: 4:11, 3:48 and
        // 3:34, longest first.
        assertEquals(List.of("Northern Lights - Polar Night", "Neon Avenue - City Lights", "Northern Lights - Silver Road"),
                List.of(device.texts().get(0), device.texts().get(2), device.texts().get(4)));
        assertEquals("By duration", menuItem(R.id.action_sort).getTitle());

        // the order is stored: a new search uses it
        device.steps("search:northern");
        // The stored order still puts the 4:11 track ahead of the 3:34 one for the new query.
        assertEquals(List.of("Northern Lights - Polar Night", "4:11", "Northern Lights - Silver Road"), device.texts().subList(0, 3));
    }

    @Test
    public void videoFiltersAreStoredAndReloadTheResults() {
        device.launch();
        device.steps("tab:Video", "search:sunset");
        // HD starts checked, so only one sunset result is shown.
        assertTrue(menuItem(R.id.action_quality).isChecked());
        assertEquals(List.of("Sunset Timelapse", "1:35"), device.texts().subList(0, 2));
        assertEquals(1, device.shownRows());

        // turning HD off warns the first time; OK applies it
        device.steps("menu:HD");
        assertEquals(device.activity().getString(R.string.not_all_video), device.texts().get(0));
        device.steps("tap:OK");
        assertFalse(menuItem(R.id.action_quality).isChecked());
        // With HD off, both sunset videos are shown.
        assertEquals(2, device.shownRows());

        device.steps("menu:HD");
        assertTrue(menuItem(R.id.action_quality).isChecked());
        assertEquals(List.of("Sunset Timelapse", "1:35"), device.texts().subList(0, 2));
        assertEquals(1, device.shownRows());
        device.steps("menu:HD");
        // The warning comes only the first time, so turning HD off again applies at once.
        assertNull(Device.dialog());
        assertEquals(2, device.shownRows());

        device.steps("menu:Any duration", "tap:Short");
        assertEquals("Short", menuItem(R.id.action_duration).getTitle());
        assertEquals(2, device.shownRows());
        device.steps("menu:Short", "tap:Long");
        // Long drops both short results, leaving none.
        assertEquals(0, device.shownRows());

        // a new search sends the stored filters
        device.steps("menu:Long", "tap:Short", "search:a");
        assertEquals(List.of("Sunset Timelapse", "1:35", "Birthday Party", "3:00"), device.texts().subList(0, 4));
        assertEquals(2, device.shownRows());

        device.steps("menu:Short", "tap:Any duration", "search:night");
        // Without No restrictions the night search finds nothing; turning it on brings up a
        // 40-minute video.
        assertEquals(0, device.shownRows());
        device.steps("menu:No restrictions");
        assertTrue(menuItem(R.id.no_restrictions).isChecked());
        assertEquals(List.of("Night Drive Live", "40:00"), device.texts().subList(0, 2));
        device.steps("search:live");
        // The restrictions choice stays on for the next query.
        assertEquals(2, device.shownRows());
    }
}
