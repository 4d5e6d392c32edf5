// Stand-in for the ad SDK's initialiser: initialising only records the app id; nothing is
// fetched.
package b.c.b.a.h.a;

import android.content.Context;

public final class w32 {
    private static final w32 INSTANCE = new w32();

    public volatile String appId;
    public volatile boolean initialised;

    private w32() {
    }

    /** The one instance. */
    public static w32 a() {
        return INSTANCE;
    }

    /** Initialises the ads; the third argument is unused and callers pass null. */
    public void a(Context context, String appId, Object unused) {
        this.appId = appId;
        this.initialised = true;
    }
}
