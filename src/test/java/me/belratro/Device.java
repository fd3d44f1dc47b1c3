/*
 * Drives the app under Robolectric as a person and the system would: it holds a stack of activity
 * controllers, the bound download service and the latest media player shadow. Tests call launch or
 * open, then steps; each step runs one parsed command and then follow, which settles background
 * work, opens the activities the app started and pops finished ones. Lookups find views by exact
 * text in the top window, and waitFor and settle pump the main looper in 10 ms slices with short
 * sleeps, so AsyncTask results land on the test thread. Static helpers read the app's preferences
 * by reflection and query the suggestion provider.
 */
package me.belratro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.decence.trandf.R;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.function.Supplier;

import me.belratro.activity.MainActivity;
import me.belratro.service.DownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The device's side of Robolectric, shared by the tests and the start command: mounted, empty storage,
 * the download service bound and started as the system would, media that plays for 30 s, the
 * activities the app starts opened in turn, and a finger's steps: menu:TITLE, tap:TEXT, long:TEXT,
 * type:ID=TEXT, enter:ID, tab:NAME, search:QUERY, notify:TEXT, scroll, back, wait.
 */
public class Device {
    /**
     * The one service instance; binding and notification actions both reach it.
     */
    public final DownloadService downloads;
    /** The intents the app started that no activity of the app takes (the browser, the chooser...). */
    public final List<Intent> outside = new ArrayList<>();
    /**
     * Controllers with the top activity at the head; pushed on open, popped on back.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * The shadow of the MediaPlayer made last, as the create listener records it.
     */
    private ShadowMediaPlayer player;

