// Stand-in for the ad SDK's interstitial ad: no ad server is reached, so loading only keeps
// the request and nothing is ever shown or reported to the listener.
package b.c.b.a.a;

import android.content.Context;

public class i {
    public final Context context;
    public String adUnitId;
    public b_2 adListener;
    /** The last request passed to a(d_2), or null. */
    public d_2 request;

    public i(Context context) {
        this.context = context;
    }

    /** Sets the ad unit id. */
    public void a(String unitId) {
        this.adUnitId = unitId;
    }

    /** Sets the listener; null detaches it. */
    public void a(b_2 listener) {
        this.adListener = listener;
    }

    /** Load: keeps the request and reports nothing. */
    public void a(d_2 request) {
        this.request = request;
    }
}
