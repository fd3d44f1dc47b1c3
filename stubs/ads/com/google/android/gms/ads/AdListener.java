// Stand-in for the ad SDK's listener: the stand-in never fails to load, so nothing calls it.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }
}
