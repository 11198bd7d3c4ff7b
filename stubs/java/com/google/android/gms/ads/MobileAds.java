package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the ad SDK's MobileAds (no registry serves the ad SDK): no ad service is reached.
 */
public final class MobileAds {

    private MobileAds() {
    }

    /**
     * Only logs here, while the SDK's initialize starts its ad service.
     */
    public static void initialize(Context context) {
        Log.i("MobileAds", "ad stand-in initialised; no ad service is reached");
    }
}
