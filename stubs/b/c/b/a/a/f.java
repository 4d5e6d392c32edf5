// Stand-in for the ad SDK's banner view: an empty View; no ad server is reached, so loading
// only keeps the request, and pause/resume/destroy only change the fields below.
package b.c.b.a.a;

import android.content.Context;
import android.view.View;

public class f extends View {
    public e adSize;
    public String adUnitId;
    public b_2 adListener;
    /** The last request passed to a(d_2), or null. */
    public d_2 request;
    public boolean paused;
    public boolean destroyed;

    public f(Context context) {
        super(context);
    }

    public void setAdSize(e size) {
        this.adSize = size;
    }

    public void setAdUnitId(String unitId) {
        this.adUnitId = unitId;
    }

    public void setAdListener(b_2 listener) {
        this.adListener = listener;
    }

    /** Load: keeps the request and reports nothing. */
    public void a(d_2 request) {
        this.request = request;
    }

    /** Pause. */
    public void b() {
        this.paused = true;
    }

    /** Resume. */
    public void c() {
        this.paused = false;
    }

    /** Destroy. */
    public void a() {
        this.destroyed = true;
    }
}
