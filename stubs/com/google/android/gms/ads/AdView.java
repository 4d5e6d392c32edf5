// Stand-in for the ad SDK's banner view: an empty View; no ad server is reached, so loading
// only keeps the request, and pause/resume/destroy only change the fields below.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    public AdSize adSize;
    public String adUnitId;
    public AdListener adListener;
    /** The last request passed to loadAd, or null. */
    public AdRequest request;
    public boolean paused;
    public boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {
        this.adSize = size;
    }

    public void setAdUnitId(String unitId) {
        this.adUnitId = unitId;
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    /** Keeps the request and reports nothing. */
    public void loadAd(AdRequest request) {
        this.request = request;
    }

    public void pause() {
        this.paused = true;
    }

    public void resume() {
        this.paused = false;
    }

    public void destroy() {
        this.destroyed = true;
    }
}
