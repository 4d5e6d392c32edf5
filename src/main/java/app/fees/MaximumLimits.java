package app.fees;

import b.c.d.r;

import java.util.ArrayList;

/**
 * When there is no "maximum" key, ranges stays empty. Otherwise it gets one entry per key, in key
 * iteration order.
 */
public class MaximumLimits {
    public MaximumLimits(final r json) {
        if (json.b("maximum")) {
            final r max = json.a("maximum").g();
            for (final String key: max.o()) {
                ranges.add(new PackageDimensions(key, max.a(key).g()));
            }
        }
    }

    /**
     * The field initializer runs before the constructor body, so ranges exists even though it is
     * declared after the constructor.
     */
    public ArrayList<PackageDimensions> ranges = new ArrayList<>();
}
