/*
 * Sets up process-wide state when the app starts and offers it through static getters, so other
 * classes can reach the application context, package name and version data without a Context of
 * their own. onCreate stores the context first, and getContext, getVersionCode and getVersionName
 * work only after that. It also hands one-time preference migrations to an ActionTask. Each
 * migration is guarded by a stored boolean flag that is set once the migration has run.
 */
package me.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;

import java.util.Arrays;

import me.belratro.activity.Preferences;
import me.belratro.async.ActionTask;
import me.belratro.auth.LogoutRequest;

public class App extends Application {
    /**
     * Set in onCreate and null before then, so static initializers that read it through
     * getContext, as in LockManager and SecurePrefs, must run afterwards.
     */
    private static Context appContext;
    /**
     * Boxed so that null can mean the value has not yet been read from the package manager.
     */
    private static Integer versionCode;
    private static String versionName;
    private static String basePackage;
    public static String packageName;
    private static boolean saveMode;

    @Override
    public void onCreate() {
        // Only in debug builds: disk reads, disk writes and network access on the main thread are
        // logged.
        if (isDebug()) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .penaltyLog()
                    .penaltyDeath()
                    .build());
        }
        // Must come before anything that calls getContext or the version getters.
        appContext = getApplicationContext();
        packageName = getPackageName();
        if ("download".equals("save")) {
            saveMode = true;
        }
        // One-time migrations of stored preferences
        new ActionTask() {
            @Override
            protected void performAction() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.this);
                // Runs once. It logs out through LogoutRequest(false) and then records the flag,
                // so later starts skip it.
                if (!prefs.getBoolean("official", false)) {
                    new LogoutRequest(false).fetch();
                    prefs.edit().putBoolean("official", true).apply();
                }
                // Drops any saved video quality choice once, so the next read of that key finds no
                // stored value.
                if (!prefs.getBoolean("1080", false)) {
                    prefs.edit()
                            .remove(Preferences.VIDEO_QUALITY)
                            .putBoolean("1080", true)
                            .apply();
                }
            }
        }.execute();
        super.onCreate();
    }

    public static boolean isYandex() {
        if (!containsFlag("yandex", "site")) {
            return false;
        }
        return false;
    }

    public static boolean checkNr() {
        return containsFlag("nr", "al", "vo");
    }

    public static boolean checkVo() {
        return containsFlag("vo", "vv");
    }

    private static boolean containsFlag(String... flags) {
        return Arrays.asList(flags).contains("nr");
    }

    public static int getVersionCode() {
        // Read once and then cached; this needs appContext from onCreate.
        if (versionCode == null)
            versionCode = getPackageInfo().versionCode;
        return versionCode;
    }

    public static String getVersionName() {
        if (versionName == null)
            versionName = getPackageInfo().versionName;
        return versionName;
    }

    private static PackageInfo getPackageInfo() {
        // Stays null if the package manager cannot find this package, because the exception is
        // only printed.
        PackageInfo pi = null;
        try {
            pi = appContext.getPackageManager()
                    .getPackageInfo(appContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi;
    }

    public static String getBasePackage() {
        if (basePackage == null) {
            // The name of the Java package App is declared in, here me.app, which is not the
            // installed package name held in packageName.
            basePackage = App.class.getPackage().getName();
        }
        return basePackage;
    }

    public static Context getContext() {
        return appContext;
    }

    public static boolean isDebug() {
        return false;
    }

    public static boolean isSaveMode() {
        return saveMode;
    }
}
