// Stand-in for the ad SDK's ad listener: every callback is empty, callers override what they need.
// Nothing in the stand-ins calls these, since no ad server is reached.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }

    public void onAdClicked() {
    }
}
