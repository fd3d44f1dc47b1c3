package me.belratro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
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

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * The start command (see README): runs the app under Robolectric with the stand-in server up.
 * -Dlaunch.action, -Dlaunch.data, -Dlaunch.type, -Dlaunch.extra.NAME=text, -Dlaunch.int.NAME=number
 * and -Dlaunch.activity=class make the intent (MainActivity's launcher intent by default);
 * -Dlaunch.steps="step|step" then acts as a finger would: menu:TITLE, tap:TEXT, long:TEXT,
 * type:ID=TEXT, enter:ID, tab:NAME, back, wait. Prints the visible texts and writes target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    @Test
    public void launch() throws Exception {
        StandInServer server = Harness.startServer();
        try {
            Harness.prepareDevice();
            Intent intent = new Intent(System.getProperty("launch.action", Intent.ACTION_MAIN));
            String data = System.getProperty("launch.data");
            if (data != null) {
                intent.setDataAndType(Uri.parse(data), System.getProperty("launch.type"));
            }
            for (Map.Entry<Object, Object> property : System.getProperties().entrySet()) {
                String key = property.getKey().toString();
                if (key.startsWith("launch.extra.")) {
                    intent.putExtra(key.substring("launch.extra.".length()), property.getValue().toString());
                } else if (key.startsWith("launch.int.")) {
                    intent.putExtra(key.substring("launch.int.".length()), Integer.parseInt(property.getValue().toString()));
                }
            }
            String activity = System.getProperty("launch.activity");
            if (activity != null) {
                intent.setClassName(RuntimeEnvironment.getApplication(), activity);
            }
            open(intent);
            Harness.settle();
            follow();
            String steps = System.getProperty("launch.steps", "");
            for (String step : steps.isEmpty() ? new String[0] : steps.split("\\|")) {
                System.out.println("> " + step);
                step(step);
                Harness.settle();
                follow();
            }
            show();
        } finally {
            server.stop();
        }
    }

    private void open(Intent intent) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null || !info.activityInfo.packageName.equals(app.getPackageName())) {
            System.out.println("Started outside the app: " + intent);
            return;
        }
        if (!screens.isEmpty()) {
            screens.peek().pause().stop();
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        screens.push(Robolectric.buildActivity(type, intent).setup());
    }

    // Opens the activities the app started, and goes back from those that finished.
    private void follow() throws ClassNotFoundException {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            open(started);
            Harness.settle();
        }
        while (screens.size() > 1 && screens.peek().get().isFinishing()) {
            screens.pop().pause().stop().destroy();
            screens.peek().restart().start().resume();
            Harness.settle();
        }
    }

    private Activity activity() {
        return screens.peek().get();
    }

    // The window on top: the dialog that shows, else the activity.
    private View top() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity().getWindow().getDecorView();
    }

    private void step(String step) {
        String command = step.substring(0, step.indexOf(':') < 0 ? step.length() : step.indexOf(':'));
        String argument = step.substring(Math.min(step.length(), command.length() + 1));
        switch (command) {
            case "menu": {
                Activity activity = activity();
                Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
                activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
                activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (item.getTitle().toString().startsWith(argument)) {
                        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                        return;
                    }
                }
                throw new IllegalArgumentException("no menu item " + argument);
            }
            case "tap":
            case "long": {
                View view = find(top(), argument);
                View row = view;
                while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
                    row = (View) row.getParent();
                }
                if (row.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) row.getParent();
                    int position = list.getPositionForView(row);
                    if (command.equals("tap")) {
                        list.performItemClick(row, position, list.getItemIdAtPosition(position));
                    } else {
                        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
                    }
                } else {
                    while (!view.isClickable() && view.getParent() instanceof View) {
                        view = (View) view.getParent();
                    }
                    view.performClick();
                }
                return;
            }
            case "type":
            case "enter": {
                String[] field = argument.split("=", 2);
                int id = activity().getResources().getIdentifier(field[0], "id", activity().getPackageName());
                EditText edit = (EditText) top().findViewById(id);
                if (command.equals("type")) {
                    edit.setText(field[1]);
                } else {
                    edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
                }
                return;
            }
            case "tab": {
                android.app.ActionBar actionBar = activity().getActionBar();
                String[] tabs = activity().getResources().getStringArray(com.decence.trandf.R.array.navigation_array);
                actionBar.setSelectedNavigationItem(java.util.Arrays.asList(tabs).indexOf(argument));
                return;
            }
            case "back":
                if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
                    ShadowDialog.getLatestDialog().dismiss();
                } else {
                    activity().onBackPressed();
                }
                return;
            case "wait":
                Harness.settle();
                Harness.settle();
                return;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
    }

    private static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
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
        if (root == root.getRootView()) {
            throw new IllegalArgumentException("nothing shows " + text);
        }
        return null;
    }

    private void show() throws Exception {
        Activity activity = activity();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        System.out.println(String.join("\n", Harness.texts(activity.getWindow().getDecorView())));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            System.out.println(String.join("\n", Harness.texts(dialog.getWindow().getDecorView())));
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/launch.png");
    }
}
