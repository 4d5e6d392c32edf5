// Stand-in for the ad network adapter class: callers only use its class literal as the key
// of the network extras in an ad request.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
