/*
 * Runs the app once under Robolectric and reports what it ends up showing. launch() starts the
 * StandInServer, turns system properties into an intent, opens that intent on a Device, and
 * replays the steps in order. show() then reads everything back from the same Device: the
 * activity, player, notifications, toast, menu and dialog, and finally the screenshot. The server
 * is stopped in the finally block, so a failing step or a bad property still shuts it down.
 */
package me.belratro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.Menu;
import android.view.View;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * The start command (see README): runs the app under Robolectric with the stand-in server up.
 * -Dlaunch.action, -Dlaunch.data, -Dlaunch.type, -Dlaunch.extra.NAME=text, -Dlaunch.int.NAME=number
 * and -Dlaunch.activity=class make the intent (MainActivity's launcher intent by default);
 * -Dlaunch.steps="step|step" then acts as a finger would (see Device). Prints what the screen
 * shows and writes target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test
    public void launch() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            Device device = new Device();
            // Without launch.action the intent's action is ACTION_MAIN, and the activity class set
            // further down, if any, decides which screen answers.
            Intent intent = new Intent(System.getProperty("launch.action", Intent.ACTION_MAIN));
            String data = System.getProperty("launch.data");
            if (data != null) {
                // launch.type is read only when launch.data is given; if the type is absent it is
                // null, so the intent carries just the data Uri.
                intent.setDataAndType(Uri.parse(data), System.getProperty("launch.type"));
            }
            // Every system property is scanned, so any number of extras can be passed. For
            // example, -Dlaunch.int.position=3 puts the int 3 under the key position, while a
            // non-numeric value makes parseInt throw and ends the run.
            for (Map.Entry<Object, Object> property : System.getProperties().entrySet()) {
                String key = property.getKey().toString();
                if (key.startsWith("launch.extra.")) {
                    intent.putExtra(key.substring("launch.extra.".length()), property.getValue().toString());
                } else if (key.startsWith("launch.int.")) {
                    intent.putExtra(key.substring("launch.int.".length()), Integer.parseInt(property.getValue().toString()));
                }
            }
            if (System.getProperty("launch.activity") != null) {
                // setClassName with the application as context targets the named class inside the
                // app's own package.
                intent.setClassName(RuntimeEnvironment.getApplication(), System.getProperty("launch.activity"));
            }
            device.open(intent);
            device.follow();
            String steps = System.getProperty("launch.steps", "");
            // An empty launch.steps gives no steps at all, because "".split would return one empty
            // string. Each step is echoed with "> " before it runs, so the output shows which step
            // a later failure came after.
            for (String step : steps.isEmpty() ? new String[0] : steps.split("\\|")) {
                System.out.println("> " + step);
                device.steps(step);
            }
            show(device);
        } finally {
            server.stop();
        }
    }

    /**
     * Prints in a fixed order: the screen class with its data Uri, the visible texts, then the
     * player, notifications, latest toast, menu items and an open dialog, and last the screenshot.
     */
    private static void show(Device device) throws Exception {
        Activity activity = device.activity();
        Uri data = activity.getIntent().getData();
        System.out.println("Screen: " + activity.getClass().getSimpleName() + (data == null ? "" : " " + data));
        System.out.println(String.join("\n", Device.texts(activity.getWindow().getDecorView())));
        if (device.player() != null) {
            // The player's data source keeps what is playing in a private dataSource field, which
            // is read by reflection; getDeclaredField throws if that class has no such field,
            // which fails the run.
            Field source = device.player().getDataSource().getClass().getDeclaredField("dataSource");
            source.setAccessible(true);
            System.out.println("Player: " + device.player().getState() + " " + source.get(device.player().getDataSource()));
        }
        device.notifications().forEach(notification -> System.out.println("Notification: " + Device.describe(notification)));
        // ShadowToast keeps only the latest toast, so earlier toasts from the steps are not
        // printed.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        Menu menu = device.menu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle() + (menu.getItem(i).isChecked() ? " (checked)" : ""));
        }
        if (Device.dialog() != null) {
            System.out.println("Dialog:\n" + String.join("\n", Device.texts(Device.dialog().getWindow().getDecorView())));
        }
        View decor = activity.getWindow().getDecorView();
        // Math.max(1, …) keeps the bitmap at least 1×1, because createBitmap rejects a zero width
        // or height, as happens when the decor view has not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or FileOutputStream throws. The quality of 100 has no effect on PNG, which is
        // lossless.
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/launch.png");
    }
}
