// Stand-in for the ad SDK's initialiser: initialising only records the app id; nothing is
// fetched.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    public static volatile String appId;
    public static volatile boolean initialised;

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
        appId = applicationId;
        initialised = true;
    }
}
