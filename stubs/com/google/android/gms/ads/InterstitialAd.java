// Stand-in for the ad SDK's interstitial ad: no ad server is reached, so loading only keeps
// the request and nothing is ever shown or reported to the listener.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public final Context context;
    public String adUnitId;
    public AdListener adListener;
    /** The last request passed to loadAd, or null. */
    public AdRequest request;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String unitId) {
        this.adUnitId = unitId;
    }

    /** null detaches the listener. */
    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    /** Keeps the request and reports nothing. */
    public void loadAd(AdRequest request) {
        this.request = request;
    }
}
