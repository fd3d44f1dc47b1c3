/*
 * Holds a Wi-Fi lock and a partial CPU wake lock together, and acquires or releases both in one
 * call. Neither lock is reference-counted, so a single release undoes any number of acquire calls.
 */
package me.app;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

public class LockManager {
    /**
     * Read once when the class loads, so LockManager must first be used after App.onCreate has
     * stored the context.
     */
    private static Context context = App.getContext();
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;

    public LockManager() {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        wifiLock = wifiManager.createWifiLock("me.belratro.LockManager.wifi." + 0);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "me.belratro.LockManager.cpu." + 0);
        wifiLock.setReferenceCounted(false);
        wakeLock.setReferenceCounted(false);
    }

    public void acquire() {
        wifiLock.acquire();
        wakeLock.acquire();
    }

    public void release() {
        wifiLock.release();
        wakeLock.release();
    }
}
