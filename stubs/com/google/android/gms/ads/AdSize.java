// Stand-in for the ad SDK's banner size: only the one size AdController uses exists, and it
// carries no dimensions because no ad is ever drawn.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
