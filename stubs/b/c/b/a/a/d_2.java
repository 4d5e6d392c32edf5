// Stand-in for the ad SDK's ad request and its builder: it only holds what the caller put in
// (test device ids, a list of strings, an int option and network extras); nothing is sent.
package b.c.b.a.a;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class d_2 {
    public final Set<String> testDeviceIds;
    public final List<String> strings;
    public final int option;
    public final Map<Class<?>, Bundle> networkExtras;

    /** The second argument is unused; callers pass null. */
    public d_2(a_2 builder, Object unused) {
        this.testDeviceIds = Collections.unmodifiableSet(new LinkedHashSet<>(builder.a.d));
        this.strings = Collections.unmodifiableList(new ArrayList<>(builder.a.a));
        this.option = builder.a.o;
        this.networkExtras = Collections.unmodifiableMap(new LinkedHashMap<>(builder.a.extras));
    }

    /** The values a builder collects before the request is made. */
    public static class Values {
        /** Test device ids. */
        public final Set<String> d = new LinkedHashSet<>();
        public final List<String> a = new ArrayList<>();
        /** -1 until a caller sets it. */
        public int o = -1;
        final Map<Class<?>, Bundle> extras = new LinkedHashMap<>();
    }

    /** The request builder. */
    public static class a_2 {
        public final Values a = new Values();

        /** Adds the extras for the given network class, replacing earlier ones for it. */
        public a_2 a(Class<?> network, Bundle extras) {
            this.a.extras.put(network, extras);
            return this;
        }
    }
}