    public Device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // empty media folders (the app keeps them in statics that outlive a test)
        for (java.io.File folder : new java.io.File[] {me.belratro.media.AudioFile.getDefaultDirectory(), me.belratro.media.VideoFile.getDefaultDirectory()}) {
            // listFiles returns null for a missing folder, so both folders must exist here.
            for (java.io.File file : folder.listFiles()) {
                file.delete();
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        downloads = Robolectric.setupService(DownloadService.class);
        // Makes bindService hand out this instance's binder, so BaseService.bind gets the same
        // object the tests read.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), downloads.onBind(null));
        // Any source plays for 30,000 ms; the second argument is ShadowMediaPlayer's preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(30_000, 10));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
    }

    /** Opens MainActivity from the launcher and waits for its first list. */
    public MainActivity launch() {
        open(new Intent(Intent.ACTION_MAIN));
        // Ready means the Lists text shows and the list has at least one row.
        waitFor("the first list", () -> find(activity().getWindow().getDecorView(), "Lists") != null && shownRows() > 0);
        return (MainActivity) activity();
    }

    /** Starts the activity of the intent as the system would: onNewIntent for a singleTop one on top. */
    public void open(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        // An intent that no activity resolves, or that resolves outside this package, is recorded
        // in outside and not started.
        if (info == null || !info.activityInfo.packageName.equals(app.getPackageName())) {
            System.out.println("Started outside the app: " + intent);
            outside.add(intent);
            return;
        }
        // Compares by class name, since the resolved info holds a name rather than a class.
        if (!screens.isEmpty() && activity().getClass().getName().equals(info.activityInfo.name)
                && info.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
            screens.peek().newIntent(intent);
            return;
        }
        if (!screens.isEmpty()) {
            // The covered activity is paused and stopped but kept, to be brought back on back.
            screens.peek().pause().stop();
        }
        try {
            // setup takes the new activity through to resumed and visible.
            screens.push(Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the app work, then opens the activities it started and goes back from finished ones. */
    public void follow() {
        settle();
        Intent started;
        // Each started intent is opened and then settled, since the new activity can start others
        // in turn.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            open(started);
            settle();
        }
        // Pops finished activities until the top one is alive or only the root is left, bringing
        // each one beneath back through restart, start and resume.
        while (screens.size() > 1 && activity().isFinishing()) {
            screens.pop().pause().stop().destroy();
            screens.peek().restart().start().resume();
            settle();
        }
    }

    /**
     * Whether the action bar's drop-down calls its listener on its next layout, as on a device,
     * rather than at once, as Robolectric's spinner does.
     */
    public static void dropDownOnLayout(boolean onLayout) {
        // Stored as a system property for Robolectric to read.
        System.setProperty("robolectric.useRealSpinnerSelection", String.valueOf(onLayout));
    }

    /** The activity on top made anew, as a rotation does. */
    public void rotate() {
        screens.peek().recreate();
        settle();
    }

    public Activity activity() {
        // peek returns null when no activity is open, so this throws then.
        return screens.peek().get();
    }

    /** The dialog that shows, or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was dismissed counts as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The window on top: the dialog that shows, else the activity. */
    public View top() {
        return dialog() != null ? dialog().getWindow().getDecorView() : activity().getWindow().getDecorView();
    }

    /** The texts of the window on top. */
    public List<String> texts() {
        return texts(top());
    }

    public ShadowMediaPlayer player() {
        return player;
    }

    public List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) activity().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    public static String describe(Notification notification) {
        // Title, text and ticker joined by " | ", with a missing part printed as null; notify
        // steps match a substring of this.
        return notification.extras.get(Notification.EXTRA_TITLE) + " | " + notification.extras.get(Notification.EXTRA_TEXT)
                + " | " + notification.tickerText;
    }

    /** The options menu of the activity on top, as the action bar would show it. */
    public Menu menu() {
        Activity activity = activity();
        // A PopupMenu supplies an empty Menu; the activity's panel callbacks then fill and prepare
        // it as an action bar would.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** Takes the steps, each followed by the app's work. */
    public Device steps(String... steps) {
        for (String step : steps) {
            step(step);
            // Every step is followed by follow, so the next step sees the screen the app moved to.
            follow();
        }
        return this;
    }

    private void step(String step) {
        // Splits at the first colon only, so an argument may hold colons: type:name=a:b gives the
        // command type and the argument name=a:b.
        int colon = step.indexOf(':');
        String command = colon < 0 ? step : step.substring(0, colon);
        String argument = colon < 0 ? "" : step.substring(colon + 1);
        switch (command) {
            case "menu": {
                Menu menu = menu();
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    // Matches a title prefix, so menu:Li picks Lists; the first match wins.
                    if (item.getTitle().toString().startsWith(argument)) {
                        activity().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                        return;
                    }
                }
                throw new IllegalArgumentException("no menu item " + argument);
            }
            case "tap":
            case "long": {
                View view = find(top(), argument);
                AdapterView<?> rows = (AdapterView<?>) activity().findViewById(R.id.list);
                // Up to five scrolls while the text does not show, no dialog covers the screen and
                // a list exists.
                for (int tries = 0; view == null && dialog() == null && rows != null && tries < 5; tries++) {
                    // a row off the screen: scroll to it, or down to the end, where the next page loads
                    int target = rows.getCount() - 1;
                    for (int i = 0; i < rows.getCount(); i++) {
                        // Assumes every row item is a MediaItem.
                        if (((me.belratro.media.MediaItem) rows.getItemAtPosition(i)).getName().equals(argument)) {
                            target = i;
                        }
                    }
                    rows.setSelection(target);
                    settle();
                    view = find(top(), argument);
                }
                if (view == null) {
                    throw new IllegalArgumentException("nothing shows " + argument + " in " + texts());
                }
                View row = view;
                // Climbs to the row, the view whose parent is the AdapterView, so rows get item
                // clicks rather than clicks on their text.
                while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
                    row = (View) row.getParent();
                }
                if (row.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) row.getParent();
                    int position = list.getPositionForView(row);
                    if (command.equals("tap")) {
                        list.performItemClick(row, position, list.getItemIdAtPosition(position));
                    } else {
                        // Long taps call the listener directly, so the list must have one set.
                        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
                    }
                } else {
                    // Outside lists, the tap goes to the nearest clickable ancestor, or to the
                    // root if none is clickable.
                    while (!view.isClickable() && view.getParent() instanceof View) {
                        view = (View) view.getParent();
                    }
                    view.performClick();
                }
                return;
            }
            case "type":
            case "enter": {
                // A limit of 2 keeps any = in the text; enter:ID gives a one-element array and
                // uses only the id.
                String[] field = argument.split("=", 2);
                // The id name is resolved in the app's package and searched for in the top window.
                EditText edit = (EditText) top().findViewById(activity().getResources().getIdentifier(field[0], "id", activity().getPackageName()));
                if (command.equals("type")) {
                    edit.setText(field[1]);
                } else {
                    // Sends done to the field, as the keyboard's enter key would.
                    edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
                }
                return;
            }
            case "tab":
                activity().getActionBar().setSelectedNavigationItem(
                        Arrays.asList(activity().getResources().getStringArray(R.array.navigation_array)).indexOf(argument));
                return;
            case "search": {
                Intent search = new Intent(Intent.ACTION_SEARCH);
                search.putExtra(android.app.SearchManager.QUERY, argument);
                // Carries the current tab, so the search lands in it.
                search.putExtra(MainActivity.SELECTED_TAB, ((MainActivity) activity()).getSelectedTab());
                open(search);
                return;
            }
            case "notify":
                for (Notification notification : notifications()) {
                    if (describe(notification).contains(argument)) {
                        // The pending intent's saved intent is delivered directly: a service
                        // intent to the download service, any other as an activity start.
                        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
                        if (shadowOf(notification.contentIntent).isServiceIntent()) {
                            downloads.onStartCommand(intent, 0, 1);
                        } else {
                            open(intent);
                        }
                        return;
                    }
                }
                throw new IllegalArgumentException("no notification " + argument);
            case "scroll": {
                AdapterView<?> list = (AdapterView<?>) activity().findViewById(R.id.list);
                // Selecting the last row draws it, which asks for the next page.
                list.setSelection(list.getCount() - 1);
                return;
            }
            case "back":
                // Back closes a showing dialog first; only without one does the activity get it.
                if (dialog() != null) {
                    dialog().dismiss();
                } else {
                    activity().onBackPressed();
                }
                return;
            case "wait":
                // Settles twice, since work that ends in the first pass can start more.
                settle();
                settle();
                return;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** The settings the app reads (Preferences keeps the store of the JVM's first Application). */
    public static android.content.SharedPreferences settings() {
        try {
            // Reads a private static field by reflection, so renaming that field breaks this.
            java.lang.reflect.Field store = me.belratro.activity.Preferences.class.getDeclaredField("defaultPrefs");
            store.setAccessible(true);
            return (android.content.SharedPreferences) store.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The recent queries that the search suggests, newest first. */
    public static List<String> suggestions() {
        List<String> queries = new ArrayList<>();
        // try-with-resources closes the cursor; the query asks the provider's suggestions for the
        // query column, sorted newest first by date.
        try (android.database.Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                android.net.Uri.parse("content://" + me.belratro.provider.MySuggestionProvider.AUTHORITY + "/suggestions"),
                new String[] {"query"}, null, null, "date desc")) {
            while (cursor.moveToNext()) {
                queries.add(cursor.getString(0));
            }
        }
        return queries;
    }

    /** The list rows that show. */
    public int shownRows() {
        View list = activity().findViewById(R.id.list);
        // 0 when the screen has no list.
        return list == null ? 0 : ((AdapterView<?>) list).getCount();
    }

    public static View find(View root, String text) {
        // A view that is not visible never matches, and neither do its children.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Whole-text match; the first match in depth-first order wins.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the visible views under root, in order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Runs the main looper (and so the AsyncTasks' results) until the condition holds. */
    public static <T> T waitFor(String what, Supplier<T> condition) {
        // Gives up after 20 s of wall time.
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            idle();
            T value = condition.get();
            // Any non-null value except FALSE ends the wait and is returned, so a condition can
            // return what it found.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Lets the background work that runs now finish: until the tasks' pool and the main looper are quiet, 1.5 s at most. */
    public static void settle() {
        // Assumes AsyncTask's pool is a ThreadPoolExecutor, as it is on Android.
        java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 1500;
        int quiet = 0;
        // Quiet means 30 idle checks in a row, about 0.45 s at 15 ms a check; any busy check
        // resets the count, and 1.5 s ends the wait regardless.
        while (System.currentTimeMillis() < end && quiet < 30) {
            idle();
            boolean idle = tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
        }
    }

    private static void idle() {
        // Advances the looper's clock by 10 ms, running the messages then due, then sleeps 5 ms so
        // pool threads can make progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
