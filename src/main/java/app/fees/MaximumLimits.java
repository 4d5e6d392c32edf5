/*
 * Collects one PackageDimensions for each named entry of the optional "maximum" object in the
 * given JSON; without that key, ranges stays empty. The ranges initializer runs before the
 * constructor body, so the list already exists when the body adds to it.
 */
package app.fees;

import com.google.gson.JsonObject;

import java.util.ArrayList;

public class MaximumLimits {
    public MaximumLimits(final JsonObject json) {
        if (json.has("maximum")) {
            final JsonObject max = json.get("maximum").getAsJsonObject();
            for (final String key: max.keySet()) {
                ranges.add(new PackageDimensions(key, max.get(key).getAsJsonObject()));
            }
        }
    }

    public ArrayList<PackageDimensions> ranges = new ArrayList<>();
}
